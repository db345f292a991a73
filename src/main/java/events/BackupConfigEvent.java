/*
 * Has no fields, so receivers react to its type alone.
 */
package events;

public class BackupConfigEvent {
}
