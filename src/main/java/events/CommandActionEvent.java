/*
 * Carries a command code string, null until a sender sets it.
 */
package events;

public class CommandActionEvent {
	public String commandCode;
}
