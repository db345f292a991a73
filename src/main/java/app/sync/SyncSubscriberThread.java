package app.sync;

import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import uk.org.galrivio.sync.SyncMessage;

/**
 * Handles messages being received for this subscriber
 */
public final class SyncSubscriberThread extends Thread
{
	public final ZContext context;
    public final String channel;

	public ISyncSubscriberActivity activity;
	
	public SyncSubscriberThread(final ZContext context, final String channel) {
		this.context = context;
	    this.channel = channel;
	}
	
	@Override
	public final void run()
	{
		try (final ZContext context = ZContext.shadow(this.context)) {
			final ZMQ.Poller poller = context.createPoller(2);
			
			final var ctl = context.createSocket(SocketType.PAIR);
			ctl.connect("inproc://subctl");
			
			// Create the SUB socket
			final var socket = context.createSocket(SocketType.SUB);
			// Set socket and options (6: subscribe)
			socket.connect(this.channel);
			// Subscriptions match by prefix on the first frame, so any category starting with H or
			// M passes.
			socket.subscribe("H".getBytes());
			socket.subscribe("M".getBytes());
			
			poller.register(ctl, ZMQ.Poller.POLLIN);
			poller.register(socket, ZMQ.Poller.POLLIN);
			
			while (!Thread.currentThread().isInterrupted()) {
				try {
					poller.poll();
					
					// Checking the control socket first lets a stop request win when both sockets
					// are ready.
					if (poller.pollin(0)) {
						ctl.recvStr();
						break;
					}
					else if (poller.pollin(1)) {
						// Construct a sync message from the two messages
						final SyncMessage syncMessage = new SyncMessage();
						// The two frames arrive in the order PublisherThread sends them: category,
						// then message.
						syncMessage.category = socket.recvStr();
						syncMessage.message = socket.recvStr();
						
						// Send this back to the activity, if there is one
						final ISyncSubscriberActivity activity = this.activity;
						if (activity != null) {
							activity.onSyncMessage(syncMessage);
						}
					}
				} catch (final android.os.RemoteException e) {
					Log.e("XFA:SyncSubscriber", "Unable to deliver message: " + e.getMessage());
				} catch (final ZMQException e) {
					// ETERM
					if (e.getErrorCode() == 156384765) {
						break;
					}
					else {
						Log.e("XFA:SyncSubscriber", "Error processing message: " + e.getMessage());
						// Error messages carry only the exception text and the error flag.
						SyncMessage s = new SyncMessage();
						s.message = e.getMessage();
						s.error = true;
						final ISyncSubscriberActivity activity = this.activity;
						if (activity != null) {
							activity.onSyncMessage(s);
						}
					}
				}
			} // While
		}
		catch (final Exception e) {
			Log.e("XFA:SyncSubscriber", "Unable to start Sync queue: " + e.getClass() + "/" + e.getMessage());
			if (activity != null) {
				SyncMessage s = new SyncMessage();
				s.message = e.getMessage();
				s.error = true;
				try {
					activity.onSyncMessage(s);
				}
				catch (android.os.RemoteException ex) {
					Log.e("XFA:SyncSubscriber", "Unable to start XMR queue: " + ex.getClass() + "/" + ex.getMessage());
				}
			}
		}
	}
}
