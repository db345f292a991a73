/*
 * Holds an integer key and a force flag, which start as zero and false.
 */
package events;

public class WidgetDataUpdateEvent {
	public int key;
	public boolean force;
}
