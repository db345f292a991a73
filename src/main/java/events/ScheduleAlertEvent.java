/*
 * Groups a raw alert list, a flag and a next check time, all mutable and unset at first.
 */
package events;

import java.util.ArrayList;
import org.joda.time.LocalDateTime;

public class ScheduleAlertEvent {
	public ArrayList alerts;
	public boolean flag;
	public LocalDateTime nextCheck;
}
