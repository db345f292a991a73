package app.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import uk.org.galrivio.sync.SyncMessage;

public final class PublisherThread extends Thread
{
	public final ZContext context;
	public final int port;
	
	/**
	 * Queue for processing a list of messages to send.
	 */
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue<>();
    
	/**
	 * Stops run() by queueing a "TERM" sentinel, since take() in the loop blocks and may not
	 * notice an interrupt. Any queued message with category "TERM" has the same effect.
	 */
	public final void interruptQueue() {
		try {
			SyncMessage message = new SyncMessage("TERM", "");
			queue.put(message);
		}
		catch (InterruptedException e) {
			Log.e("XFA:SyncPublisher", "interruptQueue: " + e.getClass() + "/" + e.getMessage());
		}
	}
	
	public PublisherThread(final ZContext context, final int port) {
		this.context = context;
		this.port    = port;
	}
	
	@Override
	public final void run() {
		// Teraz PUB-SUB
		
		try (final ZContext context = ZContext.shadow(this.context)) {
			// Otwórz socket, żeby kontrolować PUB
			final var ctl = context.createSocket(SocketType.PAIR);
			ctl.bind("inproc://pubctl");
			
			// Otwórz PUB, żeby wysłać wiadomość
			final var socket = context.createSocket(SocketType.PUB);
			final String address = "tcp://*:" + this.port;
			socket.bind(address);
			
			while (!Thread.currentThread().isInterrupted()) {
				// Jak znajduje coś w kolejce, zwraca ten obiekt, jak nie, czeka
				final SyncMessage message = (SyncMessage) queue.take();
				
				if (message.category.equals("TERM")) {
					// Send TERM to PUBCTL
					ctl.send("TERM".getBytes(), 0);
					break;
				}
				else {
					// 2: more parts follow
					socket.send(message.category.getBytes(ZMQ.CHARSET), 2);
					socket.send(message.message.getBytes(ZMQ.CHARSET), 0);
				}
			}
		}
		catch (Exception e) {
			Log.e("XFA:SyncPublisher", "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
		}
	}
}
