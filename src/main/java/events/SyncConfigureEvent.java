/*
 * Holds a restartNecessary flag, false by default; SyncStatusEvent extends it.
 */
package events;

public class SyncConfigureEvent {
	public boolean restartNecessary;
}
