/*
 * A Runnable that, when run, posts a MessageEvent carrying its message to the default EventBus.
 * This lets the text be handed to a thread or handler and delivered later. The priority is stored,
 * but every value, including ones outside 0 to 2, posts the same event.
 */
package app.device;

import de.greenrobot.event.EventBus;
import events.MessageEvent;

public final class DelayedAction implements Runnable {
    public final int priority;

    public final String message;

    public DelayedAction(String message, int priority) {
        this.priority = priority;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.priority) {
            case 0:
                EventBus.getDefault().post(new MessageEvent(this.message));
                return;
            case 1:
                EventBus.getDefault().post(new MessageEvent(this.message));
                return;
            case 2:
                EventBus.getDefault().post(new MessageEvent(this.message));
                return;
            default:
                EventBus.getDefault().post(new MessageEvent(this.message));
                return;
        }
    }
}
