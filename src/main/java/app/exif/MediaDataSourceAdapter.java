/*
 * Presents a SeekableInputStream as a MediaDataSource with an unknown size. It remembers its own
 * read position and seeks the source only when a request starts somewhere else. It uses the
 * source's available() count both as the end of data and as a cap on each read. After any error
 * the position becomes -1, which forces a seek on the next request.
 */
package app.exif;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * Data Source Adapter
 */
public final class MediaDataSourceAdapter extends MediaDataSource {

    public MediaDataSourceAdapter(SeekableInputStream source) {
        this.source = source;
    }

    @Override
    public void close() {}

    @Override
    public long getSize() {
        return -1; // unknown content length
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        if (size == 0) {
            return 0;
        }
        if (position < 0) {
            return -1;
        }
        try {
            long off = this.position;
            if (off != position) {
                // Example: at position 100 with 50 bytes available, a request at 150 returns -1
                // without seeking. This end test is skipped when the position is -1.
                if ((off >= 0) && (position >= off + source.dataInputStream.available())) {
                    return -1; // EOF
                }
                source.seek(position);
                this.position = position;
            }

            // Caps the read at what the source reports as available, so a request past that
            // returns fewer bytes.
            int len = (size > source.dataInputStream.available()) ? source.dataInputStream.available() : size;
            int size2 = source.read(buffer, offset, len);
            if (size2 >= 0) {
                this.position += size2;
                return size2;
            }

        } catch (IOException e) {
            // Fall through: reset the position and report an error
        }

        // -1 marks the position as unknown, so the next call seeks without the end test.
        this.position = -1;
        return -1;
    }

    public final SeekableInputStream
        source;

    public long
        position;
}
