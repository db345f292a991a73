package core;

import bytes.util.Errno;

import event.Event;

import session.ConnectionOptions;

import zmq.Ctx;

/**
 * Base of a socket: its options and error state, and the hooks each socket kind overrides.
 */
public abstract class ManagedState {
    public final Ctx context;
    public final int threadId;
    public final int socketId;
    public final boolean threadSafe;
    /**
     * Each socket gets its own options and its own error state.
     */
    public final ConnectionOptions settings = new ConnectionOptions();
    public final Errno tracker = new Errno();

    public ManagedState(Ctx context, int threadId, int socketId, boolean threadSafe) {
        this.context = context;
        this.threadId = threadId;
        this.socketId = socketId;
        this.threadSafe = threadSafe;
    }

    public abstract void onRegistered(Event event, boolean dropped, boolean isRegistering);

    public abstract void onRemoved(Event event);

    /**
     * Sends a frame; kinds that cannot send refuse with ENOTSUP (45).
     */
    public boolean offer(GeoManager message) {
        // The frame is not taken, and the caller keeps ownership.
        Errno.set(45);
        return false;
    }

    /**
     * Receives a frame; kinds that cannot receive refuse with ENOTSUP (45).
     */
    public GeoManager poll() {
        Errno.set(45);
        return null;
    }

    /**
     * Both default to false unless a socket kind overrides them.
     */
    public boolean isDrained() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Kinds that receive these calls must override them, because the base throws
     * UnsupportedOperationException.
     */
    public void onReleased(Event event) {
        throw new UnsupportedOperationException();
    }

    public void onAdded(Event event) {
        throw new UnsupportedOperationException();
    }
}
