package events;

public class HostNotifyEvent {
	public final String alert;

	public HostNotifyEvent(String alert) {
		this.alert = alert;
	}
}
