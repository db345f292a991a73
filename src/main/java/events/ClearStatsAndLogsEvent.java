package events;

public class ClearStatsAndLogsEvent {
}
