/*
 * The host player leads a sync group and publishes on a free port; a SyncPeer connects to it as a
 * follower. The polling loop records each layout id as it comes on screen and drains the
 * follower's received frames. It stops once layout 3, the sync event, has played and a
 * StartSchedule frame for schedule 7 has arrived. The earlier NextSchedule frame for schedule 7
 * must be among the frames collected.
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
import org.robolectric.annotation.Config;
import start.PlayerStart;
import syncstub.SyncPeer;
import testing.CmsPlayer;

/**
 * A sync event in the schedule of the group's leader: it plays in the leader's own cycle, and as
 * it comes next the leader tells its followers which schedule comes and when it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncLeadEventTest {
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;
	private SyncPeer follower;

	@Test
	public void leaderAnnouncesItsSyncEvent() throws Exception {
		// The port is picked before the player starts so the same value can go into its settings
		// and to the follower.
		int port = app.sync.SyncLeaderTest.freePort();
		host = new CmsPlayer("cycle", 0, Map.of("setting.syncGroup", "lead", "setting.syncPublisherPort", "" + port,
			"schedule.xml", "<schedule><default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"0\" scheduleid=\"6\"/>"
			+ "<layout file=\"3\" " + NOW + " priority=\"0\" scheduleid=\"7\" syncEvent=\"1\"/>"
			+ "</schedule>"), "1.xlf", "2.xlf", "3.xlf", "red.png");
		follower = SyncPeer.follow("127.0.0.1", port);
		List<String> frames = new ArrayList<>();
		List<Integer> shown = new ArrayList<>();
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout != null && !shown.contains(layout.layoutId)) shown.add(layout.layoutId);
			// Moves every queued frame into frames, so frames announced before the last poll are
			// still checked at the end.
			follower.received.drainTo(frames);
			return shown.contains(3) && frames.stream().anyMatch(f -> f.startsWith("M|{\"type\":\"StartSchedule\",\"scheduleId\":7,"));
		}));
		// The frame list is the failure message, so a failing run shows what the leader did send.
		assertTrue(frames.toString(), frames.contains("M|{\"type\":\"NextSchedule\",\"scheduleId\":7}"));
	}

	@After
	public void stop() throws Exception {
		if (host != null) host.stop();
		if (follower != null) follower.close();
	}
}
