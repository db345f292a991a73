package rtsp;

/**
 * The timeline of an RTSP source.
 */
public abstract class TimelineState {
    public long durationUs;
    public boolean isSeekable;
    public boolean isLive;
    public boolean isPlaceholder;

    /**
     * Implementations react to the fields above, so set them before calling this.
     */
    public abstract void notifyTimelineUpdated();
}
