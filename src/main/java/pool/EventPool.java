package pool;

import bytes.util.Errno;

import core.GeoManager;

import event.Event;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Frames received from the attached events, taken in arrival order.
 */
public final class EventPool {
    public final int kind;
    public final ArrayList<Event> items = new ArrayList<>();
    public final ArrayDeque<GeoManager> queue = new ArrayDeque<>();

    public EventPool(int kind) {
        this.kind = kind;
    }

    public void offer(Event event) {
        items.add(event);
        // Marks the event active after storing it; add alone only marks it.
        add(event);
    }

    public void add(Event event) {
        event.active = true;
    }

    public void release(Event event) {
        // Leaves event.active set; only items loses the event.
        items.remove(event);
    }

    public boolean isReady() {
        return !queue.isEmpty();
    }

    /**
     * The next frame, or null with EAGAIN when none is waiting. pipe is not used.
     */
    public GeoManager next(Errno errno, Object pipe) {
        // poll returns null instead of throwing when the queue is empty.
        GeoManager message = queue.poll();
        if (message == null) {
            Errno.set(35);
        }
        return message;
    }
}
