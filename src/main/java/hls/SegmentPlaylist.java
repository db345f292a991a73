package hls;

/**
 * A media (segment) HLS playlist.
 */
public class SegmentPlaylist {
}
