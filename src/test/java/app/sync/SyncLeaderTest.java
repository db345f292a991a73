package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import de.greenrobot.event.EventBus;
import events.StartNextEvent;
import events.SyncPubLayoutStartEvent;
import events.SyncPubNonSyncLayoutEvent;
import events.SyncPubScheduleNextEvent;
import events.SyncResetEvent;
import events.SyncStatusEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.PlayerStart;
import syncstub.SyncPeer;
import uk.org.galrivio.xmds.XmdsConfig;

/** The leader: bound at start as DisplayManager starts the sync manager, it publishes and tells the time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncLeaderTest {
	@Test
	public void leaderPublishesScheduleMessagesAndAnswersClockRequests() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int port = freePort();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncGroup", "lead").putString("syncPublisherPort", "" + port).commit();
		XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(app), app, true);
		SyncManager manager = new SyncManager(app);
		EventBus.getDefault().register(manager);
		EventBus.getDefault().post(new SyncStatusEvent());
		for (int i = 0; i < 500 && !manager.publishing; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(manager.publishing);

		try (SyncPeer follower = SyncPeer.follow("127.0.0.1", port)) {
			assertEquals("" + SystemClock.elapsedRealtime(), follower.ping(5000));
			Thread.sleep(500);
			EventBus.getDefault().post(new SyncPubScheduleNextEvent(7));
			EventBus.getDefault().post(new SyncPubLayoutStartEvent(7, 12345L));
			EventBus.getDefault().post(new StartNextEvent(7, 2, "r1", 12400L, 100L));
			EventBus.getDefault().post(new SyncPubNonSyncLayoutEvent());
			EventBus.getDefault().post(new SyncResetEvent());

			// Posted from several threads, so the order can differ; each comes once.
			Set<String> frames = new HashSet<>();
			for (String f; frames.size() < 5 && (f = follower.received.poll(5, TimeUnit.SECONDS)) != null; ) {
				frames.add(f + (frames.contains(f) ? " again" : ""));
			}
			assertEquals(new HashSet<>(Arrays.asList(
					"M|{\"type\":\"NextSchedule\",\"scheduleId\":7}",
					"M|{\"type\":\"StartSchedule\",\"scheduleId\":7,\"tick\":12345}",
					"M|{\"type\":\"StartSequence\",\"scheduleId\":7,\"sequence\":2,\"region\":\"r1\",\"tick\":12400,\"videoPauseTick\":100}",
					"M|{\"type\":\"NormalSchedule\"}",
					"M|{\"type\":\"NormalSchedule\"} again")), frames);
		}
	}

	static int freePort() throws Exception {
		// Two in a row: the program takes port and port + 1.
		while (true) {
			try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) {
				return a.getLocalPort();
			} catch (IOException e) {
				// taken, try another
			}
		}
	}
}
