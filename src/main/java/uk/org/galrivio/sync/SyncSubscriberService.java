/*
 * A bound service that reads an address and port from the bind extras and creates a ZeroMQ context
 * shared by four threads: an event thread, a command thread connected to address:port, a pinger
 * connected to address:(port + 1), and a plain thread running workerTask. Unbinding runs stopTask
 * on AsyncTask's executor. Both tasks are SyncSubscriberTask instances, told apart by the int they
 * are built with.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;

import org.zeromq.ZContext;

import syncevents.EventThread;

import app.sync.SyncPinger;
import app.sync.SyncSubscriberStub;
import app.sync.SyncSubscriberTask;
import app.sync.SyncSubscriberThread;

public class SyncSubscriberService extends Service {
    public ZContext context = null;
    public final SyncSubscriberStub binder = new SyncSubscriberStub(this);
    public SyncSubscriberTask workerTask;
    public SyncSubscriberTask stopTask;
    public Thread workerThread;
    public SyncPinger statusThread;
    public SyncSubscriberThread commandThread;
    public EventThread eventThread;
    public String address;
    public int port;

    public SyncSubscriberService() {
        super();
        // The tasks are built once per service instance, so every bind wraps the same workerTask
        // in a new Thread.
        workerTask = new SyncSubscriberTask(this, 0);
        stopTask = new SyncSubscriberTask(this, 1);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        final BaseBundle b = intent.getExtras();
        // Missing extras return null before the context or any thread is created.
        if (b == null) {
            return null;
        } else {
            address = b.getString("SYNC_ADDRESS");
            port = b.getInt("SYNC_PORT");
            context = new ZContext();
            eventThread = new EventThread(context);
            eventThread.start();
            // The endpoints join address and port as given; for example, host with port 5555 gives
            // host:5555 for commands and host:5556 for the pinger.
            commandThread = new SyncSubscriberThread(context, address + ":" + port);
            commandThread.start();
            statusThread = new SyncPinger(context, address + ":" + (port + 1));
            statusThread.start();
            workerThread = new Thread(workerTask);
            workerThread.start();
            return binder;
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        AsyncTask.execute(stopTask);
        return super.onUnbind(intent);
    }
}
