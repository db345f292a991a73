/*
 * Runs one of two jobs for SyncSubscriberService, chosen by mode. Mode 0 is a heartbeat that
 * queues PING on the status thread at random intervals. It sends the subscriber a "T" message when
 * the last ping is over 30 seconds old. Any other mode shuts the service down: it asks the event
 * and status threads to stop, waits 100 ms and closes the ZMQ context. It then interrupts and
 * joins each thread still alive and clears its field. Both jobs use service fields shared with
 * other threads.
 */
package app.sync;

import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.ThreadLocalRandom;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncSubscriberService;

/**
 * Task subscribera
 */
public final class SyncSubscriberTask implements Runnable
{
	/**
	 * Tryb taska
	 */
	public final int mode;
	
	/**
	 * Reference to SyncSubscriberService
	 */
	public final SyncSubscriberService service;
	
	/**
	 * Heartbeat - task pingujący kanał
	 */
	private static final int HEARTBEAT = 0;
	
	/**
	 * Mode 0 selects the heartbeat; every other value selects shutdown.
	 */
	public SyncSubscriberTask(final SyncSubscriberService service, final int mode)  {
		this.mode    = mode;
		this.service = service;
	}
	
	private final void run_heartbeat() {
		switch (this.mode) {
			case HEARTBEAT:
				try {
					// Each round acts only when the service has a non-empty address, then sleeps;
					// an interrupt during the sleep ends the loop through InterruptedException.
					while (!Thread.currentThread().isInterrupted()) {
						// Wysyłamy PING
						if (!Strings.isNullOrEmpty(this.service.address)) {
							this.service.statusThread.queue.put("PING");
							
							final SyncPinger s = this.service.statusThread;
							if (s != null) {
								final DateTime l;
                                synchronized (s) {
                                    l = s.lastPing;
                                }
                                // Last ping plus 30 seconds
                                final BaseDateTime deadline = l.plusSeconds(30);
                                DateTime w = new DateTime();
                                // The test is strictly later than lastPing plus 30 s: with
                                // lastPing at 10:00:00, a check at 10:00:30 gives false and one at
                                // 10:00:31 gives true.
                                final boolean marker = deadline.getMillis() < w.getMillis();
                                
                                if (marker) {
                                	final ISyncSubscriberActivity s2 = this.service.statusThread.subscriber;
                                	if (s2 != null) {
	                                    SyncMessage message = new SyncMessage("T", "");
	                                	s2.onSyncMessage(message);
                                	}
                                }
								
							}
						}
						
						// nextLong's upper bound is exclusive, so each pause is 1000 to 14999 ms.
						Thread.sleep(
							ThreadLocalRandom.current().nextLong(1000, 15000)
						);
					}
				} catch (final InterruptedException e) {
					// Heartbeat cancelled
				} catch (final Exception e) {
					// Any other exception ends the heartbeat after logging; the loop is not
					// restarted.
					Log.e("XFA:SyncSubService", "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
				}
			break;
		}
	}
	
	private final void run_run() {
		final SyncSubscriberService service = this.service;
		
		try {
			// Give them 100 ms to complete, then close the context and interrupt them
			service.eventThread.requestStop();
			service.statusThread.requestStop();
			
			Thread.sleep(100);
			
			if (service.context != null) {
				// Destroy so that all threads associated with it get killed
				service.context.close();
				// Cleared so a repeated shutdown skips the close.
				service.context = null;
			}
			
			// Kill any left over threads
			if (service.workerThread != null && service.workerThread.isAlive()) {
				try {
					// join waits for the thread to end; if this thread is interrupted while
					// waiting, the field stays set and teardown moves on to the next thread.
					service.workerThread.interrupt();
					service.workerThread.join();
					service.workerThread = null;
				}
				catch (final InterruptedException e) { }
			}
			
			if (service.statusThread != null && service.statusThread.isAlive()) {
				try {
					service.statusThread.interrupt();
					service.statusThread.join();
					service.statusThread = null;
				}
				catch (final InterruptedException e) { }
			}
			
			if (service.commandThread != null && service.commandThread.isAlive()) {
				try {
					service.commandThread.interrupt();
					service.commandThread.join();
					service.commandThread = null;
				}
				catch (final InterruptedException e) { }
			}
			
			if (service.eventThread != null && service.eventThread.isAlive()) {
				try {
					service.eventThread.interrupt();
					service.eventThread.join();
					service.eventThread = null;
				}
				catch (final InterruptedException e) { }
			}
		}
		catch (final Exception e) {
			// An exception here skips the remaining steps and is only logged.
			Log.e("XFA:SyncSubService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
		}
	}
	
	@Override
	public final void run() {
		switch (this.mode) {
			case HEARTBEAT:
				this.run_heartbeat();
			break;
			
			// Any other mode stops the service threads
			default:
				this.run_run();
			break;
		}
	}
}
