package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import androidx.activity.h_2;

import zmq.ZmqContext;

import uk.org.galrivio.log.Log2;

import syncnet.ControlThread;
import syncnet.PublishThread;
import syncnet.PublisherBinder;

public class SyncPublisherService extends Service {
    public ZmqContext context = null;
    public final PublisherBinder binder = new PublisherBinder(this);
    public PublishThread publishThread;
    public ControlThread controlThread;
    public final h_2 stopTask = new h_2(this, 14);

    public SyncPublisherService() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        final BaseBundle b = intent.getExtras();
        if (b == null)
            return null;

        final int port = b.getInt("SYNC_PUB_PORT");
        Log.v("XFA:SyncPublishService", "onBind: binding a PUB socket to " + port);
        context = new ZmqContext();

        publishThread = new PublishThread(context, port);
        publishThread.start();

        controlThread = new ControlThread();
        controlThread.context = context;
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
}
