package events;

public class WidgetDataUpdateEvent {
	public String key;
	public boolean force;
}
