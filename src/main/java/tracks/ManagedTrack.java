package tracks;

import androidx.media3.exoplayer.FormatHolder;

/**
 * A track and its current format.
 */
public final class ManagedTrack {
    /**
     * Each track gets one holder when it is created, and the final field never replaces it.
     */
    public final FormatHolder track = new FormatHolder();
}
