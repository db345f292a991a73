package events;

public class SyncSubLayoutNextEvent {
	public int scheduleId;
}
