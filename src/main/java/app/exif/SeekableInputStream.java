package app.exif;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ExifInputStream that can seek: a seek back resets to the start and skips forward again, so
 * the wrapped stream must support mark and reset.
 */
public final class SeekableInputStream extends ExifInputStream {

    public SeekableInputStream(InputStream in) {
        super(in);
        // Marks the start with no read limit, so a later reset returns to byte 0.
        dataInputStream.mark(Integer.MAX_VALUE);
    }

    public final void seek(long position) throws IOException {
        // A seek back rewinds to 0 and skips the whole position. A seek forward skips only the
        // gap, e.g. from 100 to 150 skips 50.
        if (offset > position) {
            offset = 0;
            dataInputStream.reset();
        } else {
            position -= offset;
        }
        // The skip is cast to int, so positions must fit in an int.
        skipFully((int) position);
    }
}
