package core;

import java.nio.ByteBuffer;

/**
 * One message frame: its payload and flags (1 = more frames follow, 2 = command).
 */
public class GeoManager {
    public final ByteBuffer buffer;
    public int flags;

    public GeoManager(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    /**
     * ORs the bits in, and nothing here ever clears one.
     */
    public void setFlags(int flags) {
        this.flags |= flags;
    }

    /**
     * True while more frames of the same message follow.
     */
    public boolean isStale() {
        // Tests bit 1 only.
        return (flags & 1) != 0;
    }
}
