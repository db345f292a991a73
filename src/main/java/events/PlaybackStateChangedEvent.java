package events;

import java.util.ArrayList;
import org.joda.time.LocalDateTime;

public class PlaybackStateChangedEvent {
	public String type;
	public String key;
	public LocalDateTime time;
	public ArrayList criteria;
	public boolean record;
	public int layoutId;
	public String widgetId;
	public int scheduleId;
	public int maxPlays;
}
