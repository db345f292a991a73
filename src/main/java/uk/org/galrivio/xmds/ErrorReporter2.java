/*
 * Three bounded thread pools, reached through the static INSTANCE singleton, run background work:
 * one for XMDS tasks, one for database and log writes, and one for file downloads. Each static
 * helper picks a pool by the kind of task, attaches the singleton to the task and queues it. The
 * executor and downloadExecutor fields are aliases for the XMDS and file pools. When
 * Xibo.isEnabled() is false, XMDS work is either silently dropped or refused with a
 * DownloadException, depending on the helper. When a pool has four busy threads and 1000 queued
 * tasks, PoolRejectionHandler logs the overflow and the task is not run.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.stat.LogWriter;
import command.ShellProcess;
import download.DownloadTask;
import download.DownloadException;
import uk.org.galrivio.player.Xibo;

public final class ErrorReporter2  {

    public final ThreadPoolExecutor xmdsExecutor;
    public final ThreadPoolExecutor dbExecutor;
    public final ThreadPoolExecutor fileExecutor;
    public final ThreadPoolExecutor executor;
    public final ThreadPoolExecutor downloadExecutor;

    /**
     * Counts only the XMDS pool, adding running and waiting tasks; for example, 2 active and 5
     * queued gives 7.
     */
    public static int pendingTaskCount() {
        ErrorReporter2 self = ErrorReporter2.INSTANCE;
        return self.xmdsExecutor.getActiveCount() + self.xmdsExecutor.getQueue().size();
    }

    public static void log(Context context, String threadName, String category, String method, String message) {
        ErrorReporter2.dispatchLog(new LogWriter(context, threadName, category, method, message), true);
    }

    public static void executeDbTask(ShellProcess backgroundTask) {

        Objects.requireNonNull(backgroundTask);

        ErrorReporter2.INSTANCE.dbExecutor.execute(backgroundTask);
    }

    /**
     * Same as executeDbTask: generic commands also run on the database pool.
     */
    public static void execute(ShellProcess task) {
        ErrorReporter2.executeDbTask(task);
    }

    public static void submitCommand(ShellProcess task) {
        ErrorReporter2.executeDbTask(task);
    }

    public static void report(LogWriter logWriter, boolean useExecutor) {
        ErrorReporter2.dispatchLog(logWriter, useExecutor);
    }

    public static void log(LogWriter logWriter) {
        ErrorReporter2.dispatchLog(logWriter, true);
    }

    /**
     * Null or empty messages are dropped before anything is logged. Events are echoed to logcat as
     * warnings, and errors only when useExecutor is true. Every non-empty writer is then queued on
     * the database pool, whatever the flag.
     */
    public static void dispatchLog(LogWriter logWriter, boolean useExecutor) {
        if (Strings.isNullOrEmpty(logWriter.message)) {
            return;
        }

        if (logWriter.category.equals("event")) {
            Log.w(logWriter.method, logWriter.message);
        } else if (useExecutor && logWriter.category.equals("error")) {
            Log.e(logWriter.method, logWriter.message);
        }

        logWriter.lock = ErrorReporter2.INSTANCE;

        ErrorReporter2.INSTANCE.dbExecutor.execute(logWriter);
    }

    public static void submitXmdsTask(XmdsTask task) {
        if (!Xibo.isEnabled()) {
            return;
        }

        task.lock = INSTANCE;

        ErrorReporter2.INSTANCE.xmdsExecutor.execute(task);
    }

    public static void submitXmdsAsync(XmdsTask task) {
        if (!Xibo.isEnabled()) {
            return;
        }

        task.lock = INSTANCE;

        ErrorReporter2.INSTANCE.xmdsExecutor.execute(task);
    }

    /**
     * Tasks that need XMDS go to the XMDS pool and are refused while it is disabled. All other
     * tasks go to the file pool and are accepted even then.
     */
    public static void submitXmdsRequest(DownloadTask task) throws DownloadException {
        if (task.requiresXmds() && !Xibo.isEnabled()) {
            throw new DownloadException("XMDS unavailable");
        }

        task.errorReporter = INSTANCE;

        if (task.requiresXmds()) {
            ErrorReporter2.INSTANCE.xmdsExecutor.execute(task);
        } else {
            ErrorReporter2.INSTANCE.fileExecutor.execute(task);
        }
    }

    /**
     * Unlike submitXmdsTask, a disabled XMDS raises an exception instead of dropping the task, and
     * the task runs on the file pool.
     */
    public static void submitFileTask(XmdsTask task) throws DownloadException {
        if (!Xibo.isEnabled()) {
            throw new DownloadException("XMDS unavailable");
        }

        task.lock = INSTANCE;

        ErrorReporter2.INSTANCE.fileExecutor.execute(task);
    }

    /**
     * Static fields initialise in textual order, so INSTANCE is built during class initialisation,
     * before any static helper runs; instance is the same object under a second name.
     */
    public static final ErrorReporter2 INSTANCE = new ErrorReporter2();
    public static final ErrorReporter2 instance = INSTANCE;

    public ErrorReporter2() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(1000);
        LinkedBlockingQueue<Runnable> dbQueue = new LinkedBlockingQueue<>(1000);
        LinkedBlockingQueue<Runnable> fileQueue = new LinkedBlockingQueue<>(1000);

        // With a bounded queue, threads beyond the two core threads start only once the 1000-slot
        // queue is full. Idle extra threads end after the keep-alive, which is one minute here and
        // two minutes for the database pool.
        this.xmdsExecutor = new ThreadPoolExecutor(2, 4, 1L, TimeUnit.MINUTES, queue, new ThreadFactoryBuilder().setNameFormat("xmds-mgr-%d").build(), new PoolRejectionHandler("xmds"));
        this.dbExecutor = new ThreadPoolExecutor(2, 4, 2L, TimeUnit.MINUTES, dbQueue, new ThreadFactoryBuilder().setNameFormat("db-mgr-%d").build(), new PoolRejectionHandler("local"));
        this.fileExecutor = new ThreadPoolExecutor(2, 4, 1L, TimeUnit.MINUTES, fileQueue, new ThreadFactoryBuilder().setNameFormat("file-mgr-%d").build(), new PoolRejectionHandler("file"));
        this.executor = this.xmdsExecutor;
        this.downloadExecutor = this.fileExecutor;
    }
}
