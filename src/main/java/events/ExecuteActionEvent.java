/*
 * Wraps one EventSource action, fixed when the event is built.
 */
package events;

import app.dataconnector.EventSource;

public class ExecuteActionEvent {
	public final EventSource action;

	public ExecuteActionEvent(EventSource action) {
		this.action = action;
	}
}
