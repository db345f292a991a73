package hls;

/**
 * Parses an HLS playlist against the multivariant playlist and the previous media playlist.
 */
public final class PlaylistParser {
    public final VariantPlaylist variantPlaylist;
    public final SegmentPlaylist previousPlaylist;

    /**
     * Stores both references as given; neither playlist is copied or checked for null.
     */
    public PlaylistParser(VariantPlaylist variantPlaylist, SegmentPlaylist previousPlaylist) {
        this.variantPlaylist = variantPlaylist;
        this.previousPlaylist = previousPlaylist;
    }
}
