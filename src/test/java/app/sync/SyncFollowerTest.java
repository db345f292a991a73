package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import de.greenrobot.event.EventBus;
import events.StartScheduleEvent;
import events.SyncStatusEvent;
import events.SyncSubLayoutNextEvent;
import events.SyncSubScheduleNormalEvent;
import events.SyncSubWidgetStartEvent;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.PlayerStart;
import syncstub.SyncPeer;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

/** The follower: bound at start as DisplayManager starts the sync manager, it follows the leader and its clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncFollowerTest {
	@Test
	public void followerPostsTheLeadersMessagesAndTakesItsClockOffset() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int port = SyncLeaderTest.freePort();
		try (SyncPeer leader = SyncPeer.lead(port)) {
			leader.clockLead = 5_000_000L;
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncGroup", "127.0.0.1").putString("syncPublisherPort", "" + port).commit();
			XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(app), app, true);
			SyncManager manager = new SyncManager(app);
			EventBus.getDefault().register(manager);
			Recorder recorder = new Recorder();
			EventBus.getDefault().register(recorder);
			EventBus.getDefault().post(new SyncStatusEvent());
			for (int i = 0; i < 500 && !manager.subscribing; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue(manager.subscribing);
			assertTrue(leader.awaitSubscription("+M", 5000));

			leader.publish("M", "{\"type\":\"NextSchedule\",\"scheduleId\":7}");
			leader.publish("M", "{\"type\":\"StartSchedule\",\"scheduleId\":7,\"tick\":12345}");
			leader.publish("M", "{\"type\":\"StartSequence\",\"scheduleId\":7,\"sequence\":2,\"region\":\"r1\",\"tick\":12400,\"videoPauseTick\":100}");
			leader.publish("M", "{\"type\":\"NormalSchedule\"}");
			assertEquals(7, ((SyncSubLayoutNextEvent) recorder.events.poll(5, TimeUnit.SECONDS)).scheduleId);
			StartScheduleEvent start = (StartScheduleEvent) recorder.events.poll(5, TimeUnit.SECONDS);
			assertEquals(7, start.scheduleId);
			assertEquals(12345L, start.tick);
			SyncSubWidgetStartEvent sequence = (SyncSubWidgetStartEvent) recorder.events.poll(5, TimeUnit.SECONDS);
			assertEquals("7 2 r1 12400 100", sequence.scheduleId + " " + sequence.regionId + " " + sequence.widgetId + " " + sequence.sequence + " " + sequence.startTime);
			assertTrue(recorder.events.poll(5, TimeUnit.SECONDS) instanceof SyncSubScheduleNormalEvent);

			// The heartbeat pings every 1 to 15 s; the offset is the leader's clock lead over ours.
			for (int i = 0; i < 200 && Xibo.timestamp == 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(leader.requests.contains("PING"));
			assertTrue(leader.answers.contains(SystemClock.elapsedRealtime() - Xibo.timestamp));
			assertTrue(Xibo.weekStartCache.isAfter(System.currentTimeMillis() - 60_000));
		}
	}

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
