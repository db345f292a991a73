/*
 * Carries a list of EventSource actions, null until a sender assigns it.
 */
package events;

import app.dataconnector.EventSource;
import java.util.ArrayList;

public class ActionTriggersEvent {
	public ArrayList<EventSource> actions;
}
