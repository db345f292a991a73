package engine;

import zmq.Ctx;

/**
 * Holds the ZeroMQ context an object belongs to.
 */
public class ContextHolder {
    public final Ctx context;

    /**
     * The context is fixed for the holder's whole life.
     */
    public ContextHolder(Ctx context) {
        this.context = context;
    }
}
