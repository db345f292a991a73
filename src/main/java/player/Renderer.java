package player;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.FormatHolder;

import java.util.List;

import manifest.ManifestEntry;

/**
 * Listener for the format, metadata, track and manifest events of a playback.
 */
public interface Renderer {
    /**
     * There are two overloads: one takes the Format itself, the other the holder that wraps it.
     */
    void handleFormat(Format format);

    void handleFormat(FormatHolder formatHolder);

    void handleMetadata(Metadata metadata);

    void onTracks(List tracks);

    void setManifest(ManifestEntry manifest);
}
