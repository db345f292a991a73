/*
 * Wraps one message string, set once through the constructor and never changed.
 */
package events;

public class LeRootCaResultEvent {
	public final String message;

	public LeRootCaResultEvent(String message) {
		this.message = message;
	}
}
