package events;

/** A vendor device's screenshot saved to a file: the path goes to the CMS as an external screenshot. */
public class MessageEvent extends ScreenShotExternalEvent {
	/**
	 * The message text is passed on unchanged as the screenshot path.
	 */
	public MessageEvent(String message) {
		super(message);
	}
}
