package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.PlayerStart;
import testing.CmsPlayer;
import uk.org.galrivio.player.Xibo;

/**
 * The schedule's actions: a webhook pushed by the CMS over XMR with an action's trigger code runs
 * that action (here a command); of the actions in date, only those of the highest priority listen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class ScheduleActionTest {
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;

	private List<String> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
			.map(Intent::getAction).filter(a -> a != null && a.startsWith("lab.")).collect(Collectors.toList());
	}

	@Test
	public void pushedWebhookRunsTheScheduledAction() throws Exception {
		host = new CmsPlayer("cycle", 0, Map.of(
			"commands.json", "[{\"code\":\"bell\",\"commandString\":\"intent|broadcast|lab.BELL\",\"createAlertOn\":\"\"},"
				+ "{\"code\":\"quiet\",\"commandString\":\"intent|broadcast|lab.QUIET\",\"createAlertOn\":\"\"}]",
			"schedule.xml", "<schedule><default file=\"1\"/><actions>"
				+ "<action " + NOW + " priority=\"1\" scheduleid=\"20\" actionType=\"command\" triggerCode=\"ring\" layoutCode=\"\" commandCode=\"bell\"/>"
				+ "<action " + NOW + " priority=\"0\" scheduleid=\"21\" actionType=\"command\" triggerCode=\"hush\" layoutCode=\"\" commandCode=\"quiet\"/>"
				+ "</actions></schedule>"), "1.xlf", "red.png");
		// the schedule has been assessed: its actions listen, its layout plays
		assertTrue(host.runUntil(() -> !host.player.displayManager.actionTriggers.isEmpty()
			&& host.player.displayManager.layoutManager.currentLayout != null && host.player.displayManager.layoutManager.currentLayout.layoutId == 1));
		host.cms.heartbeatMillis = 200;
		Object before = Xibo.lastHeartbeat;
		assertTrue(host.runUntil(() -> Xibo.lastHeartbeat != before));

		host.cms.push("HW1", "{\"action\":\"triggerWebhook\",\"triggerCode\":\"hush\"}", false);
		host.cms.push("HW1", "{\"action\":\"triggerWebhook\",\"triggerCode\":\"ring\"}", false);
		assertTrue(host.runUntil(() -> broadcasts().contains("lab.BELL")));
		assertEquals(List.of("lab.BELL"), broadcasts());
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
