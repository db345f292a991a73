/*
 * Abstract session state holding the listener, URI, timeline readiness, state code, pause request
 * and pending seek in microseconds; subclasses implement play, which takes an offset in
 * milliseconds.
 */
package rtsp;

import android.net.Uri;

import support.SessionListener;

/**
 * An RTSP client session.
 */
public abstract class RtspSession {
    public SessionListener listener;
    public Uri uri;
    public boolean timelineReady;
    public int state;
    public boolean pauseRequested;
    public long pendingSeekUs;

    public abstract void play(long offsetMs);
}
