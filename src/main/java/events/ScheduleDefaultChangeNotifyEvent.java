/*
 * Holds one mutable default layout schedule item, which is null until assigned.
 */
package events;

import app.scheduling.ScheduleItem;

public class ScheduleDefaultChangeNotifyEvent {
	public ScheduleItem defaultLayout;
}
