package app.scheduling;

import de.greenrobot.event.EventBus;
import events.SourceEvent;
import sources.EventSource;

/**
 * Posts a SourceEvent for the owning source. Every kind posts the same event, so kind has no
 * effect on what is sent.
 */
public final class EventTask implements Runnable {
    public final int kind;
    public final EventSource owner;

    public EventTask(EventSource source, int kind) {
        this.kind = kind;
        this.owner = source;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                EventSource source = this.owner;
                EventBus.getDefault().post(new SourceEvent(source));
                return;
            case 1:
                EventBus.getDefault().post(new SourceEvent(this.owner));
                return;
            default:
                EventSource source2 = this.owner;
                EventBus.getDefault().post(new SourceEvent(source2));
                return;
        }
    }
}
