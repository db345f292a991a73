/*
 * Checks that a follower player switches to a synchronised layout and widget when a stub leader
 * tells it to, then goes back to its own schedule once the leader is gone. The player runs inside
 * a test host with a schedule holding layout 1 as its default and regular entry and layout 2 as a
 * sync event. The leader's messages first start layout 2, then move its region to sequence 2.
 * Closing the leader and moving the clock past 300 s without a reply makes the follower return to
 * layout 1.
 */
package app.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;
import java.time.Duration;
import java.util.Map;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import start.PlayerStart;
import syncstub.SyncPeer;
import testing.CmsPlayer;
import uk.org.galrivio.player.Xibo;

/**
 * A follower plays the sync layout and widget the leader starts, and its own schedule again at the
 * first heartbeat 300 s after the leader is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncFollowerPlaybackTest {
	/**
	 * Kept in a field so that stop can shut the player down after a failed assertion too.
	 */
	private CmsPlayer host;

	@Test
	public void followerPlaysTheLeadersLayoutAndWidgetUntilTheLeaderIsGone() throws Exception {
		// Alarms fire on their own as the main looper's clock moves, so the heartbeat alarm runs
		// during idleFor below.
		ShadowAlarmManager.setAutoSchedule(true);
		int port = SyncLeaderTest.freePort();
		SyncPeer leader = SyncPeer.lead(port);
		// A validity window that covers any test date, shared by both schedule entries.
		String dates = " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\" priority=\"0\"";
		// The heartbeat probes the local web server: it needs a port.
		host = new CmsPlayer("cycle", SyncLeaderTest.freePort(), Map.of("setting.syncGroup", "127.0.0.1", "setting.syncPublisherPort", "" + port,
			"schedule.xml", "<schedule><default file=\"1\"/><layout file=\"1\"" + dates + " scheduleid=\"5\"/><layout file=\"2\"" + dates + " scheduleid=\"6\" syncEvent=\"1\"/></schedule>",
			"2.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\"><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\" zindex=\"1\">"
				+ media(21) + media(22) + media(23) + "</region></layout>"),
			"1.xlf", "red.png");
		// Its own schedule is layout 1; layout 2 is a sync event, played when the leader starts it.
		assertTrue(host.runUntil(() -> shown() == 1 && Xibo.timestamp != 0));
		// NextSchedule announces schedule 6, the sync entry for layout 2, and StartSchedule then
		// starts it at tick 0.
		leader.publish("M", "{\"type\":\"NextSchedule\",\"scheduleId\":6}");
		leader.publish("M", "{\"type\":\"StartSchedule\",\"scheduleId\":6,\"tick\":0}");
		assertTrue(host.runUntil(() -> shown() == 2));
		leader.publish("M", "{\"type\":\"StartSequence\",\"scheduleId\":6,\"sequence\":2,\"region\":\"1\",\"tick\":0,\"videoPauseTick\":0}");
		// Read only once layout 2 is showing, so this is that layout's single region.
		RegionPlayer region = (RegionPlayer) host.player.displayManager.layoutManager.currentLayout.regions.get(0);
		assertTrue(host.runUntil(() -> region.sequence == 2));

		leader.close();
		// Moves the Joda clock 301 s ahead, just past the 300 s the follower waits without a
		// leader reply.
		DateTimeUtils.setCurrentMillisOffset(301_000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(host.runUntil(() -> shown() == 1));
	}

	private static String media(int id) {
		return "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"3600\"><options><uri>red.png</uri></options><raw/></media>";
	}

	/**
	 * Gives -1 while no layout is current, so the waits above never match too early.
	 */
	private int shown() {
		WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
		return layout == null ? -1 : layout.layoutId;
	}

	@After
	public void stop() {
		// Undoes the clock offset so later tests see real time.
		DateTimeUtils.setCurrentMillisSystem();
		if (host != null) host.stop();
	}
}
