/*
 * Carries a layout change: its mode, layout id, duration and whether a download is needed, with
 * isOverlay settable after construction.
 */
package events;

public class ChangeLayoutEvent {
	public final String changeMode;
	public final int layoutId;
	public final int duration;
	public final boolean downloadRequired;
	public boolean isOverlay;

	public ChangeLayoutEvent(String changeMode, int layoutId, int duration, boolean downloadRequired) {
		this.changeMode = changeMode;
		this.layoutId = layoutId;
		this.duration = duration;
		this.downloadRequired = downloadRequired;
	}
}
