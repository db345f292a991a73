package app.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import b6.b_2;
import b6.h_2;
import uk.org.galrivio.sync.SyncMessage;

public final class PublisherThread extends Thread
{
	public final b_2 context;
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
	
	public PublisherThread(final b_2 context, final int port) {
		this.context = context;
		this.port    = port;
	}
	
	@Override
	public final void run() {
		// Teraz PUB-SUB
		
		try (final b_2 context = b_2.m(this.context)) {
			// Otwórz socket, żeby kontrolować PUB
			final var ctl = context.b(0);
			ctl.d.o0("inproc://pubctl");
			ctl.m();
			
			// Otwórz PUB, żeby wysłać wiadomość
			final var socket = context.b(1);
			final String address = "tcp://*:" + this.port;
			socket.d.o0(address);
			socket.m();
			
			while (!Thread.currentThread().isInterrupted()) {
				// Jak znajduje coś w kolejce, zwraca ten obiekt, jak nie, czeka
				final SyncMessage message = (SyncMessage) queue.take();
				
				if (message.category.equals("TERM")) {
					// Send TERM to PUBCTL
					ctl.u("TERM".getBytes(), 0);
					break;
				}
				else {
					// 2: more parts follow
					socket.u(message.category.getBytes(h_2.a), 2);
					socket.u(message.message.getBytes(h_2.a), 0);
				}
			}
		}
		catch (Exception e) {
			Log.e("XFA:SyncPublisher", "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
		}
	}
}
