package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;

import zmq.ZmqContext;

import syncevents.EventThread;

import syncnet.CommandThread;
import syncnet.StatusThread;
import syncnet.SubscriberBinder;
import syncnet.SubscriberTask;

public class SyncSubscriberService extends Service {
    public ZmqContext context = null;
    public final SubscriberBinder binder = new SubscriberBinder(this);
    public SubscriberTask workerTask;
    public SubscriberTask stopTask;
    public Thread workerThread;
    public StatusThread statusThread;
    public CommandThread commandThread;
    public EventThread eventThread;
    public String address;
    public int port;

    public SyncSubscriberService() {
        super();
        workerTask = new SubscriberTask(this, 0);
        stopTask = new SubscriberTask(this, 1);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        final BaseBundle b = intent.getExtras();
        if (b == null) {
            return null;
        } else {
            address = b.getString("SYNC_ADDRESS");
            port = b.getInt("SYNC_PORT");
            context = new ZmqContext();
            eventThread = new EventThread(context);
            eventThread.start();
            commandThread = new CommandThread(context, address + ":" + port);
            commandThread.start();
            statusThread = new StatusThread(context, address + ":" + (port + 1));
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
