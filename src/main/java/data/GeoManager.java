package data;

import java.nio.ByteBuffer;

/**
 * A byte buffer whose contents run from 0 to its limit; BaseConverter.bufferStartsWith reads it.
 */
public final class GeoManager {
    public ByteBuffer buffer;

    /**
     * Uses limit, not capacity. buffer must be set first, or this throws NullPointerException.
     */
    public final int size() {
        return this.buffer.limit();
    }
}
