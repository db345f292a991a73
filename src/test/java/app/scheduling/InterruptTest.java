/*
 * Schedules layout 2 at priority 1 and layout 3 at priority 0 with shareOfVoice 1800, over default
 * layout 1. Both have duration 600. The poll records distinct layout ids until three changes have
 * been seen. The pass condition is that both 2 and 3 appear and the default 1 never does.
 */
package app.scheduling;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * An interrupt layout (share of voice) plays between the plays of the normal layout, though the
 * normal one has the higher priority.
 */
@RunWith(RobolectricTestRunner.class)
public class InterruptTest {
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;

	@Test
	public void interruptTakesItsShareBetweenTheNormalLayout() throws Exception {
		host = new CmsPlayer("cycle", 0, Map.of("schedule.xml", "<schedule><default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"1\" scheduleid=\"6\" duration=\"600\"/>"
			+ "<layout file=\"3\" " + NOW + " priority=\"0\" scheduleid=\"7\" duration=\"600\" shareOfVoice=\"1800\"/>"
			+ "</schedule>"), "1.xlf", "2.xlf", "3.xlf", "red.png");
		List<Integer> shown = new ArrayList<>();
		// runUntil's result is not checked here; the assertion below reports the recorded list if
		// fewer than three were seen.
		host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			// Only a change of id is appended, and id 0 is skipped.
			if (layout != null && layout.layoutId != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != layout.layoutId)) shown.add(layout.layoutId);
			return shown.size() >= 3;
		});
		assertTrue(shown.toString(), shown.size() >= 3 && shown.contains(2) && shown.contains(3) && !shown.contains(1));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
