package app.sync;

import android.os.SystemClock;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Answers time requests from subscribers
 */
public final class SyncResponderThread extends Thread
{
    public int port;
    public ZContext context;
	
	@Override
	public final void run() {
		// We expect to get REQUEST from subscribers (for time sync), so this is a REP
		// We are only replying with the current time

		Log.v("XFA:SyncResponder", "run: started");
		
		try (final ZContext context = ZContext.shadow(this.context)) {
			final ZMQ.Poller poller = context.createPoller(2);
			final var ctl = context.createSocket(SocketType.PAIR);
			
			// Same address as PublisherThread's control socket. Its "TERM" frame makes index 0
			// ready and ends this loop.
			ctl.connect("inproc://pubctl");
			
			// Create the REP socket
			final var socket = context.createSocket(SocketType.REP);
			// Bind
			final String address = "tcp://*:" + port;
			socket.bind(address);
			
			// Control is registered before the reply socket, and the index 0 and 1 checks below
			// assume that order.
			poller.register(ctl, ZMQ.Poller.POLLIN);
			poller.register(socket, ZMQ.Poller.POLLIN);
			
			while (!Thread.currentThread().isInterrupted()) {
				try
				{
					// Wait for a message from a subscriber
					poller.poll();
					
					if (poller.pollin(0)) {
						break;
					}
					else if (poller.pollin(1)) {
						// Get the message part
						socket.recvStr();
						
						// Send back the current elapsed realtime
						socket.send(("" + SystemClock.elapsedRealtime()).getBytes(), 0);
					}
				}
				catch (final ZMQException e) {
					// Was this a termination of the poller? (ETERM)
					if (e.getErrorCode() == 156384765) {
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
