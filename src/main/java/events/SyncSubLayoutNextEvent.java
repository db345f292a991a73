/*
 * Wraps a single schedule id, which is fixed once by the constructor.
 */
package events;

public class SyncSubLayoutNextEvent {
	public final int scheduleId;

	public SyncSubLayoutNextEvent(int scheduleId) {
		this.scheduleId = scheduleId;
	}
}
