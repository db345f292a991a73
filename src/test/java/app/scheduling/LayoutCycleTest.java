package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * Two layouts scheduled at one priority take turns, each expiring when its regions have played
 * their media; the overlay scheduled with them plays on top meanwhile. A display that stops and
 * starts again (the activity's stop and resume) goes on updating its schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutCycleTest {
	private CmsPlayer host;

	@Test
	public void layoutsExpireInTurnUnderTheOverlay() throws Exception {
		host = new CmsPlayer("cycle", "schedule.xml", "1.xlf", "2.xlf", "3.xlf", "red.png");
		List<Integer> shown = new ArrayList<>();
		// Records each change of layout once, skipping id 0 and repeats.
		host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout != null && layout.layoutId != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != layout.layoutId)) shown.add(layout.layoutId);
			return shown.size() >= 3;
		});
		// Turns alternate: the third equals the first and the second differs, as in 1, 2, 1.
		assertTrue(shown.toString(), shown.size() >= 3 && !shown.get(0).equals(shown.get(1)) && shown.get(0).equals(shown.get(2)));
		assertTrue(List.of(1, 2).containsAll(shown));
		// The overlay layout 3 is held apart, never in the main cycle.
		assertEquals(1, host.player.displayManager.overlays.size());
		assertEquals(3, host.player.displayManager.overlays.get(0).layoutId);

		DisplayManager display = host.player.displayManager;
		// Stop and start as the activity would; the forced update must still finish, or
		// scheduleUpdating stays true and the wait fails.
		display.stop();
		display.start();
		display.scheduleUpdate(true);
		assertTrue(host.runUntil(() -> !display.scheduleUpdating));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
