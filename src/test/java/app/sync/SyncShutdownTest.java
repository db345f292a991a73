/*
 * Checks that unbinding each sync service closes its sockets. The publisher service is bound on a
 * free port pair, answers a stub follower's ping and, after unbinding, must release both ports.
 * The subscriber service is bound to a stub leader and must subscribe on binding and unsubscribe
 * on unbinding.
 */
package app.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import syncstub.SyncPeer;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;

/** Unbinding a sync service closes its sockets: the leader's ports are free again, the follower leaves the leader. */
@RunWith(RobolectricTestRunner.class)
public class SyncShutdownTest {
	@Test
	public void unbindClosesTheSocketsOfBothServices() throws Exception {
		int port = SyncLeaderTest.freePort();
		Intent lead = new Intent().putExtra("SYNC_PUB_PORT", port);
		SyncPublisherService publisher = Robolectric.buildService(SyncPublisherService.class, lead).create().get();
		publisher.onBind(lead);
		try (SyncPeer follower = SyncPeer.follow("127.0.0.1", port)) {
			// A ping answered within 5 s shows the publisher is listening before it is unbound.
			assertNotNull(follower.ping(5000));
		}
		publisher.onUnbind(lead);
		boolean free = false;
		// Up to 50 tries, 100 ms apart, to bind both ports, since the sockets may close after
		// onUnbind returns.
		for (int i = 0; i < 50 && !free; i++) {
			Thread.sleep(100);
			try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1)) {
				free = true;
			} catch (java.io.IOException e) {
				// still bound
			}
		}
		assertTrue(free);

		Intent follow = new Intent().putExtra("SYNC_ADDRESS", "tcp://127.0.0.1").putExtra("SYNC_PORT", port);
		try (SyncPeer leader = SyncPeer.lead(port)) {
			SyncSubscriberService subscriber = Robolectric.buildService(SyncSubscriberService.class, follow).create().get();
			subscriber.onBind(follow);
			assertTrue(leader.awaitSubscription("+M", 5000));
			subscriber.onUnbind(follow);
			// A "-M" unsubscription shows the follower left the leader when unbound.
			assertTrue(leader.awaitSubscription("-M", 5000));
		}
	}
}
