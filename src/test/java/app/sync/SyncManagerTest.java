/*
 * Exercises SyncManager's checks on each SyncConfigureEvent and its reaction to a settings change.
 * The helper writes the sync preferences and reloads XmdsConfig, so each manager reads group and
 * port from there. A follower rebinds its subscriber only after a long gap since the last clock
 * reply. A leader pings its publisher and rebinds only when the publisher throws. The Publisher
 * stub records calls and can be set to fail.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import de.greenrobot.event.EventBus;
import events.SyncConfigureEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

/** The sync manager's checks on each status event, and a settings change. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest extends ProgramTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void settings(String group, int port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncGroup", group).putString("syncPublisherPort", "" + port).commit();
		// Reloads the configuration from the preferences, so the new values reach the manager and
		// trigger any settings change it listens for.
		XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(app), app, true);
	}

	@Test
	public void followerResubscribesOnlyAfter15MinutesWithoutAClockReply() {
		// A host address makes the manager a follower.
		settings("127.0.0.1", 9700);
		SyncManager manager = new SyncManager(app);
		manager.subscribing = true;
		// 14 and then 16 minutes bracket the 15-minute limit: the first keeps the subscription,
		// the second drops it.
		Xibo.lastSyncTime = new DateTime().minusMinutes(14);
		manager.onEventAsync(new SyncConfigureEvent());
		assertTrue(manager.subscribing);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		Xibo.lastSyncTime = new DateTime().minusMinutes(16);
		manager.onEventAsync(new SyncConfigureEvent());
		assertFalse(manager.subscribing);
		// Resubscribing clears the subscribing flag and binds the subscriber connection, the only
		// service bound.
		assertEquals(List.of(manager.subscriberConnection), shadowOf(app).getBoundServiceConnections());
	}

	@Test
	public void leaderRebindsOnlyWhenItsPublisherFails() {
		settings("lead", 9700);
		SyncManager manager = new SyncManager(app);
		Publisher publisher = new Publisher();
		manager.publisher = publisher;
		manager.publishing = true;
		manager.onEventAsync(new SyncConfigureEvent());
		// A working publisher gets an empty-category PING, and the manager does not rebind.
		assertEquals(List.of("/PING"), publisher.sent);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		// A RemoteException from the ping is what makes the leader bind its publisher again.
		publisher.failing = true;
		manager.onEventAsync(new SyncConfigureEvent());
		assertEquals(List.of(manager.publisherConnection), shadowOf(app).getBoundServiceConnections());
	}

	@Test
	public void aNewPortMakesTheLeaderSendNormalScheduleAndBindAgain() throws Exception {
		settings("lead", 9700);
		SyncManager manager = new SyncManager(app);
		Publisher publisher = new Publisher();
		manager.publisher = publisher;
		manager.publishing = true;
		// Registered on the bus so the settings reload below reaches it as an event, handled on
		// another thread.
		EventBus.getDefault().register(manager);
		settings("lead", 9702);
		// Waits up to 300 × 20 ms, about 6 s, for the rebind.
		for (int i = 0; i < 300 && shadowOf(app).getBoundServiceConnections().isEmpty(); i++) {
			Thread.sleep(20);
		}
		// Before rebinding on the new port, the leader tells followers to return to their own
		// schedules.
		assertEquals(List.of("M/{\"type\":\"NormalSchedule\"}"), publisher.sent);
		assertEquals(List.of(manager.publisherConnection), shadowOf(app).getBoundServiceConnections());
		assertFalse(manager.publishing);
	}

	static class Publisher implements ISyncPublisherService {
		final List<String> sent = new CopyOnWriteArrayList<>();
		volatile boolean failing;

		@Override
		public void setPublisherActivity(ISyncPublisherActivity activity) {
		}

		@Override
		public void sendMessage(String category, String message) throws RemoteException {
			if (failing) {
				throw new RemoteException("gone");
			}
			sent.add(category + "/" + message);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
