package events;

public class DataUpdateEvent {
	public int widgetId;
	public boolean forced;
}
