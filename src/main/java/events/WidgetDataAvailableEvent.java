/*
 * Holds a single mutable string key, which stays null until a caller assigns it.
 */
package events;

public class WidgetDataAvailableEvent {
	public String key;
}
