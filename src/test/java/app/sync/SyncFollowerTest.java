/*
 * Checks that a player configured as a follower subscribes to a stub leader, turns each leader
 * message into the matching bus event and takes its clock offset from the leader's ping answers.
 * The player is started from its launcher activity with preferences that name the leader's host
 * and port. A Recorder on the default EventBus queues the events, and the test polls them in
 * order. The second part waits for a ping and compares the player's stored timestamp with the
 * stub's answers.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import de.greenrobot.event.EventBus;
import events.StartScheduleEvent;
import events.SyncSubLayoutNextEvent;
import events.SyncSubScheduleNormalEvent;
import events.SyncSubWidgetStartEvent;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import cmsstub.Cms;
import start.PlayerStart;
import syncstub.SyncPeer;
import uk.org.galrivio.player.Xibo;

/** The follower: the player started with syncGroup = the leader host follows its messages and its clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncFollowerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void followerPostsTheLeadersMessagesAndTakesItsClockOffset() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int port = SyncLeaderTest.freePort();
		try (SyncPeer leader = SyncPeer.lead(port)) {
			// Makes the stub's clock run this far ahead of the player's, so the offset the player
			// computes is easy to tell apart from zero.
			leader.clockLead = 5_000_000L;
			Cms cms = Cms.start(0, folder.newFolder("content").toPath(), folder.newFolder("out").toPath(), "KEY");
			// A syncGroup holding a host address, not "lead", makes the player a follower of that
			// host.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", cms.url()).putString("serverKey", "KEY")
					.putString("hardwareKey", "HW1").putString("syncGroup", "127.0.0.1").putString("syncPublisherPort", "" + port).commit();
			Recorder recorder = new Recorder();
			EventBus.getDefault().register(recorder);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Launching the package's launcher activity starts the whole player, as a device
			// would.
			Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
			// The player subscribes when its display manager starts.
			for (int i = 0; i < 300 && !leader.received.contains("+M"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			assertTrue(leader.received.contains("+M"));

			leader.publish("M", "{\"type\":\"NextSchedule\",\"scheduleId\":7}");
			leader.publish("M", "{\"type\":\"StartSchedule\",\"scheduleId\":7,\"tick\":12345}");
			leader.publish("M", "{\"type\":\"StartSequence\",\"scheduleId\":7,\"sequence\":2,\"region\":\"r1\",\"tick\":12400,\"videoPauseTick\":100}");
			leader.publish("M", "{\"type\":\"NormalSchedule\"}");
			// The four messages must come out as events in the order sent, each within 5 s.
			assertEquals(7, ((SyncSubLayoutNextEvent) recorder.events.poll(5, TimeUnit.SECONDS)).scheduleId);
			StartScheduleEvent start = (StartScheduleEvent) recorder.events.poll(5, TimeUnit.SECONDS);
			assertEquals(7, start.scheduleId);
			assertEquals(12345L, start.tick);
			SyncSubWidgetStartEvent sequence = (SyncSubWidgetStartEvent) recorder.events.poll(5, TimeUnit.SECONDS);
			// The event fields do not match the message keys one for one: sequence 2 lands in
			// regionId, region r1 in widgetId, tick 12400 in sequence and videoPauseTick 100 in
			// startTime.
			assertEquals("7 2 r1 12400 100", sequence.scheduleId + " " + sequence.regionId + " " + sequence.widgetId + " " + sequence.sequence + " " + sequence.startTime);
			assertTrue(recorder.events.poll(5, TimeUnit.SECONDS) instanceof SyncSubScheduleNormalEvent);

			// The heartbeat pings every 1 to 15 s; with our clock standing, the offset is the
			// leader's clock lead over ours.
			for (int i = 0; i < 200 && !leader.answers.contains(SystemClock.elapsedRealtime() - Xibo.timestamp); i++) {
				Thread.sleep(100);
			}
			assertTrue(leader.requests.contains("PING"));
			assertTrue(leader.answers.contains(SystemClock.elapsedRealtime() - Xibo.timestamp));
			// The last sync time must fall within the past minute, so a ping answer really
			// arrived.
			assertTrue(Xibo.lastSyncTime.isAfter(System.currentTimeMillis() - 60_000));
		}
	}

	/**
	 * Bus subscriber whose onEvent methods take each event type by name; the blocking queue is
	 * filled from the posting threads and drained by the test.
	 */
	public static class Recorder {
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

		public void onEvent(SyncSubLayoutNextEvent e) {
			events.add(e);
		}

		public void onEvent(StartScheduleEvent e) {
			events.add(e);
		}

		public void onEvent(SyncSubWidgetStartEvent e) {
			events.add(e);
		}

		public void onEvent(SyncSubScheduleNormalEvent e) {
			events.add(e);
		}
	}
}
