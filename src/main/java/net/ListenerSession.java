package net;

import session.AbstractSession;
import session.ConnectionOptions;
import session.ListenerConfig;

import engine.ContextHolder;

import server.ServerEndpoint;

/**
 * Listening session that keeps its listener settings alongside the connection options passed to
 * the base session.
 */
public abstract class ListenerSession extends AbstractSession implements ServerEndpoint {
    public final ListenerConfig options;

    public ListenerSession(ContextHolder context, ListenerConfig options, ConnectionOptions connectionOptions) {
        super(context, connectionOptions);
        this.options = options;
    }

    /**
     * Subclasses decide which requested host names this listener serves.
     */
    public abstract boolean matchesHost(String hostName);
    public abstract String getHostName();
}
