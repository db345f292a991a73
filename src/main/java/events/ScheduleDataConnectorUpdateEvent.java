package events;

import java.util.ArrayList;

public class ScheduleDataConnectorUpdateEvent {
	public ArrayList dataConnectors;
}
