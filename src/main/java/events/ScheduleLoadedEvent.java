/*
 * Wraps a raw list of schedule items, fixed once by the constructor.
 */
package events;

import java.util.ArrayList;

public class ScheduleLoadedEvent {
	public final ArrayList items;

	public ScheduleLoadedEvent(ArrayList items) {
		this.items = items;
	}
}
