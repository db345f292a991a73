package extractor;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

/**
 * Receives an extractor's tracks and seek map.
 */
public interface ExtractorSink {
    /**
     * Returns where samples of the track with this id and type are written.
     */
    TrackOutput getTrackOutput(int id, int type);

    void onTracksEnded();

    void onSeekMap(SeekMap seekMap);
}
