package events;

public class SyncResetEvent {
}
