/*
 * Holds a final path string; MessageEvent passes its message up as this path.
 */
package events;

public class ScreenShotExternalEvent {
	public final String path;

	public ScreenShotExternalEvent(String path) {
		this.path = path;
	}
}
