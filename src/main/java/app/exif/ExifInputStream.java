/*
 * Reads primitive values from a wrapped stream in a selectable byte order and counts the bytes
 * consumed in offset. Integer reads are built from single-byte reads, so readShort,
 * readUnsignedShort, readInt and readLong follow byteOrder, and readFloat and readDouble follow it
 * through them. readChar, readBoolean, readUnsignedByte and readUTF delegate to DataInputStream
 * and so stay big-endian. skipFully replaces skipBytes. mark, reset, skipBytes and readLine are
 * not supported.
 */
package app.exif;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ExifInputStream extends InputStream implements DataInput {

    public static final ByteOrder LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN;
    public static final ByteOrder BIG_ENDIAN = ByteOrder.BIG_ENDIAN;

    public final DataInputStream dataInputStream;
    /**
     * Allocated on first need by skipFully and then reused as a scratch target for discarded
     * bytes.
     */
    public byte[] skipBuffer;
    /**
     * Running count of consumed bytes. Most reads add to it before reading, so it has already
     * advanced when a read hits end of stream.
     */
    public int offset;
    /**
     * Callers may switch this between reads. ByteOrder has only these two constants, so the
     * trailing IOException in the integer readers is reached only if the field is null.
     */
    public ByteOrder byteOrder = BIG_ENDIAN;

    public ExifInputStream(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    public ExifInputStream(InputStream in) {
        this(in, 0);
    }

    /**
     * Creates an ExifInputStream that wraps the given {@link InputStream}.
     * The byte order starts as big-endian; the int argument is not used.
     */
    public ExifInputStream(InputStream in, int byteOrder) {
        dataInputStream = new DataInputStream(in);
        dataInputStream.mark(0);
        offset = 0;
        this.byteOrder = BIG_ENDIAN;
    }

    @Override
    public final int available() throws IOException {
        return dataInputStream.available();
    }

    @Override
    public final int read() throws IOException {
        // The count rises even when read returns -1 at end of stream.
        ++offset;
        return dataInputStream.read();
    }

    @Override
    public final boolean readBoolean() throws IOException {
        ++offset;
        return dataInputStream.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        ++offset;
        // Uses read() so end of stream is checked here and turned into EOFException.
        int ch = dataInputStream.read();
        if (ch < 0) {
            throw new EOFException();
        }
        return (byte) ch;
    }

    @Override
    public final char readChar() throws IOException {
        offset += 2;
        return dataInputStream.readChar();
    }

    @Override
    public final double readDouble() throws IOException {
        // Goes through readLong, so byte order and the 8-byte offset step apply.
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int length) throws IOException {
        // The parameter shadows the field, so this.offset is needed to advance the count.
        this.offset += length;
        dataInputStream.readFully(buffer, offset, length);
    }

    @Override
    public final int readInt() throws IOException {
        offset += 4;
        int ch1 = dataInputStream.read();
        int ch2 = dataInputStream.read();
        int ch3 = dataInputStream.read();
        int ch4 = dataInputStream.read();
        // Valid bytes are 0 to 255, so the OR is negative only if some read returned -1.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        if (byteOrder == LITTLE_ENDIAN) {
            // Example: bytes 01 02 03 04 give 0x04030201 here and 0x01020304 in big-endian order.
            return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1);
        } else if (byteOrder == BIG_ENDIAN) {
            return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
        }
        throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public final String readLine() {
        Log.d("ExifInterface", "Currently unsupported");
        return null;
    }

    @Override
    public final long readLong() throws IOException {
        offset += 8;
        int ch1 = dataInputStream.read();
        int ch2 = dataInputStream.read();
        int ch3 = dataInputStream.read();
        int ch4 = dataInputStream.read();
        int ch5 = dataInputStream.read();
        int ch6 = dataInputStream.read();
        int ch7 = dataInputStream.read();
        int ch8 = dataInputStream.read();
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
            throw new EOFException();
        }

        if (byteOrder == LITTLE_ENDIAN) {
            // Each byte is widened to long before shifting, because an int shift uses only the low
            // five bits of the count and would wrap a shift of 56.
            return (((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40)
                    + ((long) ch5 << 32) + ((long) ch4 << 24) + ((long) ch3 << 16)
                    + ((long) ch2 << 8) + ch1);
        } else if (byteOrder == BIG_ENDIAN) {
            return (((long) ch1 << 56) + ((long) ch2 << 48) + ((long) ch3 << 40)
                    + ((long) ch4 << 32) + ((long) ch5 << 24) + ((long) ch6 << 16)
                    + ((long) ch7 << 8) + ch8);
        }
        throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public final short readShort() throws IOException {
        offset += 2;
        int ch1 = dataInputStream.read();
        int ch2 = dataInputStream.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        if (byteOrder == LITTLE_ENDIAN) {
            // The cast keeps the sign: bytes FF FF give -1 here, while readUnsignedShort gives
            // 65535.
            return (short) ((ch2 << 8) + ch1);
        } else if (byteOrder == BIG_ENDIAN) {
            return (short) ((ch1 << 8) + ch2);
        }
        throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public final String readUTF() throws IOException {
        offset += 2;
        return dataInputStream.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        ++offset;
        return dataInputStream.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        offset += 2;
        int ch1 = dataInputStream.read();
        int ch2 = dataInputStream.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        if (byteOrder == LITTLE_ENDIAN) {
            return ((ch2 << 8) + ch1);
        } else if (byteOrder == BIG_ENDIAN) {
            return ((ch1 << 8) + ch2);
        }
        throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = dataInputStream.read(buffer, offset, length);
        this.offset += bytesRead;
        return bytesRead;
    }

    @Override
    public final void readFully(byte[] buffer) throws IOException {
        this.offset += buffer.length;
        dataInputStream.readFully(buffer);
    }

    @Override
    public final int skipBytes(int n) {
        throw new UnsupportedOperationException("skipBytes is currently unsupported");
    }

    /**
     * Skips exactly {@code byteCount} bytes, blocking until all the bytes are skipped.
     *
     * @throws EOFException if the stream is exhausted before the requested number of bytes have
     *                      been skipped.
     */
    public final void skipFully(int byteCount) throws IOException {
        int totalSkipped = 0;
        while (totalSkipped < byteCount) {
            // skip may return 0 before the end of the stream, so a stalled skip falls back to
            // reading, which can tell a real end by -1. Example: 10000 bytes with skip returning 0
            // reads 8192 and then 1808.
            int skipped = (int) dataInputStream.skip(byteCount - totalSkipped);
            if (skipped <= 0) {
                // skip() made no progress, so read into a scratch buffer instead
                if (skipBuffer == null) {
                    skipBuffer = new byte[8192];
                }
                int skip = Math.min(8192, byteCount - totalSkipped);
                if ((skipped = dataInputStream.read(skipBuffer, 0, skip)) == -1) {
                    throw new EOFException("Reached EOF while skipping " + byteCount + " bytes.");
                }
            }
            totalSkipped += skipped;
        }
        // Added only once all bytes are skipped, so an EOFException leaves offset unchanged.
        offset += totalSkipped;
    }

    @Override
    public final void mark(int readlimit) {
        throw new UnsupportedOperationException("Mark is currently unsupported");
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException("Reset is currently unsupported");
    }
}
