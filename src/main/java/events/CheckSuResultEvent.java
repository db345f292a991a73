/*
 * Carries one message string, fixed when the event is built.
 */
package events;

public class CheckSuResultEvent {
	public final String message;

	public CheckSuResultEvent(String message) {
		this.message = message;
	}
}
