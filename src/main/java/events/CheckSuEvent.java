/*
 * An empty marker event; posting it is the whole signal.
 */
package events;

public class CheckSuEvent {
}
