/*
 * Holds a mutable layout id, zero until set; LayoutEvent extends it and sets it in its
 * constructor.
 */
package events;

public class LayoutInvalidEvent {
	public int layoutId;
}
