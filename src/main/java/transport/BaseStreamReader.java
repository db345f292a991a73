package transport;

import bytes.util.Errno;

import core.GeoManager;

import java.nio.ByteBuffer;

import location.StreamLocation;

/**
 * Base of a frame decoder: each state reads into a buffer, and when that buffer is full its step runs.
 * Steps return 1 to read on, 2 when a frame is complete and 3 on error.
 */
public abstract class BaseStreamReader {
    public final Errno errno;
    public final int bufferSize;
    public final long maxSize;
    public final StreamLocation blocks;

    public final Runnable flagsState = this::parseFlags;
    public final Runnable sizeState = this::readBlockType;
    public final Runnable typeState = this::readHeaderByte;
    public final Runnable payloadState = this::resetHeader;

    /**
     * The frame being read, and the buffer and step of the current state.
     */
    public GeoManager current;
    public ByteBuffer target;
    public Runnable next;

    public BaseStreamReader(Errno errno, int bufferSize, long maxSize, StreamLocation blocks) {
        this.errno = errno;
        this.bufferSize = bufferSize;
        this.maxSize = maxSize;
        this.blocks = blocks;
    }

    /**
     * This only records the buffer and the step, and the next state replaces both.
     */
    public void readInto(ByteBuffer target, Runnable next) {
        this.target = target;
        this.next = next;
    }

    /**
     * Starts a frame of the given payload size; a size above maxSize (when not negative) fails with EMSGSIZE.
     */
    public int handleValue(long size) {
        // The int cast below needs the Integer.MAX_VALUE bound even when a negative maxSize sets
        // no limit.
        if ((maxSize >= 0 && size > maxSize) || size > Integer.MAX_VALUE) {
            Errno.set(156384722);
            return 3;
        }
        // The cast keeps size unchanged, because the check above caps it at Integer.MAX_VALUE.
        current = createBlock((int) size);
        return 1;
    }

    public GeoManager createBlock(int size) {
        return blocks.create(size);
    }

    public abstract int readBlockType();

    public abstract void parseFlags();

    public abstract void resetHeader();

    public abstract int readHeaderByte();
}
