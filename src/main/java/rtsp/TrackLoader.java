/*
 * Pairs one track of an RTSP period with the ExoPlayer Loader that runs its loads; LoadInfo
 * bundles the track, its id and a source factory for the loadable set later.
 */
package rtsp;

import androidx.media3.exoplayer.upstream.Loader;

/**
 * The loader of one RTSP track and what it loads.
 */
public final class TrackLoader {
    public final RtspPeriod period;
    public final LoadInfo loadInfo;
    public final Loader loader;

    public TrackLoader(RtspPeriod period, TrackInfo trackInfo, int trackId, Object sourceFactory) {
        this.period = period;
        this.loadInfo = new LoadInfo(trackInfo, trackId, sourceFactory);
        // The track id in the thread name tells the loader threads of different tracks apart.
        this.loader = new Loader("ExoPlayer:RtspMediaPeriod:RtspLoaderWrapper " + trackId);
    }

    /**
     * A track and the loadable that reads it.
     */
    public static final class LoadInfo {
        public final TrackInfo trackInfo;
        public final int trackId;
        public final Object sourceFactory;
        /**
         * Left null by the constructor; the loadable that reads this track is assigned afterwards.
         */
        public DataLoadable loadable;

        public LoadInfo(TrackInfo trackInfo, int trackId, Object sourceFactory) {
            this.trackInfo = trackInfo;
            this.trackId = trackId;
            this.sourceFactory = sourceFactory;
        }
    }
}
