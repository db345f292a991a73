package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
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
 * A sync event in the schedule of a follower: it stays out of the follower's own cycle until the
 * group's leader starts it; when the leader goes back to its normal schedule, so does the follower.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncEventTest {
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;
	private SyncPeer leader;

	private int current() {
		WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
		return layout == null ? 0 : layout.layoutId;
	}

	@Test
	public void leaderStartsTheSyncEvent() throws Exception {
		int port = freePort();
		leader = SyncPeer.lead(port);
		host = new CmsPlayer("cycle", 0, Map.of("setting.syncGroup", "127.0.0.1", "setting.syncPublisherPort", "" + port,
			"schedule.xml", "<schedule><default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"0\" scheduleid=\"6\"/>"
			+ "<layout file=\"3\" " + NOW + " priority=\"0\" scheduleid=\"7\" syncEvent=\"1\"/>"
			+ "</schedule>"), "1.xlf", "2.xlf", "3.xlf", "red.png");
		assertTrue(host.runUntil(() -> current() == 2));
		assertTrue(host.runUntil(() -> leader.received.contains("+M")));
		// layout 2 is the follower's whole cycle: it plays on as it expires (3 s)
		int[] ticks = {0};
		host.runUntil(() -> current() != 2 || ++ticks[0] >= 100);
		assertEquals(2, current());

		leader.publish("M", "{\"type\":\"NextSchedule\",\"scheduleId\":7}");
		leader.publish("M", "{\"type\":\"StartSchedule\",\"scheduleId\":7,\"tick\":0}");
		assertTrue("sync event " + current(), host.runUntil(() -> current() == 3));
		leader.publish("M", "{\"type\":\"NormalSchedule\"}");
		assertTrue("normal " + current(), host.runUntil(() -> current() == 2));
	}

	/** Two in a row: the group takes port and port + 1. */
	static int freePort() {
		while (true) {
			try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) {
				return a.getLocalPort();
			} catch (Exception e) {
				// taken, try another
			}
		}
	}

	@After
	public void stop() throws Exception {
		if (host != null) host.stop();
		if (leader != null) leader.close();
	}
}
