/*
 * Carries a layout id, its schedule item and a description, all fixed at construction and readable
 * through public final fields.
 */
package events;

import app.scheduling.ScheduleItem;

public class LayoutExpiredEvent {
	public final int layoutId;
	public final ScheduleItem scheduleItem;
	public final String description;

	public LayoutExpiredEvent(int layoutId, ScheduleItem scheduleItem, String description) {
		this.layoutId = layoutId;
		this.scheduleItem = scheduleItem;
		this.description = description;
	}
}
