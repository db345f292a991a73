/*
 * Base for sessions that also handle poll events, keeping a listener configuration alongside the
 * connection options passed to the parent session.
 */
package net;

import session.AbstractSession;
import session.ConnectionOptions;

import engine.ContextHolder;

import network.ListenerConfig;

import zmq.poll.IPollEvents;

public abstract class ListenerSession extends AbstractSession implements IPollEvents {
    public final ListenerConfig options;

    public ListenerSession(ContextHolder context, ListenerConfig options, ConnectionOptions connectionOptions) {
        super(context, connectionOptions);
        this.options = options;
    }

    /**
     * Implementations decide which host names this listener answers for.
     */
    public abstract boolean matchesHost(String hostName);
    public abstract String getHostName();
}
