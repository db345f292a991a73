/*
 * Keeps one background thread with a ZeroMQ subscriber connected, and passes each received message
 * to whichever callback was registered last. onBind starts the thread once, taking the address and
 * channel from the first bind's intent. subscribe then repeats receive until onDestroy clears
 * running. Each receive call owns one socket for one connection and gives it up after 15 silent
 * minutes or a ZeroMQ error. callback and running are volatile because binder calls and onDestroy
 * write them while the subscriber thread reads them. Messages that arrive with no callback
 * registered are dropped.
 */
package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import uk.org.galrivio.log.Log2;
import xmr.IXmrSubscriberActivity;
import xmr.XmrSubscriberStub;

/**
 * Subscribes to the CMS push channel (ZeroMQ SUB on XMR_ADDRESS) and hands every message, framed
 * [topic, key, payload], to the registered callback. Topic "H" is the CMS heartbeat; the display's
 * own messages come on XMR_CHANNEL. With no message for 15 minutes the socket is reconnected.
 */
public final class XmrSubscriberService extends Service {
    private static final long RECONNECT_MILLIS = 15 * 60 * 1000L;

    private volatile IXmrSubscriberActivity callback;
    private volatile boolean running;
    private Thread thread;

    private final XmrSubscriberStub binder = new XmrSubscriberStub() {
        {
            // attachInterface lets queryLocalInterface return this object to callers in the same
            // process under this descriptor.
            attachInterface(this, "uk.org.galrivio.xmr.IXmrSubscriberService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerCallback(IInterface activity) {
            callback = (IXmrSubscriberActivity) activity;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        final String address = intent.getStringExtra("XMR_ADDRESS");
        final String channel = intent.getStringExtra("XMR_CHANNEL");
        // Later binds reuse the running thread and ignore their own extras.
        if (this.thread == null) {
            this.running = true;
            this.thread = new Thread(() -> subscribe(address, channel), "XmrSubscriber");
            this.thread.start();
        }
        return this.binder;
    }

    @Override
    public void onDestroy() {
        this.running = false;
        super.onDestroy();
    }

    private void subscribe(String address, String channel) {
        try (ZContext context = new ZContext()) {
            while (this.running) {
                // Each pass is one connection; when it ends, a new socket is made as long as
                // running is still set.
                receive(context, address, channel);
            }
        }
    }

    private void receive(ZContext context, String address, String channel) {
        ZMQ.Socket socket = context.createSocket(SocketType.SUB);
        try {
            // The one-minute timeout makes recvStr return null, so running and the silence limit
            // are checked at least once a minute.
            socket.setReceiveTimeOut(60000);
            socket.connect(address);
            // ZeroMQ subscriptions match by prefix, so any topic beginning with "H" or with the
            // channel string is received.
            socket.subscribe("H".getBytes(StandardCharsets.UTF_8));
            socket.subscribe(channel.getBytes(StandardCharsets.UTF_8));
            Log2.tag("XmrSubscriber").debug("subscribe: connected to %s", address);

            long lastMessage = System.currentTimeMillis();
            // Example: timeouts return no topic and leave lastMessage unchanged. After 15 minutes
            // of nothing but timeouts the loop ends, and subscribe reconnects.
            while (this.running && System.currentTimeMillis() - lastMessage < RECONNECT_MILLIS) {
                String topic = socket.recvStr();
                if (topic == null) {
                    continue;
                }
                String key = socket.hasReceiveMore() ? socket.recvStr() : "";
                String payload = socket.hasReceiveMore() ? socket.recvStr() : "";
                // Frames past the third are read and dropped, so the next recvStr starts at a new
                // message's topic.
                while (socket.hasReceiveMore()) {
                    socket.recvStr();
                }
                lastMessage = System.currentTimeMillis();
                deliver(new XmrMessage(false, topic, key, payload));
            }
        } catch (ZMQException e) {
            deliver(new XmrMessage(true, "", "", "XMR subscriber error: " + e.getMessage()));
            try {
                // The pause keeps a failing address from being retried in a tight loop; an
                // interrupt only ends the pause early.
                Thread.sleep(30000);
            } catch (InterruptedException ignored) {
            }
        } finally {
            context.destroySocket(socket);
        }
    }

    private void deliver(XmrMessage message) {
        // Reading the field once means the null check and the call use the same callback, even if
        // registerCallback runs in between.
        IXmrSubscriberActivity activity = this.callback;
        if (activity == null) {
            return;
        }
        try {
            activity.readAndActionMessage(message);
        } catch (RemoteException e) {
            Log2.tag("XmrSubscriber").error("deliver: %s", e.getMessage());
        }
    }
}
