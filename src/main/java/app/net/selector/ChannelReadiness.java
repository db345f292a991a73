package app.net.selector;

import bytes.util.Errno;

import network.ListenerConfig;

import java.nio.channels.SelectionKey;

public final class ChannelReadiness {

    public final ListenerConfig state;
    public final int readBit;
    /**
     * Holds the result of the last computeReadyOps call and is reset at the start of each call.
     */
    public int ops;

    public ChannelReadiness(final ListenerConfig config) {
        state = config;
        ops = 0;
        readBit = 1;
    }

    /**
     * Computes the ready ops: 1 readable, 2 writable, 4 invalid, acceptable or connectable key.
     * With a listener config only the readable bit is reported, or -1 on error.
     */
    public int computeReadyOps(final SelectionKey sk, final int interestOps) {
        ops = 0;
        ListenerConfig lc = state;

        if (lc == null) {

            // With no interest ops nothing is reported, not even an invalid key.
            if (interestOps > 0) {
                if (!sk.isValid()) {
                    ops |= 4;
                    return ops;
                }

                if (sk.isReadable()) {
                    ops |= 1;
                }

                if (sk.isWritable()) {
                    ops |= 2;
                }

                boolean cancel = !sk.isValid();
                boolean faulty = sk.isAcceptable() || sk.isConnectable();
                if (cancel || faulty) {
                    ops |= 4;
                }
            }

            return ops;
        }

        int ready = sk_allotWrites(lc);

        if (ready < 0) {
            return -1;
        }

        // OP_READ is 1, so with a listener config the result is always 0 or 1.
        if ((ready & readBit) > 0) {
            ops |= java.nio.channels.SelectionKey.OP_READ;
        }

        return ops;
    }

    /**
     * Reads the listener state under its lock.
     *
     * @return -1 on error, else bit 2 for writable and bit 1 for readable
     */
    private int sk_allotWrites(final ListenerConfig lc) {
        int res = 0;
        // The finally block releases the lock even if poll throws.
        lc.lock();

        try {
            if (lc.closed.get()) {
                Errno.set(156384765);
                res = -1;
            } else if (!lc.poll(0) && (Errno.get() == 156384765 || Errno.get() == 4)) {
                res = -1;
            } else {
                if (lc.isWritable()) {
                    res = 2;
                }
                if (lc.isReadable()) {
                    res |= 1;
                }
            }
        } finally {
            lc.unlock();
        }

        return res;
    }
}
