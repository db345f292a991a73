package session;

import engine.ContextHolder;

/**
 * An object owned by a context, with the options it was created with.
 */
public abstract class AbstractSession {
    public final ContextHolder owner;
    public final ConnectionOptions connectionOptions;

    /**
     * Both values are kept as given and read through the public fields.
     */
    public AbstractSession(ContextHolder owner, ConnectionOptions connectionOptions) {
        this.owner = owner;
        this.connectionOptions = connectionOptions;
    }
}
