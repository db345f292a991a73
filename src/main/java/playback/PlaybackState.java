package playback;

import player.ChunkOwner;

/**
 * What the load events of a playback have reported so far.
 */
public final class PlaybackState implements Observer {
    public Object loader;
    public ChunkOwner owner;
    /**
     * Both counts start at zero; byteCount is long so that large totals fit.
     */
    public int sampleCount;
    public long byteCount;
}
