/*
 * Adds nothing of its own and inherits the mutable force flag from ScheduleUpdateEvent.
 */
package events;

public class MemoryCriticalEvent extends ScheduleUpdateEvent {
}
