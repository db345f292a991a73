package events;

import java.util.ArrayList;
import org.joda.time.LocalDateTime;

/** A layout or widget starting or ending, for the stats (proof of play); keyed so an end closes its start. */
public class PlaybackStateChangedEvent {
	public String type;
	public String key;
	/**
	 * Defaults to the local time of construction, so an event posted later still carries its
	 * creation time.
	 */
	public LocalDateTime time = new LocalDateTime();
	public ArrayList criteria = new ArrayList<>();
	public boolean record;
	public int layoutId;
	public String widgetId;
	public String regionId;
	public int scheduleId;
	public int maxPlays;

	public PlaybackStateChangedEvent(String type, boolean record) {
		this.type = type;
		this.record = record;
	}
}
