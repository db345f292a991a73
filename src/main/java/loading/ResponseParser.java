/*
 * One method turns a URI and its response stream into an object and may throw IOException.
 */
package loading;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a loaded response.
 */
public interface ResponseParser {
    Object resolveMedia(Uri uri, InputStream stream) throws IOException;
}
