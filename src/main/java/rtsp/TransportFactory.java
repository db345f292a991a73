package rtsp;

/**
 * Creates the RTP transport of a track.
 */
public interface TransportFactory {
}
