/*
 * Checks the follower's clock pinging in two failure cases. A SyncPinger is run directly against a
 * stub leader that drops the first request, to show the next ping still gets its answer. A
 * subscriber service bound with no leader on its port must report a timeout once the clock passes
 * 30 s without a reply. Both cases deliver SyncMessage objects to a Recorder queue.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.joda.time.DateTimeUtils;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zeromq.ZContext;
import syncstub.SyncPeer;
import testing.ProgramTest;
import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncSubscriberService;

/** The follower's clock pings: a lost reply, and no reply at all. */
@RunWith(RobolectricTestRunner.class)
public class SyncPingTest extends ProgramTest {
	@Test
	public void aLostReplyDoesNotStopTheNextPing() throws Exception {
		int port = SyncLeaderTest.freePort();
		Recorder recorder = new Recorder();
		try (SyncPeer leader = SyncPeer.lead(port); ZContext context = new ZContext()) {
			// The stub ignores the first request it receives.
			leader.dropRequests = 1;
			// The clock requests go to the second port of the pair that freePort reserved.
			SyncPinger pinger = new SyncPinger(context, "tcp://127.0.0.1:" + (port + 1));
			pinger.subscriber = recorder;
			pinger.start();
			pinger.queue.put("PING");
			assertNull(recorder.messages.poll(3, TimeUnit.SECONDS));
			pinger.queue.put("PING");
			SyncMessage pong = recorder.messages.poll(3, TimeUnit.SECONDS);
			// The reply arrives as category H with the offset: our elapsedRealtime minus the
			// stub's second answer, the first having been dropped.
			assertEquals("H/" + (SystemClock.elapsedRealtime() - leader.answers.get(1)), pong.category + "/" + pong.message);
			pinger.requestStop();
			pinger.join();
		}
	}

	@Test
	public void noReplyFor30SecondsSendsT() throws Exception {
		// Nothing listens on this port, so no ping is ever answered.
		Intent intent = new Intent().putExtra("SYNC_ADDRESS", "tcp://127.0.0.1").putExtra("SYNC_PORT", SyncLeaderTest.freePort());
		SyncSubscriberService service = Robolectric.buildService(SyncSubscriberService.class, intent).create().get();
		Recorder recorder = new Recorder();
		((ISyncSubscriberService) service.onBind(intent)).setSubscriberActivity(recorder);
		try {
			assertNull(recorder.messages.poll(3, TimeUnit.SECONDS));
			// Moves the clock 31 s ahead, past the 30 s limit; the wait of up to 16 s allows for
			// the next ping at most 15 s later.
			DateTimeUtils.setCurrentMillisOffset(31_000);
			SyncMessage timeout = recorder.messages.poll(16, TimeUnit.SECONDS);
			assertEquals("T/", timeout.category + "/" + timeout.message);
		} finally {
			// Restores the clock and unbinds even if an assertion failed.
			DateTimeUtils.setCurrentMillisSystem();
			service.onUnbind(intent);
		}
	}

	static class Recorder implements ISyncSubscriberActivity {
		final LinkedBlockingQueue<SyncMessage> messages = new LinkedBlockingQueue<>();

		@Override
		public void onSyncMessage(SyncMessage message) {
			messages.add(message);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
