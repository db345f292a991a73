/*
 * Closes a stream without throwing: null is skipped, and an IOException from close is logged at
 * SEVERE on the shared logger instead of propagating.
 */
package connection;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP server's logger and quiet close.
 */
public abstract class ConnectionManager {
    public static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not close", e);
            }
        }
    }
}
