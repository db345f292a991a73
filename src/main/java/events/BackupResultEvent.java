/*
 * Carries one message string, null until a sender sets it.
 */
package events;

public class BackupResultEvent {
	public String message;
}
