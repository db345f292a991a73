/*
 * Posts a schedule-next event carrying the stored id on the default EventBus each time it runs.
 */
package app.scheduling;

import de.greenrobot.event.EventBus;
import events.SyncPubScheduleNextEvent;

public final class PostEventRunnable implements Runnable {
   public final int eventId;

   public PostEventRunnable(int eventId) {
      this.eventId = eventId;
   }

   @Override
   public final void run() {
      EventBus.getDefault().post(new SyncPubScheduleNextEvent(this.eventId));
   }
}
