/*
 * Carries a resize percentage and a position string; they are 0 and null until set.
 */
package events;

public class DisplayResizeEvent {
	public int percentage;
	public String position;
}
