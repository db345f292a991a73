package timing;

/**
 * Maps a time in microseconds to a sample index.
 */
public interface SampleTimeMapper {
    /**
     * The input is a time in microseconds, but the result is a sample index, not a time.
     */
    long toSampleTime(long sourceTimeUs);
}
