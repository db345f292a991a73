/*
 * Carries a single force flag, false until set; MemoryCriticalEvent inherits it.
 */
package events;

public class ScheduleUpdateEvent {
	public boolean force;
}
