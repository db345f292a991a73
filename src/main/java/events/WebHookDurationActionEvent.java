/*
 * Holds a widget id, an operation string and a duration, all mutable and unset at first.
 */
package events;

public class WebHookDurationActionEvent {
	public int widgetId;
	public String operation;
	public int duration;
}
