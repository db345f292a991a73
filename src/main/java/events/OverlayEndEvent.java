/*
 * Holds one mutable WidgetHitTester reference, which stays null until a caller assigns it.
 */
package events;

import app.scheduling.WidgetHitTester;

public class OverlayEndEvent {
	public WidgetHitTester layout;
}
