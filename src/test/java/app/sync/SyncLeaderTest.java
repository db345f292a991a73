/*
 * Checks that a player configured as the sync leader answers clock requests and publishes one
 * frame for each schedule event posted on the bus. The player is started from its launcher
 * activity with syncGroup "lead" and a free port pair. A stub follower connects to that port and
 * pings until the clock service answers. The test then posts five events and collects the frames
 * the follower receives. freePort is shared by the other sync tests.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import de.greenrobot.event.EventBus;
import events.StartNextEvent;
import events.SyncPubLayoutStartEvent;
import events.SyncPubNonSyncLayoutEvent;
import events.SyncPubScheduleNextEvent;
import events.SyncResetEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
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

/** The leader: the player started with syncGroup "lead" publishes the schedule messages and tells the time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class SyncLeaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void leaderPublishesScheduleMessagesAndAnswersClockRequests() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Cms cms = Cms.start(0, folder.newFolder("content").toPath(), folder.newFolder("out").toPath(), "KEY");
		int port = freePort();
		// The value "lead" makes this player the leader rather than a follower.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", cms.url()).putString("serverKey", "KEY")
				.putString("hardwareKey", "HW1").putString("syncGroup", "lead").putString("syncPublisherPort", "" + port).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

		try (SyncPeer follower = SyncPeer.follow("127.0.0.1", port)) {
			// The player binds the leader when its display manager starts; the clock answers then.
			String clock = null;
			// Up to 300 rounds of 100 ms looper time, each trying a ping with a 100 ms timeout,
			// until the leader has bound and answers.
			for (int i = 0; i < 300 && clock == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				clock = follower.ping(100);
			}
			// The answer is the leader's elapsedRealtime; Robolectric's clock only moves while the
			// looper is idled, so it still equals the value read here.
			assertEquals("" + SystemClock.elapsedRealtime(), clock);
			Thread.sleep(500);
			EventBus.getDefault().post(new SyncPubScheduleNextEvent(7));
			EventBus.getDefault().post(new SyncPubLayoutStartEvent(7, 12345L));
			EventBus.getDefault().post(new StartNextEvent(7, 2, "r1", 12400L, 100L));
			// Both the non-sync layout event and the reset publish NormalSchedule, which is why
			// five events give only four different frames.
			EventBus.getDefault().post(new SyncPubNonSyncLayoutEvent());
			EventBus.getDefault().post(new SyncResetEvent());

			// Posted from several threads, so the order can differ; each comes once.
			Set<String> frames = new HashSet<>();
			// Collects at most five frames, waiting up to 5 s for each; a repeat gets " again"
			// added so the set keeps both copies.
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
		cms.stop();
	}

	/**
	 * Returns a port p with p and p + 1 both free at the moment of the check; if either bind fails
	 * the loop tries another ephemeral port.
	 */
	public static int freePort() throws Exception {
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
