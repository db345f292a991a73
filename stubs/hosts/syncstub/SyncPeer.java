// Stand-in for the other player of a sync group (ZeroMQ), either side:
//   leader:   XPUB on 127.0.0.1:PORT sending [category, message] frames ("M" + JSON), and a clock
//             socket on PORT+1 (ROUTER, so that a request can go unanswered) answering each request
//             with its clock (milliseconds since it started, plus a lead given by the caller); it
//             records the follower's subscriptions, the requests and the answers.
//   follower: SUB to HOST:PORT subscribed to "H" and "M", recording each [category, message];
//             REQ to HOST:PORT+1 sending "PING" and returning the reply.
// Nothing is canned: the clock is read when a request comes, messages come from the caller.
//   java syncstub.SyncPeer lead PORT [CLOCK_LEAD_MS]   stdin lines are published as "M" messages
//   java syncstub.SyncPeer follow HOST PORT            prints each frame and a ping every 5 s
package syncstub;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SyncPeer implements AutoCloseable {
    private final ZContext context = new ZContext();
    private final long started = System.nanoTime();
    private final Thread thread;
    private volatile boolean running = true;
    private ZMQ.Socket pub;
    private ZMQ.Socket req;
    /** Leader: subscriptions ("+H", "-M"); follower: frames "category|message". */
    private final LinkedBlockingQueue<String[]> outgoing = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Leader: every request, and the clock it answered (null when dropped). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Long> answers = new CopyOnWriteArrayList<>();
    /** Leader: how many of the next requests get no answer. */
    public volatile int dropRequests;
    public volatile long clockLead;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java syncstub.SyncPeer lead PORT [CLOCK_LEAD_MS] | follow HOST PORT");
            System.exit(2);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        if (args[0].equals("lead")) {
            SyncPeer peer = lead(Integer.parseInt(args[1]));
            peer.clockLead = args.length > 2 ? Long.parseLong(args[2]) : 0;
            System.out.println("leader on tcp://127.0.0.1:" + args[1] + ", clock on +1; type JSON lines to publish");
            for (String line; (line = in.readLine()) != null; ) {
                peer.publish("M", line);
            }
        } else {
            SyncPeer peer = follow(args[1], Integer.parseInt(args[2]));
            while (true) {
                String frame = peer.received.poll(5, TimeUnit.SECONDS);
                System.out.println(frame != null ? frame : "ping -> " + peer.ping(2000));
            }
        }
    }

    /** A leader: XPUB on 127.0.0.1:port, clock socket on port + 1. */
    public static SyncPeer lead(int port) {
        return new SyncPeer(port, null);
    }

    /** A follower of the leader at host (an address the program binds). */
    public static SyncPeer follow(String host, int port) {
        return new SyncPeer(port, host);
    }

    private SyncPeer(int port, String host) {
        if (host == null) {
            this.pub = context.createSocket(SocketType.XPUB);
            this.pub.bind("tcp://127.0.0.1:" + port);
            ZMQ.Socket rep = context.createSocket(SocketType.ROUTER);
            rep.bind("tcp://127.0.0.1:" + (port + 1));
            this.thread = new Thread(() -> serve(rep), "sync-leader-stand-in");
        } else {
            this.req = context.createSocket(SocketType.REQ);
            this.req.setReqCorrelate(true);
            this.req.setReqRelaxed(true);
            this.req.connect("tcp://" + host + ":" + (port + 1));
            ZMQ.Socket sub = context.createSocket(SocketType.SUB);
            sub.connect("tcp://" + host + ":" + port);
            sub.subscribe("H".getBytes(ZMQ.CHARSET));
            sub.subscribe("M".getBytes(ZMQ.CHARSET));
            this.thread = new Thread(() -> listen(sub), "sync-follower-stand-in");
        }
        this.thread.start();
    }

    private void serve(ZMQ.Socket rep) {
        ZMQ.Poller poller = context.createPoller(2);
        poller.register(rep, ZMQ.Poller.POLLIN);
        poller.register(pub, ZMQ.Poller.POLLIN);
        while (running) {
            // Sockets stay on this thread: messages to publish wait in a queue.
            for (String[] m; (m = outgoing.poll()) != null; ) {
                pub.sendMore(m[0]);
                pub.send(m[1]);
            }
            if (poller.poll(10) <= 0) {
                continue;
            }
            if (poller.pollin(1)) {
                byte[] sub = pub.recv(ZMQ.DONTWAIT);
                if (sub != null && sub.length > 0) {
                    received.add((sub[0] == 1 ? "+" : "-") + new String(sub, 1, sub.length - 1, ZMQ.CHARSET));
                }
            }
            if (poller.pollin(0)) {
                // [peer, (request id,) empty, body]: the reply repeats the envelope, then the clock.
                ZMsg request = ZMsg.recvMsg(rep);
                requests.add(request.getLast().toString());
                if (dropRequests > 0) {
                    dropRequests--;
                    answers.add(null);
                    continue;
                }
                long clock = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) + clockLead;
                answers.add(clock);
                request.removeLast();
                request.addString(Long.toString(clock));
                request.send(rep);
            }
        }
    }

    private void listen(ZMQ.Socket sub) {
        sub.setReceiveTimeOut(100);
        while (running) {
            String category = sub.recvStr();
            if (category != null) {
                received.add(category + "|" + sub.recvStr());
            }
        }
    }

    /** Leader: sends one two-frame message. */
    public void publish(String category, String message) {
        outgoing.add(new String[] {category, message});
    }

    /** Leader: waits for a subscription of the follower, e.g. "+M". */
    public boolean awaitSubscription(String subscription, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (String s; (s = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (s.equals(subscription)) {
                return true;
            }
        }
        return false;
    }

    /** Follower: one clock request; the reply, or null after the timeout. */
    public String ping(int timeoutMillis) {
        req.setReceiveTimeOut(timeoutMillis);
        req.send("PING");
        return req.recvStr();
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.join();
        context.close();
    }
}
