package app.sync;

import android.os.SystemClock;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import com.google.common.base.Strings;

import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;

import uk.org.galrivio.sync.SyncMessage;

/**
 * Pings a remote host on request and reports the measured clock offset to the subscriber.
 *
 */
public final class SyncPinger		extends			Thread
{
	private static final String TAG = "XFA:SyncPinger";

	/** The thing that we're going to ping. */
	public final ZContext client;
	public final String host;

	/** A queue of pending ping requests; "TERM" stops the thread. */
	public final LinkedBlockingQueue queue;

	public ISyncSubscriberActivity subscriber;
	public DateTime lastPing;


	// ------------------------------------------------------------------------------------------------

	/**
	 * Create a new instance of {@link SyncPinger}.
	 *
	 * @param client The service
	 * @param host The address to connect to
	 */
	public SyncPinger(
			final ZContext client,
			final String host
	)
	{
		super();

		// Unbounded queue, so the put in requestStop does not wait for space.
		this.queue = new LinkedBlockingQueue();

		this.client = client;
		this.host = host;
		lastPing = new DateTime();
	}


	// ------------------------------------------------------------------------------------------------

	/**
	 * Interrupts the blocking call to the queue.
	 */
	public final void requestStop()
	{
		try {
			// TERM is taken in order, so pings queued before it still run first.
			queue.put("TERM");

		} catch (final InterruptedException e) {

			Log.e(TAG, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
		}
	}


	// ------------------------------------------------------------------------------------------------

	/**
	 * Performs a ping for each request taken from the queue.
	 */
	@Override
	public final void run()
	{
		try {

			// before this thread finishes, close our client
			try (final ZContext ignored = ZContext.shadow(client)) {

				// make our request
				final ZMQ.Socket request = ignored.createSocket(SocketType.REQ);

				request.setReceiveTimeOut(2000);
				request.setSendTimeOut(2000);
				request.setReqCorrelate(true);
				request.setReqRelaxed(true);

				request.connect(host);

				// infinite loop waits
				while (!Thread.currentThread().isInterrupted()) {

					// blocking call awaiting instruction
					final String action = (String) queue.take();

					// instructions are our own
					if (action.equals("TERM"))
						break;

					// Any other queued string triggers one ping; its content is ignored.
					try {
						// ping
						final long pingSent = SystemClock.elapsedRealtime();

						// request pong
						request.send("PING".getBytes(ZMQ.CHARSET), 0);
						final String response = request.recvStr();

						final long pongReceived = SystemClock.elapsedRealtime();

						// An empty reply counts as a failed ping and is only logged.
						if (Strings.isNullOrEmpty(response))
							throw new Exception("Empty");

						// average the remote time's lead over the send and receive times, negated
						final long remoteTime = Long.parseLong(response);
						// Example: sent 1000, received 1100, remote 5050 gives offset1 = 3950 +
						// 4050 = 8000, so syncOffset = -4000.
						final long offset1 = (remoteTime - pongReceived) + (remoteTime - pingSent);
						// Division truncates toward zero, so an odd sum loses half a tick.
						final long syncOffset = (offset1 / 2) * -1L;

						lastPing = new DateTime();

						final String msg = syncOffset + "";

						// Read once into a local so that a concurrent change of subscriber cannot
						// slip between the null check and the call.
						final ISyncSubscriberActivity activity = subscriber;
						if (activity != null) {
							activity.onSyncMessage(new SyncMessage("H", msg));
						}

					} catch (final Exception e) {

						Log.e(TAG, "Ping failed, e=" + e.getMessage());
					}
				}
			}

		} catch (final Exception e) {

			// An interrupt while waiting in take() ends the thread here, after try-with-resources
			// has closed the client.
			Log.e(TAG, "Pinger: " + e.getClass() + "/" + e.getMessage());
		}
	}
}
