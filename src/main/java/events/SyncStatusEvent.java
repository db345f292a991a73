package events;

public class SyncStatusEvent {
}
