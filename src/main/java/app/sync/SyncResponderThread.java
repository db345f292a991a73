package app.sync;

import android.os.SystemClock;
import android.util.Log;

import b6.b_2;
import b6.f_2;
import b6.i_2;

/**
 * Answers time requests from subscribers
 */
public final class SyncResponderThread extends Thread
{
    public int port;
    public b_2 context;
	
	@Override
	public final void run() {
		// We expect to get REQUEST from subscribers (for time sync), so this is a REP
		// We are only replying with the current time

		Log.v("XFA:SyncResponder", "run: started");
		
		try (final b_2 context = b_2.m(this.context)) {
			final f_2 poller = new f_2(context.c);
			final var ctl = context.b(0);
			
			// Same address as PublisherThread's control socket. Its "TERM" frame makes index 0
			// ready and ends this loop.
			ctl.b("inproc://pubctl");
			
			// Create the REP socket
			final var socket = context.b(4);
			// Bind
			final String address = "tcp://*:" + port;
			socket.d.o0(address);
			socket.m();
			
			// Control is registered before the reply socket, and the index 0 and 1 checks below
			// assume that order.
			poller.n(ctl);
			poller.n(socket);
			
			while (!Thread.currentThread().isInterrupted()) {
				try
				{
					// Wait for a message from a subscriber
					poller.b();
					
					if (poller.m(0)) {
						break;
					}
					else if (poller.m(1)) {
						// Get the message part
						socket.n();
						
						// Send back the current elapsed realtime
						socket.u(("" + SystemClock.elapsedRealtime()).getBytes(), 0);
					}
				}
				catch (final i_2 e) {
					// Was this a termination of the poller? (ETERM)
					if (e.c == 156384765) {
						// Only this code ends the loop. Other errors are logged and polling
						// continues.
						break;
					} else {
						Log.e("XFA:SyncResponder", "Error processing message: " + e.getMessage());
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("XFA:SyncResponder", "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
		}
	}
}
