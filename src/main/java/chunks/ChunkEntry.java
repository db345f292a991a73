package chunks;

/**
 * One encoded cue sample and its start time.
 */
public final class ChunkEntry {
    /**
     * data is kept by reference, not copied.
     */
    public final long timeUs;
    public final byte[] data;

    public ChunkEntry(long timeUs, byte[] data) {
        this.timeUs = timeUs;
        this.data = data;
    }
}
