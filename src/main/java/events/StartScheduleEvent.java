/*
 * Pairs a schedule id with a tick, both final and set only by the constructor.
 */
package events;

public class StartScheduleEvent {
	public final int scheduleId;
	public final long tick;

	public StartScheduleEvent(int scheduleId, long tick) {
		this.scheduleId = scheduleId;
		this.tick = tick;
	}
}
