package syncevents;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Holds the subscriber's control socket: on {@link #requestStop()} it sends "TERM" over inproc://subctl,
 * which ends the SUB thread's poll loop.
 */
public final class EventThread extends Thread
{
	public final ZContext context;
	public final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

	public EventThread(final ZContext context) {
		this.context = context;
	}

	/**
	 * This only queues a message; the socket is used by the run thread alone, since ZeroMQ sockets
	 * are not thread-safe.
	 */
	public final void requestStop() {
		try {
			// The queue is unbounded, so put does not wait for space.
			queue.put("TERM");
		}
		catch (InterruptedException e) {
			Log.e("XFA:SyncSubscriber", "requestStop: " + e.getClass() + "/" + e.getMessage());
		}
	}

	@Override
	public final void run() {
		// A shadow context shares the parent's context; closing it closes the sockets made here
		// and leaves the parent open.
		try (final ZContext context = ZContext.shadow(this.context)) {
			final var ctl = context.createSocket(SocketType.PAIR);
			ctl.bind("inproc://subctl");

			// Blocks until requestStop()
			queue.take();
			ctl.send("TERM".getBytes(ZMQ.CHARSET), 0);
		}
		catch (Exception e) {
			Log.e("XFA:SyncSubscriber", "Subscriber control: " + e.getClass() + "/" + e.getMessage());
		}
	}
}
