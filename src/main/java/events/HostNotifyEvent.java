package events;

/** The data connector page telling the player that data it set is available: its key goes to the playing widgets. */
public class HostNotifyEvent extends WidgetDataAvailableEvent {
	/**
	 * alert is stored as the key that the widgets look up.
	 */
	public HostNotifyEvent(String alert) {
		this.key = alert;
	}
}
