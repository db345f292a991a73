/*
 * A fieldless event; only its type tells receivers anything.
 */
package events;

public class HeartBeatEvent {
}
