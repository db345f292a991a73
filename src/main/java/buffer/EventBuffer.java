package buffer;

import bytes.util.Errno;

import core.GeoManager;

import event.Event;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Takes frames for the attached events while at least one of them is active.
 */
public final class EventBuffer {
    public final ArrayList<Event> items = new ArrayList<>();
    public final ArrayDeque<GeoManager> queue = new ArrayDeque<>();

    public void add(Event event) {
        items.add(event);
        // Adding marks the event active. remove does not clear the flag.
        event.active = true;
    }

    /**
     * Removes only the first occurrence.
     */
    public void remove(Event event) {
        items.remove(event);
    }

    public boolean isReady() {
        for (Event event : items) {
            if (event.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues the frame, or fails with EAGAIN when no event is active. pipe is not used.
     */
    public boolean offer(GeoManager message, Errno errno, Object pipe) {
        if (!isReady()) {
            // 35 is EAGAIN here. The frame is dropped, not queued, when no attached event is
            // active.
            Errno.set(35);
            return false;
        }
        queue.add(message);
        return true;
    }
}
