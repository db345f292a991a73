/*
 * An empty base type; SyncPubNonSyncLayoutEvent and SyncResetEvent both extend it unchanged.
 */
package events;

public class SyncPubScheduleNormalEvent {
}
