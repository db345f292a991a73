package events;

public class SyncSubWidgetStartEvent {
	public int scheduleId;
	public int regionId;
	public long sequence;
	public long startTime;
	public String widgetId;
}
