package events;

// A StartSequence sync message: regionId holds the widget sequence, sequence the start tick,
// startTime the video pause tick and widgetId the region sync key (see changeRegionToSequence).
public class SyncSubWidgetStartEvent {
	public final int scheduleId;
	public final int regionId;
	public final String widgetId;
	public final long sequence;
	public final long startTime;

	/**
	 * Arguments are stored under these names as given, so read them by the mapping above rather
	 * than by name.
	 */
	public SyncSubWidgetStartEvent(int scheduleId, int regionId, String widgetId, long sequence, long startTime) {
		this.scheduleId = scheduleId;
		this.regionId = regionId;
		this.widgetId = widgetId;
		this.sequence = sequence;
		this.startTime = startTime;
	}
}
