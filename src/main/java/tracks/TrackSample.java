package tracks;

/**
 * Counts of the samples and bytes read in one pass.
 */
public final class TrackSample {
    /**
     * Both counts start at zero, and byteCount is a long so large passes do not overflow an int.
     */
    public int sampleCount;
    public long byteCount;
}
