package chunks;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoded cue samples of a subtitle track, written to the track output from limitUs on.
 */
public final class ChunkState {
    public final List entries = new ArrayList();
    /**
     * Stays C.TIME_UNSET until a limit is set.
     */
    public long limitUs = C.TIME_UNSET;
    public TrackOutput output;

    public void emit(ChunkEntry entry) {
        int size = entry.data.length;
        // The data must be written before sampleMetadata. With offset 0, that call commits the
        // last size bytes as one sample, flagged as a key frame.
        this.output.sampleData(new ParsableByteArray(entry.data), size);
        this.output.sampleMetadata(entry.timeUs, C.BUFFER_FLAG_KEY_FRAME, size, 0, null);
    }
}
