/*
 * A fieldless marker event, told apart from HeartBeatEvent by its type alone.
 */
package events;

public class HeartBeatInterlockEvent {
}
