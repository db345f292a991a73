package player.video;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import app.geometry.ScreenRect;
import display.Screen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import tasks.ViewRunnable;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.XmdsConfig;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Base for a video media item with two playback paths chosen by kind: 0 drives the ExoPlayer
 * directly, any other value uses an Android VideoView or XiboTextureVideoView. The same fields
 * hold different types per path, so every cast must match kind.
 */
abstract public class VideoMediaBase extends BasePlayer {

    /**
     * Fixed at construction; every switch in this class branches on it, with 0 for the ExoPlayer path
     * and anything else for the VideoView path.
     */
    public final int kind;

    /**
     * Holds a SurfaceView when kind is 0, and a WeakReference to a VideoView otherwise.
     */
    public Object videoView;
    public Uri uri;
    public boolean preloaded;
    public boolean multipleDecoders;
    public boolean finished;
    public boolean started;
    public boolean videoStarted;
    public boolean prepared;
    public boolean prepareFailed;
    public int duration;

    /**
     * Holds an ExoPlayer when kind is 0, and a WeakReference to an XiboTextureVideoView otherwise.
     */
    public Object exoPlayer;
    /**
     * When kind is not 0 this holds the TimerCheck used as the start expiry check. When kind is 0
     * it holds the TextureView once the texture path builds one.
     */
    public Object textureView;
    public Handler startHandler;
    public Handler expiryHandler;
    public ScreenRect layout;

    public final Runnable expireTask;
    public long seekPosition;
    /**
     * When kind is 0 this holds a MediaCheckTask that is posted as the playback expiry runnable,
     * not a completion listener.
     */
    public final Object completionListener;
    /**
     * Stays Boolean.FALSE when kind is 0; only the VideoView path installs it as a listener.
     */
    public Object errorListener;
    /**
     * When kind is 0 this is the ExoPlayerListener registered as the player listener.
     */
    public final Object preparedListener;
    public final Runnable createViewTask;

    /**
     * A which value of 1 builds the VideoView path objects. Any other value builds the ExoPlayer path
     * objects. The VideoView path is selected by kind values other than 0, so this constructor
     * only lines up with those switches when which is 0 or 1.
     */
    public VideoMediaBase(final int which) {
        this.kind = which;
        switch (which) {
            case 1:
                this.preloaded = false;
                this.multipleDecoders = false;
                this.finished = false;
                this.started = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;
                duration = 0;
                this.textureView = new TimerCheck(this, 0);
                this.expireTask = new TimerCheck(this, 1);
                this.seekPosition = 0;
                this.completionListener = new CompletionListener(this, 1);
                this.errorListener = new ErrorListener(this, 1);
                this.preparedListener = new PreparedListener(this, 1);
                this.createViewTask = new TimerCheck(this, 2);
                break;
            default:
                this.preloaded = false;
                this.multipleDecoders = false;
                this.finished = false;
                this.started = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;
                duration = 0;
                this.expireTask = new MediaCheckTask(this, 0);
                this.completionListener = new MediaCheckTask(this, 1);
                this.errorListener = Boolean.FALSE;
                this.seekPosition = 0;
                this.preparedListener = new ExoPlayerListener(this);
                this.createViewTask = new MediaCheckTask(this, 2);
                break;
        }
    }

    /**
     * Mute applies only when the "mute" option is exactly "1". This casts exoPlayer to ExoPlayer, so only
     * call it on the kind 0 path after the player exists.
     */
    public static void applyMute(final VideoMediaBase me) {
        if (me.options.getOptionOr("mute", "0").equals("1")) {
            // Set the player volume to zero
            ((ExoPlayer) me.exoPlayer).setVolume(0.0F);
        }
    }

