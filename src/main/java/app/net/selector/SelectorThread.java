/*
 * Drives a selector on its own daemon thread. Each pass fires due timers, syncs pending handle
 * changes with the selector, selects with a timeout up to the next timer, and dispatches selected
 * keys to each handle's Endpoint. register only adds a handle to the set and updateInterest only
 * edits ops and sets dirty; the loop thread does the actual registration on a pass where dirty is
 * set. shutdown sets stopped, wakes the selector and waits on closedLatch, which the loop counts
 * down when it exits. A selector that throws ClosedSelectorException, or keeps returning early
 * with nothing selected, is replaced by a fresh one.
 */
package app.net.selector;

import bytes.util.Errno;

import zmq.Ctx;
import zmq.ZError;

import app.util.ContentSyncer;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a selector loop on a daemon thread, firing due timers and dispatching readiness events to the registered
 * {@link Endpoint}s.
 */
public final class SelectorThread implements Runnable {

    public final AtomicInteger wakeups = new AtomicInteger(0);
    public final Thread thread;
    /**
     * Timer store read by runTimers: source maps each TimerInfo to its due time, sortedEntries
     * yields timer and due-time entries, and extra maps a due time to its list of timers.
     */
    public final ContentSyncer timers = new ContentSyncer(7);
    public final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Counted down when run exits, or just before it throws on an IOException from select, so
     * shutdown's await returns in both cases.
     */
    public final CountDownLatch closedLatch = new CountDownLatch(1);
    public final Ctx owner;
    public final Thread.UncaughtExceptionHandler logger;
    /**
     * Handles synced with the selector when dirty is set; cancelled or closed ones are removed
     * during that sync.
     */
    public final HashSet<ChannelHandle> keys;
    /**
     * Set when handles need syncing or the selector was replaced; the loop clears it before the
     * sync pass.
     */
    public boolean dirty = false;
    public Selector selector;
    /**
     * When set during a timer pass, {@link #runTimers()} runs the timers again.
     */
    public boolean restart;

    /**
     * Creates the thread but does not start it; its uncaught-exception handler and the
     * notification handler come from the owning context.
     */
    public SelectorThread(final Ctx d, final String name) {
        owner = d;
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(owner.getUncaughtExceptionHandler());
        logger = owner.getNotificationExceptionHandler();
        keys = new HashSet<>();
        selector = owner.createSelector();
    }

    /**
     * Adds a handle for the channel and its callback; it is registered with the selector on a later pass of the loop.
     *
     * @return A channel handle
     */
    public ChannelHandle register(final SelectableChannel sc, final Endpoint e) {
        ChannelHandle sk = new ChannelHandle(sc, e);
        // An equal channel and callback pair already in the set stays there, while the new handle
        // is still returned to the caller.
        keys.add(sk);
        wakeups.addAndGet(1);

        return sk;
    }

    /**
     * Stops the loop, waits until it has finished and closes the selector.
     */
    public void shutdown() {
        Ctx d = owner;
        try {
            stopped.set(true);
            dirty = false;
            // Wakes a blocked select so the loop sees stopped on its next check.
            selector.wakeup();
            closedLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            // Closes the selector even when the wait was interrupted.
            d.closeSelector(selector);
        }
    }

    /**
     * Fires the timers that are due.
     *
     * @return the time in milliseconds until the next timer is due, or {@code 0} if none is pending.
     */
    public long runTimers() {
        final ContentSyncer c = timers;
        // Cleared on every pass; if it is set during the pass, the method runs again at the end.
        restart = false;

        // With no timers it returns 0, which select treats as no timeout.
        if (!((HashMap) c.source).isEmpty()) {
            final long m = System.currentTimeMillis();

            // The walk stops at the first entry not yet due and returns the wait, which also skips
            // the slot cleanup and the restart check below.
            for (Map.Entry me : (ArrayList<Map.Entry>) c.sortedEntries()) {
                TimerInfo t1 = (TimerInfo) me.getKey();
                HashMap m0 = (HashMap) c.source;
                // A cancelled timer is removed without notifying its sink.
                if (t1.cancelled) {
                    // cancelled timers are only dropped
                    if (c.removeFromIndex((Comparable) me.getValue(), t1)) {
                        // The source map entry is dropped only when the index removal succeeds.
                        m0.remove(t1);
                    }
                    continue;
                }

                Long next = (Long) me.getValue();
                // For example, due at 1500 with now at 1200 returns 300 ms as the select timeout.
                if (next > m) {
                    return next - m;
                }

                // A due timer is removed from the store before its sink is notified.
                if (c.removeFromIndex(next, t1)) {
                    m0.remove(t1);
                }
                t1.sink.setLevel(t1.timerId);
            }

            // drop the time slots that have no timers left
            for (Map.Entry me : (ArrayList<Map.Entry>) c.sortedEntries()) {
                Long slot = (Long) me.getValue();
                List pl = (List) ((HashMap) c.extra).get(slot);

                // A due time with no list or an empty list is removed from the keyed index.
                if (pl == null || pl.isEmpty()) {
                    c.removeKeyed(slot);
                }
            }

            if (restart) {
                // Recursing restarts the whole pass, including the fresh clock reading and the
                // cleanup.
                return runTimers();
            }
        }

        // Also returned when every timer fired; select(0) then blocks until an event or a wakeup.
        return 0L;
    }

