package events;

import java.util.ArrayList;

public class ScheduleDataEvent {
	public final ArrayList dataConnectors;

	public ScheduleDataEvent(ArrayList dataConnectors) {
		this.dataConnectors = dataConnectors;
	}
}
