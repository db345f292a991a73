/*
 * A fieldless event, which ClearStatsAndLogsEvent extends.
 */
package events;

public class CleanupEvent {
}
