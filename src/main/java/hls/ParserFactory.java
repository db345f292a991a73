/*
 * Extends DefaultFactory with one method that builds a ResponseParser from a variant playlist and
 * a segment playlist.
 */
package hls;

import defaults.DefaultFactory;
import loading.ResponseParser;

/**
 * Creates HLS playlist parsers.
 */
public interface ParserFactory extends DefaultFactory {
    ResponseParser createPipeline(VariantPlaylist variantPlaylist, SegmentPlaylist segmentPlaylist);
}
