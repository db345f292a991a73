package connection;

import java.io.File;
import java.io.OutputStream;

/**
 * A temporary file and the stream writing it.
 */
public final class TempFileEntry {
    /**
     * Both fields start null until the owner sets them.
     */
    public File file;
    public OutputStream stream;
}
