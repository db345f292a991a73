package timing;

/**
 * A track's timescale and sample count.
 */
public final class TimingSource {
    /**
     * Both fields are mutable and stay zero until a caller sets them.
     */
    public long timescale;
    public long sampleCount;
}
