/*
 * Holds a heartbeatTimeout flag, which is false until a caller sets it.
 */
package events;

public class XmrReconfigureEvent {
	public boolean heartbeatTimeout;
}
