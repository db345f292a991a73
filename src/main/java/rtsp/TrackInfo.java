/*
 * Immutable holder tying one SDP media section to the factory that builds its RTP transport and to
 * its URI.
 */
package rtsp;

import android.net.Uri;

/**
 * A playable track of an RTSP session.
 */
public final class TrackInfo {
    public final TransportFactory transportFactory;
    public final MediaSection section;
    public final Uri uri;

    public TrackInfo(TransportFactory transportFactory, MediaSection section, Uri uri) {
        this.transportFactory = transportFactory;
        this.section = section;
        this.uri = uri;
    }
}
