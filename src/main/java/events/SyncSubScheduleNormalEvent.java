/*
 * Declares no members; only the type itself carries meaning.
 */
package events;

public class SyncSubScheduleNormalEvent {
}