    @Override
    public final void start(final int startTimeInSeconds) throws Exception {
        switch (kind) {
            case 0: {
                Log2.tag("XFA:ExoVideoMedia").info("start: Video %s start on position %s", getMediaId(), 0);

                prepareStart();

                started = true;

                if (prepareFailed) {
                    // we have already tried to prepare the video and it failed.
                    Log2.tag("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getMediaId());
                    // A 1 s delay lets the start sequence finish before the item expires.
                    handler.postDelayed(expiryRunnable, 1000);
                } else {
                    seekPosition = 0;
                    // Without multiple decoders nothing was built at preload, so the whole player
                    // is built now.
                    if (!multipleDecoders) {
                        // Enabled at startup, only create video player at startup
                        createExoView();
                    } else if (prepared && !videoStarted) {
                        // The video has been prepared, we're just waiting
                        startExoVideoAfterDelay(getView());
                    } else {
                        Log2.tag("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s", getMediaId());
                    }

                    // Start expiry checking.
                    startHandler = new Handler();
                    startHandler.postDelayed(expireTask, 5000);
                }
                break;
            }
            default: {
                Log2.tag("XFA:VideoMedia").info("start: Video %s start on position %s", getMediaId(), 0);

                prepareStart();

                started = true;

                if (prepareFailed) {
                    // we have already tried to prepare the video and it failed.
                    Log2.tag("XFA:VideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getMediaId());
                    handler.postDelayed(expiryRunnable, 1000);
                } else {
                    seekPosition = 0;
                    if (!multipleDecoders) {
                        // Enabled at startup, only create video player at startup
                        createVideoView();
                    } else if (prepared && !videoStarted) {
                        // The video has been prepared, we're just waiting
                        startVideoAfterDelay(getView());
                    } else {
                        Log2.tag("XFA:VideoMedia").info("start: Waiting for onPrepare to finish: %s", getMediaId());
                    }

                    // Start expiry checking.
                    startHandler = new Handler();
                    // textureView holds the TimerCheck on this path. destroyVideoView removes that
                    // same object.
                    startHandler.postDelayed((TimerCheck) textureView, 5000);
                }
                break;
            }
        }
    }

    @Override
    public final void stop() {
        switch (kind) {
            case 0: {
                Log2.tag("XFA:ExoVideoMedia").info("stop: %s", getMediaId());

                this.preloaded = false;
                this.started = false;
                this.multipleDecoders = false;
                this.finished = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;

                destroyExoView();

                super.stop();
                break;
            }
            default: {
                Log2.tag("XFA:VideoMedia").info("stop: %s", getMediaId());

                this.preloaded = false;
                this.started = false;
                this.multipleDecoders = false;
                this.finished = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;

                destroyVideoView();

                super.stop();
                break;
            }
        }
    }

    /**
     * Builds a new ExoPlayer and its render view, attaches the view, registers the listener,
     * loads uri as a single-item playlist, and prepares it. Does nothing if the media is no longer
     * initialised. Sets finished when done.
     */
    public void createExoView() {
        Log2.tag("XFA:ExoVideoMedia").info("createViewVideo: %s", getMediaId());

        // Ensure that this Media hasn't been stopped/cleaned up
        if (!isReady()) {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", getMediaId());
            return;
        }

        // Only logged; the view is rebuilt anyway.
        if (finished) {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", getMediaId());
        }

        // Set up the video player.
        ensureHandler();

        Context ctx = player.getApplicationContext();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(ctx, new DefaultRenderersFactory(ctx));
        if (options.getOptionOr("scaleType", "aspect").equals("aspect")) {
            builder.setVideoScalingMode(1); // VIDEO_SCALING_MODE_SCALE_TO_FIT
        } else {
            builder.setVideoScalingMode(2); // VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
        ExoPlayer exo = builder.build();
        exoPlayer = exo;

        if (XmdsConfig.useSurfaceVideoView) {
            SurfaceView surfaceView = new SurfaceView(player.getApplicationContext());
            videoView = surfaceView;
            exo.setVideoSurfaceView(surfaceView);
        } else {
            TextureView textureView = new TextureView(player.getApplicationContext());
            this.textureView = textureView;
            exo.setVideoTextureView(textureView);
        }

        // Attaching comes after the surface hookup so the surface callbacks already registered
        // receive the creation event.
        addViewToScene();

        exo.setPlayWhenReady(false);
        // Registering the listener before setting the media means the prepared and state events
        // from the calls below are not missed.
        exo.addListener((ExoPlayerListener) this.preparedListener);
        // With a null uri the media item has no local configuration, so there is nothing playable
        // to prepare.
        exo.setMediaItem(new MediaItem.Builder().setUri(this.uri).build());
        exo.prepare();

        positionOffScreen();

        // Set even though playback has not started yet. The flag marks that the view was built.
        finished = true;
    }

    /**
     * VideoView path builder. With surface views, the view is stored weakly in videoView. With
     * texture views, it is stored weakly in player. Listeners and the URI are set before attaching
     * so no callback is lost.
     */
    public void createVideoView() {
        Log2.tag("XFA:VideoMedia").info("createViewVideo: %s", getMediaId());

        // Ensure that this Media hasn't been stopped/cleaned up
        if (!isReady()) {
            Log2.tag("XFA:VideoMedia").warn("createViewVideo: %s, Media no longer initialised", getMediaId());
            return;
        }

        if (finished) {
            Log2.tag("XFA:VideoMedia").warn("createViewVideo: %s, already finished", getMediaId());
        }

        if (XmdsConfig.useSurfaceVideoView) {
            // Standard video view
            final VideoView newView;

            if (options.getOptionOr("scaleType", "aspect").equals("aspect")) {
                newView = new VideoView(player.getApplicationContext());
            } else {
                // Any scaleType other than "aspect" uses the stretching view.
                newView = new StretchVideoView(player.getApplicationContext());
            }

            this.videoView = new WeakReference<>(newView);

            // Set up the video player.
            ensureHandler();

            newView.setOnCompletionListener((CompletionListener) completionListener);
            newView.setOnErrorListener((ErrorListener) errorListener);
            newView.setOnPreparedListener((PreparedListener) preparedListener);
            newView.setVideoURI(uri);
        } else {
            // Texture view
            final XiboTextureVideoView newView = new XiboTextureVideoView(player.getApplicationContext(), null);
            // The texture view is kept in player, not videoView. getView and hasView check player
            // first for this reason.
            this.exoPlayer = new WeakReference<>(newView);

            // Set up the video player.
            if (!options.getOptionOr("scaleType", "aspect").equals("aspect")) {
                // we will be overriding onMeasure in the XiboTextureVideoView
                newView.setOverrideOnMeasure(true);
            }

            ensureHandler();
            newView.setOnCompletionListener((CompletionListener) completionListener);
            newView.setOnErrorListener((ErrorListener) errorListener);
            newView.setOnPreparedListener((PreparedListener) preparedListener);
            newView.setVideoURI(uri);
        }

        addViewToScene();
        positionOffScreen();

        finished = true;
    }

    /**
     * Idempotent teardown. It cancels both handlers, removes the listener, stops and releases the
     * player, and drops the views. Any exception is logged and ignored, so it is safe to call from
     * both stop and preDestroy.
     */
    public void destroyExoView() {
        Log2.tag("XFA:ExoVideoMedia").info("destroyView: %s", getMediaId());

        try {
            // Clean up anything running in this Media
            if (startHandler != null) {
                startHandler.removeCallbacks(expireTask);
                startHandler = null;
            }

            if (expiryHandler != null) {
                // On this path completionListener is the expiry runnable posted in startExoVideo.
                expiryHandler.removeCallbacks((MediaCheckTask) completionListener);
                expiryHandler = null;
            }

            if (exoPlayer != null) {
                // Remove the player listener, stop playback, clear the surface and release the player
                ExoPlayer exo = (ExoPlayer) exoPlayer;
                exo.removeListener((ExoPlayerListener) this.preparedListener);
                exo.stop();
                exo.clearVideoSurface();
                exo.release();
                removeViewFromScene();
                // Nulling player lets a repeated call skip this block.
                exoPlayer = null;
            }

            if ((SurfaceView) videoView != null) {
                videoView = null;
            }

            if ((TextureView) textureView != null) {
                textureView = null;
            }

        } catch(Exception e) {
            Log2.tag("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", getMediaId(), e.getMessage());
        }
    }

    /**
     * Teardown for the VideoView path. Either weak slot may be set. Playback is stopped only if
     * the referent is still alive and playing.
     */
    public void destroyVideoView() {
        Log2.tag("XFA:VideoMedia").info("destroyView: %s", getMediaId());

        try {
            // Clean up anything running in this Media
            if ((WeakReference) exoPlayer != null) {
                XiboTextureVideoView view = (XiboTextureVideoView) ((WeakReference) this.exoPlayer).get();
                if (view != null && view.isPlaying()) {
                    view.stopPlayback();
                }
                removeViewFromScene();
                ((WeakReference) exoPlayer).clear();
                exoPlayer = null;
            }

            if ((WeakReference) videoView != null) {
                VideoView view = (VideoView) ((WeakReference) this.videoView).get();
                if (view != null && view.isPlaying()) {
                    view.stopPlayback();
                }
                removeViewFromScene();
                ((WeakReference) videoView).clear();
                videoView = null;
            }

            if (startHandler != null) {
                // textureView holds the TimerCheck posted in start on this path.
                startHandler.removeCallbacks((TimerCheck) textureView);
                startHandler = null;
            }

            if (expiryHandler != null) {
                expiryHandler.removeCallbacks(expireTask);
                expiryHandler = null;
            }
        } catch(Exception e) {
            Log2.tag("XFA:VideoMedia").error("destroyView: %s, error: %s", getMediaId(), e.getMessage());
        }
    }

    /**
     * Starts playback. If playDuration is 0 the item runs for the video's own duration and a
     * fallback expiry is armed. The view is laid out with a transition or with fixed params, then
     * seeked if needed and started.
     */
    public void startExoVideo(final View view) throws Exception {
        Log2.tag("XFA:ExoVideoMedia").info("startVideo called: %s", getMediaId());

        videoStarted = true;

        if (super.duration == 0) {
            expiryHandler = new Handler();
            // The fallback fires at duration + 23 s. For example, a 60000 ms video expires at
            // 83000 ms if the player never reports completion.
            long expiry = duration + 20000;
            Date date = Xibo.lastActivity;
            expiryHandler.postDelayed((MediaCheckTask) completionListener, expiry + 3000L);
        }

        boolean transitionSet = options.isAnimationType("transIn");
        if (transitionSet) {
            try {
                options.buildAnimatorSet(widgetData.getBounds(), view, layout, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception ex) {
                // A failed transition falls back to setting the layout params directly, so the
                // view is still positioned.
                transitionSet = false;
            }
        }

        if (!transitionSet) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(layout.width, layout.height, layout.left, layout.top));
        }

        Log2.tag("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", this.getMediaId(), this.seekPosition, duration);

        // Seek video player to seekPosition if it is greater than 0
        long localSeekPosition = this.seekPosition;
        // A seek past the end is dropped and playback starts from 0 instead.
        if (localSeekPosition > 0 && localSeekPosition > duration) {
            Log2.tag("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", this.getMediaId());
            localSeekPosition = 0;
        }

        // Check if the linearmeasure has been called yet. Call it if it hasn't
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        if (localSeekPosition > 0)
            ((ExoPlayer) exoPlayer).seekTo(localSeekPosition);

        ((ExoPlayer) exoPlayer).play();

        if (super.duration == 0) {
            startMillis = SystemClock.uptimeMillis();
            // endTime is reduced by the original seekPosition, even when the seek was reset to 0.
            // For example, duration 30000 and seek 5000 give end = start + 25000.
            endMillis = duration + startMillis - this.seekPosition;

            expireAt(endMillis);
            startStats();
            startChild();
        } else {
            // With a fixed play duration, the base class handles timing.
            super.start((int) this.seekPosition);
        }
    }

    public void startVideoPlayer(final View view) throws Exception {
        Log2.tag("XFA:VideoMedia").info("startVideo called: %s", getMediaId());

        videoStarted = true;

        if (super.duration == 0) {
            expiryHandler = new Handler();
            // This path's fallback is duration + 13 s.
            long expiry = duration + 10000;
            Date date = Xibo.lastActivity;
            expiryHandler.postDelayed(expireTask, expiry + 3000L);
        }

        // Handle transitions according to their values
        boolean transitionSet = options.isAnimationType("transIn");
        if (transitionSet) {
            try {
                options.buildAnimatorSet(widgetData.getBounds(), view, layout, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception ex) {
                transitionSet = false;
            }
        }

        if (!transitionSet) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(layout.width, layout.height, layout.left, layout.top));
        }

        Log2.tag("XFA:VideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", this.getMediaId(), this.seekPosition, duration);

        // Seek video player to seekPosition if it is greater than 0
        long localSeekPosition = this.seekPosition;
        if (localSeekPosition > 0 && localSeekPosition > duration) {
            Log2.tag("XFA:VideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", this.getMediaId());
            localSeekPosition = 0;
        }

        // Check if the linearmeasure has been called yet. Call it if it hasn't
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        // Any view that is not a VideoView is assumed to be an XiboTextureVideoView. Another View
        // type would throw on the cast.
        if (view instanceof VideoView) {
            if (localSeekPosition > 0) ((VideoView)view).seekTo((int)localSeekPosition);

            if (!((VideoView)view).isPlaying()) {
                ((VideoView)view).start();
            }
        } else {
            if (localSeekPosition > 0) ((XiboTextureVideoView)view).seekTo((int)localSeekPosition);

            if (!((XiboTextureVideoView)view).isPlaying()) {
                ((XiboTextureVideoView)view).start();
            }
        }

        if (super.duration == 0) {
            startMillis = SystemClock.uptimeMillis();
            endMillis = duration + startMillis - this.seekPosition;

            expireAt(endMillis);
            startStats();
            startChild();
        } else {
            super.start((int) this.seekPosition);
        }
    }

    public void startExoVideoAfterDelay(final View view) throws Exception {
        // remainingMillis is compared with elapsedRealtime, but postAtTime schedules on the uptimeMillis
        // clock. The two clocks differ once the device has slept.
        if (remainingMillis > 0 && remainingMillis > SystemClock.elapsedRealtime()) {
            Log2.tag("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", getMediaId(), remainingMillis);

            // ViewRunnable code 17 returns to the ExoPlayer start for this view.
            handler.postAtTime(new ViewRunnable(this, 17, view), remainingMillis);
        } else {
            startExoVideo(view);
        }
    }

    public void startVideoAfterDelay(final View view) throws Exception {
        if (remainingMillis > 0 && remainingMillis > SystemClock.elapsedRealtime()) {
            Log2.tag("XFA:VideoMedia").info("startVideoAfterDelay: %s, delay start until %s", getMediaId(), remainingMillis);

            // ViewRunnable code 18 returns to the VideoView start for this view.
            handler.postAtTime(new ViewRunnable(this, 18, view), remainingMillis);
        } else {
            startVideoPlayer(view);
        }
    }

    @Override
    public final View getView() {
        // When kind is 0 the result follows the current useSurfaceView setting, not the view that
        // was actually built. It may be null before createExoView or after destroy.
        switch (kind) {
            case 0: {
                View view1 = null;
                if (XmdsConfig.useSurfaceVideoView) {
                    view1 = (SurfaceView) videoView;
                } else {
                    view1 = (TextureView) textureView;
                }
                return view1;
            }
            default: {
                View view = null;
                // The texture view in player is preferred. A cleared weak reference yields null.
                if ((WeakReference) exoPlayer != null) {
                    view = (View) ((WeakReference) exoPlayer).get();
                } else if ((WeakReference) videoView != null) {
                    view = (View) ((WeakReference) this.videoView).get();
                }
                return view;
            }
        }
    }

    @Override
    public final boolean isDone() {
        switch (kind) {
            case 0:
                return getView() != null;
            default:
                // True whenever a weak slot is set, even if its referent has already been
                // collected.
                return (WeakReference) exoPlayer != null || (WeakReference) videoView != null;
        }
    }

    @Override
    public void initialize() {
        switch (kind) {
            case 0:
                loaded = true;
                // Overrides position and size with the full screen area only when showFullScreen
                // is "1". Otherwise the values already set stay.
                if (options.getOptionOr("showFullScreen", "0").equals("1")) {
                    ScreenRect area = Screen.getFullScreenArea(player);
                    marginLeft = area.left;
                    marginTop = area.top;
                    widthPx = area.width;
                    heightPx = area.height;
                }
                break;
            default:
                loaded = true;
                if (options.getOptionOr("showFullScreen", "0").equals("1")) {
                    ScreenRect area = Screen.getFullScreenArea(player);
                    marginLeft = area.left;
                    marginTop = area.top;
                    widthPx = area.width;
                    heightPx = area.height;
                }
                break;
        }
    }

    @Override
    public final void destroy() {
        switch (kind) {
            case 0:
                Log2.tag("XFA:ExoVideoMedia").info("preDestroy: %s", getMediaId());

                // Destroy anything that still exists.
                destroyExoView();

                super.destroy();
                break;
            default:
                Log2.tag("XFA:VideoMedia").info("preDestroy: %s", getMediaId());

                // Destroy anything that still exists.
                destroyVideoView();

                super.destroy();
                break;
        }
    }

    @Override
    public final void prepare() {
        switch (kind) {
            case 0: {
                Log2.tag("XFA:ExoVideoMedia").info("preLoad: %s", getMediaId());

                if (stopped) {
                    Log2.tag("XFA:ExoVideoMedia").info("preLoad: still stopping %s", getMediaId());

                    // We will preload in the superclass when we finish
                    preloadRequested = true;
                } else if (preloaded) {
                    Log2.tag("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", getMediaId());
                } else {
                    this.started = false;
                    this.multipleDecoders = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;

                    preloaded = true;

                    if (XmdsConfig.shouldUseMultipleDecoders()) {
                        multipleDecoders = true;
                        Log2.tag("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getMediaId());
                        // View creation must run on the UI thread. It is posted, so
                        // preloadComplete is set before the view exists.
                        player.runOnUiThread(createViewTask);
                    } else {
                        Log2.tag("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", getMediaId());
                    }

                    preloadComplete = true;
                }
                break;
            }
            default: {
                Log2.tag("XFA:VideoMedia").info("preLoad: %s", getMediaId());

                if (stopped) {
                    Log2.tag("XFA:VideoMedia").info("preLoad: still stopping %s", getMediaId());

                    // We will preload in the superclass when we finish
                    preloadRequested = true;
                } else if (preloaded) {
                    Log2.tag("XFA:VideoMedia").info("preLoad: has already been called. %s", getMediaId());
                } else {
                    this.started = false;
                    this.multipleDecoders = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;

                    preloaded = true;

                    if (XmdsConfig.shouldUseMultipleDecoders()) {
                        multipleDecoders = true;
                        Log2.tag("XFA:VideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getMediaId());
                        player.runOnUiThread(createViewTask);
                    } else {
                        Log2.tag("XFA:VideoMedia").info("preLoad: do not use multiple decoders. %s", getMediaId());
                    }

                    preloadComplete = true;
                }
                break;
            }
        }
    }
}
