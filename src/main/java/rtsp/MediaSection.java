package rtsp;

/**
 * One media section of a session description.
 */
public final class MediaSection {
    /**
     * Null unless set, so check it before reading encoding.
     */
    public RtpMap rtpMap;

    /**
     * The section's rtpmap attribute.
     */
    public static final class RtpMap {
        public String encoding;
    }
}
