/*
 * Reacts to player state changes and errors for one video media item, reading and writing that
 * item's fields (prepared, started, duration, layout) rather than keeping state of its own. When
 * the player reports ready, it reads the duration, applies mute and computes the on-screen
 * rectangle, fitted to the video's aspect ratio when scaleType is aspect. It then marks the item
 * prepared and starts it, unless multiple decoders are in use and the item is not yet started.
 * When playback ends, a looping item with a positive duration is rewound and played again, and an
 * item with zero duration is expired. On error it classifies the failure into a code, message and
 * expiry, may store a fault keyed by the uri option, destroys the view and schedules expiry for
 * started items.
 */
package player.video;

import android.view.View;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import app.geometry.ScreenRect;

public final class ExoPlayerListener implements Player.Listener {

    public final VideoMediaBase media;

    public ExoPlayerListener(VideoMediaBase media) {
        this.media = media;
    }

    @Override
    public final void onPlaybackStateChanged(final int state) {
        // Any exception below, including the ones thrown on purpose for a missing view or video
        // format, ends in the catch, which for the ready state retries expiry after one second.
        try {
            Log2.tag("XFA:ExoVideoMedia").verbose("onPlaybackStateChanged: %s. state: %s", media.describe(), state);
            // 4: playback ended
            if (state == 4) {
                // Looping needs both a positive duration and the loop option equal to "1"; an item
                // with zero duration falls to the next branch instead.
                if (((BasePlayer) media).duration > 0 && media.options.getOptionOr("loop", "0").equals("1")) {
                    long defaultPosition = 0;

                    ExoPlayer exoPlayer = (ExoPlayer) media.exoPlayer;
                    // Rewinding to position 0 lets the same item play again instead of ending.
                    exoPlayer.seekTo(defaultPosition);

                    // Resume playback directly on the player unless it is already playing.
                    if (exoPlayer.isPlaying())
                        return;
                    // Mute is applied again before each restart, as it is on first preparation.
                    VideoMediaBase.applyMute(media);
                    exoPlayer.play();
                    return;
                }
                if (((BasePlayer) media).duration == 0) {
                    // With zero duration the end of the clip ends the item, so the expiry runnable
                    // is run on the UI thread.
                    media.player.runOnUiThread(media.expiryRunnable);
                    return;
                }
            } else if (state == 3 && media.isReady()) {
                // 3: ready to play
                if (media.prepared) {
                    Log2.tag("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, prepare has already run", media.describe());
                    return;
                }

                View v = media.getView();

                if (v == null)
                    throw new Exception("VideoView is null");

                // getDuration gives milliseconds as a long, narrowed to int here.
                media.duration = (int) ((ExoPlayer) media.exoPlayer).getDuration();

                VideoMediaBase.applyMute(media);

                // Starts from the region's full box; in aspect mode one side is shrunk and its
                // offset moved so the video fits inside.
                int width = media.widthPx;
                int height = media.heightPx;
                int top = media.marginTop;
                int left = media.marginLeft;

                if (media.options.getOptionOr("scaleType", "aspect").equals("aspect")) {
                    Format format = ((ExoPlayer) media.exoPlayer).getVideoFormat();
                    if (format == null)
                        throw new Exception("No video playing");

                    float videoAspectRatio = ((float) format.width / format.height);
                    float displayAspectRatio = (float) width / height;

                    // Example: a 1920x1080 video (ratio about 1.78) in an 800x800 region is wider,
                    // so height becomes 800 / 1.78 = 450 and, for middle alignment, top moves down
                    // by (800 - 450) / 2 = 175.
                    if (videoAspectRatio > displayAspectRatio) {
                        height = (int) (media.widthPx / videoAspectRatio);
                        final String vAlign = media.options.getOptionOr("valign", "middle");
                        if (vAlign.equals("middle"))
                            top += (media.heightPx - height) / 2;
                        else if (vAlign.equals("bottom"))
                            top += media.heightPx - height;
                    } else {
                        // Here height is kept and width shrinks: a 1080x1920 video (ratio 0.5625)
                        // in an 800x800 region gets width 450 and, when centred, left moves right
                        // by 175.
                        width = (int) (videoAspectRatio * media.heightPx);
                        final String hAlign = media.options.getOptionOr("align", "center");
                        if (hAlign.equals("center"))
                            left += (media.widthPx - width) / 2;
                        else if (hAlign.equals("right"))
                            left += media.widthPx - width;
                    }
                }

                media.layout = new ScreenRect(top, left, width, height);

                media.prepared = true;

                Log2.tag("XFA:ExoVideoMedia").verbose("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", media.describe(), media.layout.dimensions());

                // When multiple decoders are configured and the item has not been started, the
                // prepared video is left waiting; otherwise startExoVideoAfterDelay is called with
                // the view.
                if (!XmdsConfig.shouldUseMultipleDecoders() || media.started) {
                    media.startExoVideoAfterDelay(v);
                    return;
                }
            }
        }
        catch (Exception e) {
            Log2.tag("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, state: %s, e: %s", media.describe(), state, e.getMessage());

            // Only a failure in the ready state schedules expiry, and only when both player and
            // expiry runnable exist.
            if (state == 3 && media.player != null && media.expiryRunnable != null)
                media.handler.postDelayed(media.expiryRunnable, 1000L);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // Cleared for socket timeouts on items whose errorListener flag is set, and for types 2
        // and 3, so no fault is kept for those.
        boolean storeFault = true;

        // Set before the try so it holds even when the handling below throws.
        media.prepareFailed = true;

        try {
            Log2.tag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s", media.describe());

            final ExoPlaybackException l = (ExoPlaybackException) error;
            final String errorMessage = l.getMessage();
            String underlyingError, humanError;
            // Source errors keep these defaults of code 2001 and 300 seconds; the other branches
            // overwrite what they need.
            int code = 2001, expirySeconds = 300, type = l.type;

            if (type == 0) {
                // Source error
                IOException cause = (IOException) Objects.requireNonNull(l.getCause());
                underlyingError = cause.getMessage();

                // UriMedia's stream variant sets errorListener to TRUE; for such items a socket
                // timeout does not create a fault.
                if ((Boolean) media.errorListener) {
                    cause = (IOException) Objects.requireNonNull(l.getCause());
                    if (cause instanceof SocketTimeoutException)
                        storeFault = false;
                }

                humanError = "Loading video data failed";
                expirySeconds = 300;

            } else if (type == 1) {
                // Renderer error
                Exception cause = (Exception) Objects.requireNonNull(l.getCause());
                underlyingError = cause.getMessage();

                // Each decoder init failure raises the shared counter and expires its fault
                // sooner, after 60 seconds rather than 300.
                if (errorMessage != null && underlyingError != null && underlyingError.contains("Decoder init failed")) {

                    Log2.tag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder init failed ", media.describe());

                    Xibo.counter.incrementAndGet();

                    code = 2002;
                    humanError = "Device Video Decoders will not initialise";
                    expirySeconds = 60;
                } else {
                    code = 2003;
                    humanError = "Rendering Failed";
                    expirySeconds = 300;
                }
            } else if (type == 2) {
                // Unexpected error
                humanError = "Unknown, error is " + errorMessage;
                underlyingError = ((RuntimeException) Objects.requireNonNull(l.getCause())).getMessage();
                storeFault = false;
                code = 2099;
            } else if (type == 3) {
                // Remote error
                humanError = "Remote component failed, error is " + errorMessage;
                underlyingError = "Remote";
                storeFault = false;
                expirySeconds = 300;
            } else {
                humanError = "Unknown, error is " + errorMessage;
                underlyingError = "Unknown";
                expirySeconds = 60;
                code = 2099;
            }

            Log2.tag("XFA:ExoVideoMedia").error("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.", media.describe(), media.uri, errorMessage, l.type, underlyingError);

            // Store a fault
            if (storeFault && (code == 2002 || XmdsConfig.blacklistVideo)) {
                Fault f = new Fault(code, humanError, new LocalDateTime().plusSeconds(expirySeconds),
                        media.widgetData.layout.config.priority,
                        media.widgetData.layout.layoutId,
                        media.getMediaIntId());

                f.setKey(media.options.getOption("uri"));
                FaultManager.store(f);
            }

            // Once the shared counter passes 10, for example on its eleventh increment, it resets
            // to 0 and a single report is sent.
            if (Xibo.counter.get() > 10) {
                Xibo.counter.set(0);
                ErrorReporter2.log(media.player.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
            }

            media.destroyExoView();

            // The view is destroyed for every handled error, but expiry is scheduled only for
            // items that had started.
            if (media.started)
                media.handler.postDelayed(media.expiryRunnable, 1000L);
        } catch (Exception e) {
            // A failed cast, a missing cause or a null field lands here and is only logged;
            // prepareFailed stays set.
            Log2.tag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
    }
}