    /**
     * Only edits the handle's ops and marks the set dirty; for example ops 1 with interest 4 set
     * gives 5, then clearing 1 gives 4.
     */
    public void updateInterest(ChannelHandle sk, int interest, boolean set) {
        if (set) {
            sk.ops |= interest;
        } else {
            sk.ops &= ~interest;
        }
        dirty = true;
    }

    /**
     * Selector loop. The selector is recreated after more than ten empty selects in a row that returned before half of
     * the timeout had passed.
     */
    @Override
    public void run() {
        long m; // time until the next timer
        int ret;
        final Ctx d = owner;

        // cntEmpty counts consecutive empty selects that returned early.
        for (int cntEmpty = 0; !stopped.get(); ) {
            m = runTimers();

            if (dirty) {
                dirty = false;

                // bring registrations and interest ops in line with the handles
                for (Iterator<ChannelHandle> r = keys.iterator(); r.hasNext();) {
                    final ChannelHandle sk = r.next();
                    final SelectionKey ik = sk.channel.keyFor(selector);

                    // A cancelled or closed handle loses its key and leaves the set.
                    if (sk.cancelled || !sk.channel.isOpen()) {
                        if (ik != null) {
                            ik.cancel();
                        }
                        r.remove();
                        continue;
                    }

                    if (ik == null) {
                        if (sk.channel.isOpen()) {
                            try {
                                // The handle is attached so dispatch can recover it from the
                                // selected key.
                                sk.channel.register(selector, sk.ops, sk);
                            } catch (CancelledKeyException | ClosedSelectorException | ClosedChannelException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (ik.isValid()) {
                        // An existing valid key just takes the handle's current ops.
                        ik.interestOps(sk.ops);
                    }
                }
            }

            long start = System.currentTimeMillis();
            try {
                ret = selector.select(m);
            } catch (ClosedSelectorException e) {
                Selector old = selector;
                // dirty is set so every handle re-registers, since keyFor finds no key on the new
                // selector.
                selector = d.createSelector();
                dirty = true;
                d.closeSelector(old);
                e.printStackTrace();
                Errno.set(4);

                continue;
            } catch (IOException e) {
                // Counted down before throwing so a shutdown waiting on the latch does not block
                // forever.
                closedLatch.countDown();
                throw new ZError.IOException(e);
            }

            if (ret == 0) {
                // With m 1000, an empty return after 600 ms resets the count, while one after 100
                // ms adds to it; with m 0 every empty return adds to it.
                if (m != 0L && System.currentTimeMillis() - start >= m / 2L) {
                    cntEmpty = 0;
                } else {
                    cntEmpty++;
                }
                // After eleven early empty selects in a row the selector is replaced and all
                // handles re-register.
                if (cntEmpty > 10) {
                    Selector osel;
                    osel = selector;
                    selector = d.createSelector();
                    dirty = true;
                    d.closeSelector(osel);
                    cntEmpty = 0;
                    continue;
                }
            } else {
                for (final Iterator<SelectionKey> ri = selector.selectedKeys().iterator(); ri.hasNext();) {
                    final SelectionKey ik = ri.next();
                    final ChannelHandle sk = (ChannelHandle) ik.attachment();
                    // Removed from the selected set so the key is not reported again on the next
                    // select.
                    ri.remove();

                    if (sk.cancelled) {
                        continue;
                    }

                    try {
                        Endpoint e = sk.callback;
                        // Validity is checked before each callback because an earlier callback may
                        // cancel the key or close the channel.
                        if (ik.isValid() && ik.isAcceptable()) {
                            e.onAcceptable();
                        }
                        if (ik.isValid() && ik.isConnectable()) {
                            e.onConnectable();
                        }
                        if (ik.isValid() && ik.isWritable()) {
                            e.onWritable();
                        }
                        if (ik.isValid() && ik.isReadable()) {
                            e.onReadable();
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached on a normal stop; shutdown then closes the selector.
        closedLatch.countDown();
    }
}
