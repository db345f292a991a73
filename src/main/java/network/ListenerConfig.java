package network;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Socket state read by a poll: a lock, a closed flag, and the command processing and readiness of the socket kind.
 */
public abstract class ListenerConfig {
    /**
     * Atomic so that any thread can read or set it without holding the lock.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Private, so other code locks only through lock and unlock, and each lock needs a matching
     * unlock.
     */
    private final ReentrantLock mutex = new ReentrantLock();

    public void lock() {
        mutex.lock();
    }

    public void unlock() {
        mutex.unlock();
    }

    /**
     * Processes pending commands, waiting up to timeout ms; false, with Errno set, on failure.
     */
    public abstract boolean poll(int timeout);

    public abstract boolean isWritable();

    public abstract boolean isReadable();
}
