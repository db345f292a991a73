package player.video;

import android.media.MediaPlayer;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Video errors on the VideoView path: the media is marked as failed, a fault is stored when video
 * blacklisting is on, and a started media expires one second later.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final VideoMediaBase owner;

    public ErrorListener(final VideoMediaBase owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        this.owner.prepareFailed = true;
        Log2.tag("XFA:VideoMedia").error("mOnErrorListener: Cannot display video: %s, Uri=%s. What=%s. Extra=%s.", this.owner.describe(), this.owner.uri, what, extra);
        // A server-died error is never stored as a fault, even when blacklisting is on.
        if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && XmdsConfig.blacklistVideo) {
            FaultManager.add(this.owner.options.getOptionOr("uri", ""), 2001, 300, "Video cannot be played. What: " + what + ", Extra: " + extra);
        }
        if (this.owner.started) {
            // Expiry is delayed one second rather than immediate; media that has not started is
            // not expired here.
            this.owner.handler.postDelayed(this.owner.expiryRunnable, 1000L);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call its completion
        // listener.
        return true;
    }
}
