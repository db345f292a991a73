package app.scheduling;

import app.events.SyncPubScheduleNextEvent;

/**
 * Posts a SyncPubScheduleNextEvent carrying eventId each time it runs.
 */
public final class PostEventRunnable implements Runnable {
   public final int eventId;

   public PostEventRunnable(int eventId) {
      this.eventId = eventId;
   }

   @Override
   public final void run() {
      g4.d.b().e(new SyncPubScheduleNextEvent(this.eventId));
   }
}
