package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import start.PlayerStart;
import testing.CmsPlayer;
import uk.org.galrivio.player.Xibo;

/**
 * The CMS interrupts the schedule over XMR: changeLayout (duration 0) plays that layout once in
 * place of the schedule, which then resumes. A change to a layout that the player does not hold
 * leaves the next change working.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class ChangeLayoutTest {
	private CmsPlayer host;

	@Test
	public void pushedLayoutPlaysOnceThenTheScheduleResumes() throws Exception {
		host = new CmsPlayer("cycle", "1.xlf", "2.xlf", "red.png");
		List<Integer> shown = new ArrayList<>();
		assertTrue(host.runUntil(() -> host.player.displayManager.layoutManager.currentLayout != null
			&& host.player.displayManager.layoutManager.currentLayout.layoutId == 1));
		// A 200 ms heartbeat, then a wait for Xibo.lastHeartbeat to become a different object,
		// confirms a message has come through before anything is pushed.
		host.cms.heartbeatMillis = 200;
		Object before = Xibo.lastHeartbeat;
		assertTrue(host.runUntil(() -> Xibo.lastHeartbeat != before));

		// Pushes are sent only while no schedule update is running.
		assertTrue(host.runUntil(() -> !host.player.displayManager.scheduleUpdating));
		host.cms.push("HW1", "{\"action\":\"changeLayout\",\"layoutId\":9,\"duration\":0,\"downloadRequired\":false,\"changeMode\":\"replace\"}", false);
		host.cms.push("HW1", "{\"action\":\"changeLayout\",\"layoutId\":2,\"duration\":0,\"downloadRequired\":false,\"changeMode\":\"replace\"}", false);
		host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			// Only a change of id is appended, so a layout seen on many polls counts once; id 0 is
			// skipped.
			if (layout != null && layout.layoutId != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != layout.layoutId)) shown.add(layout.layoutId);
			return shown.size() >= 3;
		});
		// subList caps the list at three, and Math.min keeps it from throwing when runUntil gave
		// up with fewer, so assertEquals reports the short list.
		assertEquals(List.of(1, 2, 1), shown.subList(0, Math.min(3, shown.size())));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
