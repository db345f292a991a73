/*
 * Serves a schedule with three actions, two commands and a layout 2 carrying the code "two". Once
 * the schedule is assessed and a heartbeat confirms the push channel, "hush" (priority 0) and then
 * "ring" (priority 1) are pushed. Only lab.BELL may be broadcast, since the priority-0 action does
 * not listen while priority-1 actions are in date. The main looper is then advanced 2 s before
 * "go" is pushed, and its navLayout action must switch to layout 2.
 */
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
 * that action (a command, a move to the layout of a code); of the actions in date, only those of the
 * highest priority listen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class ScheduleActionTest {
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;

	/**
	 * Keeps only broadcast actions starting with "lab.", so other broadcasts the app sends do not
	 * affect the checks; null actions are dropped.
	 */
	private List<String> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
			.map(Intent::getAction).filter(a -> a != null && a.startsWith("lab.")).collect(Collectors.toList());
	}

	@Test
	public void pushedWebhookRunsTheScheduledAction() throws Exception {
		// The actions' commandCode values name these command codes, and the navLayout action
		// reaches layout 2 through its code "two", not its file number.
		host = new CmsPlayer("cycle", 0, Map.of(
			"commands.json", "[{\"code\":\"bell\",\"commandString\":\"intent|broadcast|lab.BELL\",\"createAlertOn\":\"\"},"
				+ "{\"code\":\"quiet\",\"commandString\":\"intent|broadcast|lab.QUIET\",\"createAlertOn\":\"\"}]",
			"schedule.xml", "<schedule><default file=\"1\"/><actions>"
				+ "<action " + NOW + " priority=\"1\" scheduleid=\"20\" actionType=\"command\" triggerCode=\"ring\" layoutCode=\"\" commandCode=\"bell\"/>"
				+ "<action " + NOW + " priority=\"1\" scheduleid=\"22\" actionType=\"navLayout\" triggerCode=\"go\" layoutCode=\"two\" commandCode=\"\"/>"
				+ "<action " + NOW + " priority=\"0\" scheduleid=\"21\" actionType=\"command\" triggerCode=\"hush\" layoutCode=\"\" commandCode=\"quiet\"/>"
				+ "</actions></schedule>",
			"2.xlf", "<layout code=\"two\" width=\"1920\" height=\"1080\"><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
				+ "<media id=\"21\" type=\"image\" render=\"native\" duration=\"60\"><options><uri>red.png</uri></options><raw/></media></region></layout>"),
			"1.xlf", "red.png");
		// the schedule has been assessed: its actions listen, its layout plays
		assertTrue(host.runUntil(() -> !host.player.displayManager.actionTriggers.isEmpty()
			&& host.player.displayManager.layoutManager.currentLayout != null && host.player.displayManager.layoutManager.currentLayout.layoutId == 1));
		host.cms.heartbeatMillis = 200;
		Object before = Xibo.lastHeartbeat;
		assertTrue(host.runUntil(() -> Xibo.lastHeartbeat != before));

		// hush is pushed first; if the priority-0 action listened, lab.QUIET would appear and the
		// exact-list check below would fail.
		host.cms.push("HW1", "{\"action\":\"triggerWebhook\",\"triggerCode\":\"hush\"}", false);
		host.cms.push("HW1", "{\"action\":\"triggerWebhook\",\"triggerCode\":\"ring\"}", false);
		assertTrue(host.runUntil(() -> broadcasts().contains("lab.BELL")));
		// Comparing the whole list shows lab.BELL was broadcast once and lab.QUIET never.
		assertEquals(List.of("lab.BELL"), broadcasts());

		// one action at a time: the next is taken 1.5 s after the last
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		host.cms.push("HW1", "{\"action\":\"triggerWebhook\",\"triggerCode\":\"go\"}", false);
		assertTrue(host.runUntil(() -> host.player.displayManager.layoutManager.currentLayout.layoutId == 2));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
