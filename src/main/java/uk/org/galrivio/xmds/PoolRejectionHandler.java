/*
 * Handles pool overflow only by logging a warning with the pool name, queue size, active thread
 * count and the rejected task's class; the task is neither run nor requeued.
 */
package uk.org.galrivio.xmds;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class PoolRejectionHandler implements RejectedExecutionHandler {
    public final String poolName;

    public PoolRejectionHandler(String poolName) {
        this.poolName = poolName;
    }

    @Override
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Log.w("XFA:XiboThreadManager", "Task rejected on pool=" + this.poolName + " queueSize=" + executor.getQueue().size() + " active=" + executor.getActiveCount() + " taskType=" + r.getClass().getSimpleName() );
    }
}
