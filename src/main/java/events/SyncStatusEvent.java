package events;

// Posted at start and on each heartbeat: the sync manager checks its role and binding again.
public class SyncStatusEvent extends SyncConfigureEvent {
}
