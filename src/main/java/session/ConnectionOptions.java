package session;

/**
 * Options of a socket; kind is its socket type.
 */
public class ConnectionOptions {
    /**
     * Not final: it is zero until set after construction.
     */
    public int kind;
}
