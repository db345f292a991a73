/*
 * Posts an ExecuteActionEvent for its EventSource on the default EventBus when run; every kind
 * value, including ones outside 0 and 1, does the same.
 */
package app.scheduling;

import de.greenrobot.event.EventBus;
import events.ExecuteActionEvent;
import app.dataconnector.EventSource;

public final class EventTask implements Runnable {
    public final int kind;
    public final EventSource owner;

    public EventTask(EventSource source, int kind) {
        this.kind = kind;
        this.owner = source;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The three branches are identical, so kind never changes what is posted.
        switch (this.kind) {
            case 0:
                EventSource source = this.owner;
                EventBus.getDefault().post(new ExecuteActionEvent(source));
                return;
            case 1:
                EventBus.getDefault().post(new ExecuteActionEvent(this.owner));
                return;
            default:
                EventSource source2 = this.owner;
                EventBus.getDefault().post(new ExecuteActionEvent(source2));
                return;
        }
    }
}
