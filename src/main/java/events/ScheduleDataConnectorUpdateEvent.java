/*
 * Wraps a raw list of data connectors that is fixed at construction.
 */
package events;

import java.util.ArrayList;

public class ScheduleDataConnectorUpdateEvent {
	public final ArrayList dataConnectors;

	public ScheduleDataConnectorUpdateEvent(ArrayList dataConnectors) {
		this.dataConnectors = dataConnectors;
	}
}
