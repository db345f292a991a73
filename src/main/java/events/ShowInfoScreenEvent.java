/*
 * Holds a mutable seconds count, which is zero until a caller sets it.
 */
package events;

public class ShowInfoScreenEvent {
	public int seconds;
}
