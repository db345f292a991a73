/*
 * A bound service that, on bind, creates one ZeroMQ context and starts a publisher thread on the
 * requested port and a responder thread on the next port, both sharing that context. Unbinding
 * hands stopThreads to AsyncTask's executor, which wakes the publisher queue, closes the context
 * and then joins both threads.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import org.zeromq.ZContext;

import uk.org.galrivio.log.Log2;

import app.sync.PublisherThread;
import app.sync.SyncPublisherStub;
import app.sync.SyncResponderThread;

public class SyncPublisherService extends Service {
    public ZContext context = null;
    public final SyncPublisherStub binder = new SyncPublisherStub(this);
    public PublisherThread publishThread;
    public SyncResponderThread controlThread;
    /**
     * onUnbind runs this off the main thread, because stopThreads sleeps and joins threads.
     */
    public final Runnable stopTask = this::stopThreads;

    public SyncPublisherService() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        final BaseBundle b = intent.getExtras();
        // Without extras no port is known, so the bind returns null and no context or threads are
        // created.
        if (b == null)
            return null;

        // Bundle.getInt yields 0 when the key is absent.
        final int port = b.getInt("SYNC_PUB_PORT");
        Log.v("XFA:SyncPublishService", "onBind: binding a PUB socket to " + port);
        context = new ZContext();

        publishThread = new PublisherThread(context, port);
        publishThread.start();

        controlThread = new SyncResponderThread();
        controlThread.context = context;
        // The responder listens on the publisher port plus one; for example, 5555 gives 5556.
        controlThread.port = port + 1;
        controlThread.start();

        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Log2.tag("XFA:SyncPublishService").verbose("onUnbind");
        AsyncTask.execute(this.stopTask);
        return super.onUnbind(intent);
    }

    /**
     * Sends TERM over the control socket, then closes the context and ends both threads.
     */
    public final void stopThreads() {
        try {
            if (publishThread != null)
                publishThread.interruptQueue();
            // Gives the publisher a short pause after being woken, before the context it uses is
            // closed.
            Thread.sleep(100);
            if (context != null) {
                context.close();
                context = null;
            }
            // Each thread that is still alive is interrupted and joined, so stopThreads returns
            // only after both have ended. The fields are then set to null, so a later call skips
            // them. Any exception is only logged.
            for (final Thread t : new Thread[] { publishThread, controlThread }) {
                if (t != null && t.isAlive()) {
                    t.interrupt();
                    t.join();
                }
            }
            publishThread = null;
            controlThread = null;
        } catch (final Exception e) {
            Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
