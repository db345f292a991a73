package events;

// The leader's schedule changed: followers get a NormalSchedule message.
public class SyncResetEvent extends SyncPubScheduleNormalEvent {
}
