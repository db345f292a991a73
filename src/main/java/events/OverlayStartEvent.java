/*
 * Wraps one WidgetHitTester, fixed at construction, unlike the mutable field of OverlayEndEvent.
 */
package events;

import app.scheduling.WidgetHitTester;

public class OverlayStartEvent {
	public final WidgetHitTester layout;

	public OverlayStartEvent(WidgetHitTester layout) {
		this.layout = layout;
	}
}
