package support;

/**
 * Told when a streaming session fails; owner is the period that listens.
 */
public abstract class SessionListener {
    /**
     * Set after construction; as an Object, it must be cast to be used.
     */
    public Object owner;

    public abstract void onFailure(String message, Throwable cause);
}
