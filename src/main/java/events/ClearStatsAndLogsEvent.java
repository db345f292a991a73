/*
 * Subclasses CleanupEvent without adding fields, so it is also a CleanupEvent.
 */
package events;

public class ClearStatsAndLogsEvent extends CleanupEvent {
}
