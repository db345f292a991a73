package rtsp;

import androidx.media3.exoplayer.upstream.Loader;

/**
 * Loads the RTP data of one track.
 */
public abstract class DataLoadable implements Loader.Loadable {
}
