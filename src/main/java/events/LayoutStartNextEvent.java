/*
 * Holds a time and a sync flag; the no-argument constructor leaves them zero and false.
 */
package events;

public class LayoutStartNextEvent {
	public long time;
	public boolean sync;

	public LayoutStartNextEvent() {
	}

	public LayoutStartNextEvent(long time, boolean sync) {
		this.time = time;
		this.sync = sync;
	}
}
