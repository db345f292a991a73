package app.sync;

import android.util.Log;

import b6.b_2;
import b6.f_2;
import b6.i_2;
import uk.org.galrivio.sync.SyncMessage;

/**
 * Handles messages being received for this subscriber
 */
public final class SyncSubscriberThread extends Thread
{
	public final b_2 context;
    public final String channel;

	/**
	 * While this is null, received messages and errors are dropped.
	 */
	public ISyncSubscriberActivity activity;
	
	public SyncSubscriberThread(final b_2 context, final String channel) {
		this.context = context;
	    this.channel = channel;
	}
	
	@Override
	public final void run()
	{
		try (final b_2 context = b_2.m(this.context)) {
			final f_2 poller = new f_2(context.c);
			
			final var ctl = context.b(0);
			ctl.b("inproc://subctl");
			
			// Create the SUB socket
			final var socket = context.b(2);
			// Set socket and options (6: subscribe)
			socket.b(this.channel);
			// Two subscriptions are set, so both the "H" and "M" topics are delivered.
			socket.v(6, "H".getBytes());
			socket.v(6, "M".getBytes());
			
			poller.n(ctl);
			poller.n(socket);
			
			while (!Thread.currentThread().isInterrupted()) {
				try {
					poller.b();
					
					if (poller.m(0)) {
						ctl.n();
						break;
					}
					else if (poller.m(1)) {
						// Construct a sync message from the two messages
						final SyncMessage syncMessage = new SyncMessage();
						// Two reads in a row: category first, then body, matching the publisher's
						// two-frame send.
						syncMessage.category = socket.n();
						syncMessage.message = socket.n();
						
						// Send this back to the activity, if there is one
						final ISyncSubscriberActivity activity = this.activity;
						if (activity != null) {
							activity.onSyncMessage(syncMessage);
						}
					}
				} catch (final i_2 e) {
					// ETERM
					if (e.c == 156384765) {
						break;
					}
					else {
						// Other errors reach the activity as error messages with a null category,
						// and the loop keeps running.
						Log.e("XFA:SyncSubscriber", "Error processing message: " + e.getMessage());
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
			// Setup failures end the thread. They are reported once, if an activity is set.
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
