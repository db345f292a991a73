package rtsp;

import android.os.Handler;

import androidx.media3.exoplayer.upstream.Loader;

import adapters.SharedHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A media period of an RTSP source: its track loaders and timeline.
 */
public abstract class RtspPeriod {
    public final List loaders = new ArrayList();
    public Object sourceFactory;
    public Loader.Callback loaderCallback;
    public SharedHolder timelineHolder;
    public Handler handler;

    /**
     * Run by each PeriodTask; the implementation decides when preparing is complete.
     */
    public abstract void maybeFinishPrepare();
}
