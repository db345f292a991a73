package hls;

/**
 * A multivariant HLS playlist.
 */
public class VariantPlaylist {
}
