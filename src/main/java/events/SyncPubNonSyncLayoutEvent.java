package events;

// The leader leaves a sync layout: followers get a NormalSchedule message.
public class SyncPubNonSyncLayoutEvent extends SyncPubScheduleNormalEvent {
}
