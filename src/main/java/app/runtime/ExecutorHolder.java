/*
 * Holds a lock object and a pool of four threads from ExecutorThreadFactory, so at most four tasks
 * run at once and the rest queue.
 */
package app.runtime;

import platform.ExecutorBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder extends ExecutorBase {
    public final Object
        lock;

    public final ExecutorService
        executor;

    public ExecutorHolder() {
        lock = new Object();
        executor = Executors.newFixedThreadPool(4, new ExecutorThreadFactory());
    }
}
