package events;

/** A layout file downloaded anew: the layout is expired, as an invalid one is. */
public class LayoutEvent extends LayoutInvalidEvent {
	/**
	 * The id is set here because LayoutInvalidEvent has no constructor that takes it.
	 */
	public LayoutEvent(int layoutId) {
		this.layoutId = layoutId;
	}
}
