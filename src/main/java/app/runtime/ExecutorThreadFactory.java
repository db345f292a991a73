/*
 * Gives each new thread a numbered name, arch_disk_io_0, arch_disk_io_1 and so on, taken from an
 * atomic counter so threads created at the same time never share a number.
 */
package app.runtime;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of ExecutorHolder's pool in creation order.
 */
public final class ExecutorThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("arch_disk_io_" + this.count.getAndIncrement());
        return thread;
    }
}
