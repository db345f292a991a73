package events;

public class SyncPubNonSyncLayoutEvent {
}
