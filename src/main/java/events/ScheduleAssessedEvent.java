package events;

import java.util.ArrayList;
import org.joda.time.LocalDateTime;

public class ScheduleAssessedEvent {
	public ArrayList items;
	public boolean filesMissing;
	public LocalDateTime nextRun;
}
