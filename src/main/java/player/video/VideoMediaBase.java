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

import display.Screen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import k1.c1_2;

import listeners.ErrorListener;
import listeners.PreparedListener;

import tasks.ViewRunnable;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.XmdsConfig;

import v0.a0_2;
import v0.a1_2;
import v0.b0_2;
import v0.d0_2;
import v0.u0_2;
import v0.w0_2;

/**
 * Base for a video media item with two playback paths chosen by kind: 0 drives the b0_2 player
 * directly, any other value uses an Android VideoView or XiboTextureVideoView. The same fields
 * hold different types per path, so every cast must match kind.
 */
abstract public class VideoMediaBase extends Media {

    /**
     * Fixed at construction; every switch in this class branches on it, with 0 for the b0_2 path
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
     * Holds a b0_2 when kind is 0, and a WeakReference to an XiboTextureVideoView otherwise.
     */
    public Object player;
    /**
     * When kind is not 0 this holds the VideoTask used as the start expiry check. When kind is 0
     * it holds the TextureView once the texture path builds one.
     */
    public Object textureView;
    public Handler startHandler;
    public Handler expiryHandler;
    public o1.h_2 layout;

    public final Runnable expireTask;
    public long seekPosition;
    /**
     * When kind is 0 this holds an ExoVideoTask that is posted as the playback expiry runnable,
     * not a completion listener.
     */
    public final Object completionListener;
    /**
     * Stays Boolean.FALSE when kind is 0; only the VideoView path installs it as a listener.
     */
    public Object errorListener;
    /**
     * When kind is 0 this is the GeoManager registered as the player listener.
     */
    public final Object preparedListener;
    public final Runnable createViewTask;

    /**
     * A which value of 1 builds the VideoView path objects. Any other value builds the b0_2 path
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
                this.textureView = new VideoTask(this, 0);
                this.expireTask = new VideoTask(this, 1);
                this.seekPosition = 0;
                this.completionListener = new CompletionListener(this, 1);
                this.errorListener = new ErrorListener(this, 1);
                this.preparedListener = new PreparedListener(this, 1);
                this.createViewTask = new VideoTask(this, 2);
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
                this.expireTask = new ExoVideoTask(this, 0);
                this.completionListener = new ExoVideoTask(this, 1);
                this.errorListener = Boolean.FALSE;
                this.seekPosition = 0;
                this.preparedListener = new GeoManager(this);
                this.createViewTask = new ExoVideoTask(this, 2);
                break;
        }
    }

    /**
     * Mute applies only when the "mute" option is exactly "1". This casts player to b0_2, so only
     * call it on the kind 0 path after the player exists.
     */
    public static void applyMute(final VideoMediaBase me) {
        if (me.options.getOption("mute", "0").equals("1")) {
            // Set the player volume to zero
            b0_2 exoPlayer = (b0_2) me.player;
            exoPlayer.A();
            // Clamps 0 into the 0..1 range, so the volume is always 0.
            float volume = r0.u_2.h(0.0F, 0.0F, 1.0F);
            // Skips the update and the listener event when the volume is already 0, so repeated
            // calls do not fire duplicate events.
            if (exoPlayer.X != volume) {
                exoPlayer.X = volume;
                // Sends the volume scaled by the focus-dependent multiplier in z.e, not the raw
                // value.
                exoPlayer.u(1, 2, exoPlayer.z.e * volume);
                v0.t_2 volumeEvent = new v0.t_2(volume);
                exoPlayer.m.e(22, volumeEvent);
            }
        }
    }

    @Override
    public final void start2(final int startTimeInSeconds) throws Exception {
        switch (kind) {
            case 0: {
                Log2.tag("XFA:ExoVideoMedia").info("start: Video %s start on position %s", getMediaId(), 0);

                prepareStart();

                started = true;

                if (prepareFailed) {
                    // we have already tried to prepare the video and it failed.
                    Log2.tag("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getMediaId());
                    // A 1 s delay lets the start sequence finish before the item expires.
                    handler.postDelayed(expireRunnable, 1000);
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
                    handler.postDelayed(expireRunnable, 1000);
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
                    // textureView holds the VideoTask on this path. destroyVideoView removes that
                    // same object.
                    startHandler.postDelayed((VideoTask) textureView, 5000);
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
     * Builds a new b0_2 player and its render view, attaches the view, registers the listener,
     * loads uri as a single-item playlist, and prepares it. Does nothing if the media is no longer
     * initialised. Sets finished when done.
     */
    public void createExoView() {
        Log2.tag("XFA:ExoVideoMedia").info("createViewVideo: %s", getMediaId());

        // Ensure that this Media hasn't been stopped/cleaned up
        if (!isInitialised()) {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", getMediaId());
            return;
        }

        // Only logged; the view is rebuilt anyway.
        if (finished) {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", getMediaId());
        }

        // Set up the video player.
        prepareView();

        Context ctx = activity.getApplicationContext();
        a.c_2 renderersFactory = new a.c_2();
        renderersFactory.b = ctx;
        renderersFactory.c = new e1.g(ctx);
        renderersFactory.a_3 = true;
        v0.n_2 builder = new v0.n_2(activity.getApplicationContext(), renderersFactory);
        if (options.getOption("scaleType", "aspect").equals("aspect")) {
            // Each builder setter is guarded by this check so the builder cannot change after q is
            // set at build time.
            r0.a_2.k(!builder.q);
            builder.j = 1; // VIDEO_SCALING_MODE_SCALE_TO_FIT
        } else {
            r0.a_2.k(!builder.q);
            builder.j = 2; // VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
        r0.a_2.k(!builder.q);
        // Marks the builder as used. The b0_2 constructor must come after this, and the builder
        // cannot be reused.
        builder.q = true;
        player = new b0_2(builder);

        if (XmdsConfig.useSurfaceView) {
            {
                Context ctx2 = activity.getApplicationContext();
                SurfaceView surfaceView = new SurfaceView(ctx2);
                videoView = surfaceView;

                b0_2 exoPlayer = (b0_2) player;
                exoPlayer.A();

                // A plain SurfaceView never passes this instanceof test, so in practice the else
                // branch runs.
                if (surfaceView instanceof q1.p_2) {
                    exoPlayer.t();
                    exoPlayer.v(surfaceView);
                    SurfaceHolder holder  = surfaceView.getHolder();
                    exoPlayer.R = false;
                    exoPlayer.P = holder;
                    holder.addCallback(exoPlayer.w);

                    Surface surface = exoPlayer.P.getSurface();
                    if (surface != null && surface.isValid()) {
                        Rect surfaceFrame = exoPlayer.P.getSurfaceFrame();
                        exoPlayer.r(surfaceFrame.width(), surfaceFrame.height());
                    } else {
                        exoPlayer.r(0, 0);
                    }

                } else {
                    v0.y_2 surfaceCallback = exoPlayer.w;
                    SurfaceHolder holder2 = surfaceView.getHolder();
                    exoPlayer.A();
                    // With no holder, the output surface is cleared and the size reported as 0x0.
                    if (holder2 == null) {
                        exoPlayer.A();
                        exoPlayer.t();
                        exoPlayer.v(null);
                        exoPlayer.r(0, 0);
                    } else {
                        exoPlayer.t();
                        // R = true records that the surface comes from a holder owned by the view
                        // and not by the player.
                        exoPlayer.R = true;
                        exoPlayer.P = holder2;
                        holder2.addCallback(surfaceCallback);
                        Surface surface2 = holder2.getSurface();
                        // The surface may not exist yet. Clearing it with a 0x0 size lets the
                        // callback added just above set it once the surface is created.
                        if (surface2 == null || !surface2.isValid()) {
                            exoPlayer.v(null);
                            exoPlayer.r(0, 0);
                        } else {
                            exoPlayer.v(surface2);
                            Rect surfaceFrame2 = holder2.getSurfaceFrame();
                            exoPlayer.r(surfaceFrame2.width(), surfaceFrame2.height());
                        }
                    }
                }
            } // use surface view
        } else {
            {
                Context ctx3 = activity.getApplicationContext();
                // This local shadows the field. The field is assigned on the next line, which
                // replaces the VideoTask slot used by the other kind.
                TextureView textureView = new TextureView(ctx3);
                this.textureView = textureView;

                b0_2 exoPlayer = (b0_2) player;
                exoPlayer.A();
                exoPlayer.t();
                exoPlayer.S = textureView;
                // Only a warning. The player's listener replaces any existing one, so a listener
                // installed earlier stops receiving callbacks.
                if (textureView.getSurfaceTextureListener() != null) {
                    r0.a_2.z("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
                }
                textureView.setSurfaceTextureListener(exoPlayer.w);
                // A TextureView usually becomes available only after it is attached, so at this
                // point the surface is often null. The listener then supplies it later.
                SurfaceTexture surfaceTexture = textureView.isAvailable() ? textureView.getSurfaceTexture() : null;
                if (surfaceTexture == null) {
                    exoPlayer.v(null);
                    exoPlayer.r(0, 0);
                } else {
                    Surface surface3 = new Surface(surfaceTexture);
                    exoPlayer.v(surface3);
                    exoPlayer.O = surface3;
                    exoPlayer.r(textureView.getWidth(), textureView.getHeight());
                }
            } // use texture view
        }

        // Attaching comes after the surface hookup so the surface callbacks already registered
        // receive the creation event.
        attachView();

        b0_2 exoPlayer = (b0_2) player;
        exoPlayer.A();
        exoPlayer.A();
        // The audio focus manager may change the requested play state; -1 denotes an outcome
        // mapped to reason 2 here, otherwise reason 1.
        int c = exoPlayer.z.c(exoPlayer.d0.e, false);
        exoPlayer.x(false, c, c == -1 ? 2 : 1);

        // Register the player listener
        b0_2 exoPlayer2 = (b0_2) player;
        GeoManager preparedListener = (GeoManager) this.preparedListener;
        exoPlayer2.getClass();
        preparedListener.getClass();
        // Registering the listener before setting the media means the prepared and state events
        // from the calls below are not missed.
        exoPlayer2.m.a(preparedListener);

        // Build the media item for the uri
        Uri uri = this.uri;

        o0.o_2 clippingBuilder = new o0.o_2();

        ImmutableMap immutableMap = ImmutableMap.of();
        ImmutableList mediaItems = ImmutableList.of();

        List list = Collections.EMPTY_LIST;
        ImmutableList p = ImmutableList.of();
        o0.r_2 liveConfigBuilder = new o0.r_2();
        o0.u_2 requestMetadata = o0.u_2.a;

        // With a null uri the media item has no local configuration, so there is nothing playable
        // to prepare.
        o0.t_2 localConfiguration = null;
        if (uri != null) {
            // -9223372036854775807L is Long.MIN_VALUE + 1, used here as an unset time value.
            localConfiguration = new o0.t_2(uri, null, null, list, p, -9223372036854775807L);
        }

        o0.w_2 mediaItem = new o0.w_2("", new o0.q_2(clippingBuilder), localConfiguration, new o0.s_2(liveConfigBuilder), o0.y_2.y, requestMetadata);

        // Replace the playlist with the new media item
        b0_2 exoPlayer3 = (b0_2) player;
        exoPlayer3.getClass();
        ImmutableList list2 = ImmutableList.of(mediaItem);
        exoPlayer3.A();
        ArrayList mediaSources = new ArrayList();
        for (int i = 0; i < list2.size(); i++) {
            o0.w_2 item = (o0.w_2) list2.get(i);
            mediaSources.add(exoPlayer3.r.b(item));
        }
        exoPlayer3.A();
        exoPlayer3.k(exoPlayer3.d0);
        exoPlayer3.A();
        exoPlayer3.i(exoPlayer3.d0);
        int sdkInt = r0.u_2.a;
        // D counts pending operations. It goes up once here and once more for the prepare step
        // below.
        exoPlayer3.D++;

        ArrayList holders = exoPlayer3.p;

        // Removes every existing playlist entry, then rebuilds the shuffle order without those
        // indices. For example, with 2 removed entries an order of [1,0,3,2] becomes [1,0],
        // because 3 and 2 move down by 2.
        if (!holders.isEmpty()) {
            int size = holders.size();
            for (int i = size - 1; i >= 0; i--) {
                holders.remove(i);
            }
            c1_2 shuffleOrder = exoPlayer3.H;
            int[] order = shuffleOrder.b;
            int[] newOrder = new int[order.length - size];
            int removed = 0;
            for (int index = 0; index < order.length; index++) {
                int value = order[index];
                if (value >= 0 && value < size) {
                    removed++;
                } else {
                    int target = index - removed;
                    if (value >= 0) {
                        value -= size;
                    }
                    newOrder[target] = value;
                }
            }
            // Seeding the new order from the old one's random source keeps the shuffle sequence
            // deterministic across replacements.
            Random random = new Random(shuffleOrder.a.nextLong());
            exoPlayer3.H = new c1_2(newOrder, random);
        }

        ArrayList newHolders = new ArrayList();
        for (int i = 0; i < mediaSources.size(); i++) {
            k1.a_2 mediaSource = (k1.a_2) mediaSources.get(i);
            boolean useLazyPreparation = exoPlayer3.q;
            u0_2 holder = new u0_2(mediaSource, useLazyPreparation);
            newHolders.add(holder);
            a0_2 holderInfo = new a0_2(holder.b, holder.a);
            holders.add(i, holderInfo);
        }
        // Extends the shuffle order to cover the newly added entries. This must happen before the
        // timeline is built from it.
        exoPlayer3.H = exoPlayer3.H.a(newHolders.size());
        a1_2 timeline = new a1_2(holders, exoPlayer3.H);
        // The check can only throw when the timeline is non-empty and its window count d is -1 or
        // lower.
        if (!timeline.p() && -1 >= timeline.d) {
            throw new o0.m_2();
        }
        int startIndex = timeline.a(false);
        w0_2 playbackInfo = exoPlayer3.p(exoPlayer3.d0, timeline, exoPlayer3.q(timeline, startIndex, -9223372036854775807L));
        int state = playbackInfo.e;
        // Any state other than idle (1) becomes ended (4) if there is no valid start window,
        // otherwise buffering (2).
        if (startIndex != -1 && state != 1) {
            if (timeline.p() || startIndex >= timeline.d) {
                state = 4;
            } else {
                state = 2;
            }
        }
        w0_2 newPlaybackInfo = playbackInfo.f(state);
        long startPositionMs = r0.u_2.K(-9223372036854775807L);
        c1_2 shuffleOrder2 = exoPlayer3.H;
        // Posts message 17 to the playback thread with the new holders, shuffle order and start
        // index. The local playback info is updated right after, so it leads the playback thread.
        exoPlayer3.l.n.a(17, new d0_2(newHolders, shuffleOrder2, startIndex, startPositionMs)).b();
        // A discontinuity is reported only when the period changed and the previous timeline was
        // not empty.
        boolean positionDiscontinuity = !exoPlayer3.d0.b.a.equals(newPlaybackInfo.b.a) && !exoPlayer3.d0.a.p();
        exoPlayer3.y(newPlaybackInfo, 0, positionDiscontinuity, 4, exoPlayer3.i(newPlaybackInfo), -1);

        // Prepare the player
        b0_2 exoPlayer4 = (b0_2) player;
        exoPlayer4.A();
        boolean playWhenReady = exoPlayer4.m();
        int c2 = exoPlayer4.z.c(2, playWhenReady);
        exoPlayer4.x(playWhenReady, c2, c2 == -1 ? 2 : 1);
        w0_2 currentInfo = exoPlayer4.d0;
        // Prepares only from idle (1). A player that is already preparing or ready is left
        // unchanged. An empty timeline goes straight to ended (4), otherwise to buffering (2).
        if (currentInfo.e == 1) {
            w0_2 clearedInfo = currentInfo.e(null);
            w0_2 preparedInfo = clearedInfo.f(clearedInfo.a.p() ? 4 : 2);
            exoPlayer4.D++;
            r0.s_2 playerHandler = exoPlayer4.l.n;
            playerHandler.getClass();
            r0.r_2 message = r0.s_2.b();
            message.a = playerHandler.a.obtainMessage(29);
            message.b();
            exoPlayer4.y(preparedInfo, 1, false, 5, -9223372036854775807L, -1);
        }

        onViewCreated();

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
        if (!isInitialised()) {
            Log2.tag("XFA:VideoMedia").warn("createViewVideo: %s, Media no longer initialised", getMediaId());
            return;
        }

        if (finished) {
            Log2.tag("XFA:VideoMedia").warn("createViewVideo: %s, already finished", getMediaId());
        }

        if (XmdsConfig.useSurfaceView) {
            // Standard video view
            final VideoView newView;

            if (options.getOption("scaleType", "aspect").equals("aspect")) {
                newView = new VideoView(activity.getApplicationContext());
            } else {
                // Any scaleType other than "aspect" uses the stretching view.
                newView = new StretchVideoView(activity.getApplicationContext());
            }

            this.videoView = new WeakReference<>(newView);

            // Set up the video player.
            prepareView();

            newView.setOnCompletionListener((CompletionListener) completionListener);
            newView.setOnErrorListener((ErrorListener) errorListener);
            newView.setOnPreparedListener((PreparedListener) preparedListener);
            newView.setVideoURI(uri);
        } else {
            // Texture view
            final XiboTextureVideoView newView = new XiboTextureVideoView(activity.getApplicationContext(), null);
            // The texture view is kept in player, not videoView. getView and hasView check player
            // first for this reason.
            this.player = new WeakReference<>(newView);

            // Set up the video player.
            if (!options.getOption("scaleType", "aspect").equals("aspect")) {
                // we will be overriding onMeasure in the XiboTextureVideoView
                newView.setOverrideOnMeasure(true);
            }

            prepareView();
            newView.setOnCompletionListener((CompletionListener) completionListener);
            newView.setOnErrorListener((ErrorListener) errorListener);
            newView.setOnPreparedListener((PreparedListener) preparedListener);
            newView.setVideoURI(uri);
        }

        attachView();
        onViewCreated();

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
                expiryHandler.removeCallbacks((ExoVideoTask) completionListener);
                expiryHandler = null;
            }

            if ((b0_2) player != null) {
                // Remove the player listener
                b0_2 exoPlayer4 = (b0_2) player;
                GeoManager preparedListener = (GeoManager) this.preparedListener;
                exoPlayer4.A();
                preparedListener.getClass();
                r0.k_2 m = exoPlayer4.m;
                m.f();
                CopyOnWriteArraySet listenerSet = m.d;
                // Iterating a CopyOnWriteArraySet uses a snapshot, so removing entries during the
                // loop does not throw.
                for (r0.j_2 holder : (CopyOnWriteArraySet<r0.j_2>) listenerSet) {
                    if (holder.a.equals(preparedListener)) {
                        r0.i_2 eventCallback = m.c;
                        // Marks the holder released first, so any event already queued for this
                        // listener is dropped.
                        holder.d = true;
                        // Flushes pending event flags to the listener once before removing it.
                        if (holder.c) {
                            holder.c = false;
                            o0.k_2 flags = holder.b.c();
                            eventCallback.a(holder.a, flags);
                        }
                        listenerSet.remove(holder);
                    }
                }

                // Stop playback, clear the surface and release the player
                b0_2 exoPlayer5 = (b0_2) player;
                exoPlayer5.A();
                // Abandons audio focus by requesting idle state (1) before the player is released.
                exoPlayer5.z.c(1, exoPlayer5.m());
                exoPlayer5.w(null);
                ImmutableList emptyCues = ImmutableList.of();
                long position = exoPlayer5.d0.s;
                new q0.c_2(emptyCues);

                b0_2 exoPlayer6 = (b0_2) player;
                exoPlayer6.A();
                exoPlayer6.t();
                // Clears the output surface before release, so the player stops drawing into a
                // view that is about to be detached.
                exoPlayer6.v(null);
                exoPlayer6.r(0, 0);
                ((b0_2) player).s();
                detachView();
                // Nulling player lets a repeated call skip this block.
                player = null;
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
            if ((WeakReference) player != null) {
                XiboTextureVideoView view = (XiboTextureVideoView) ((WeakReference) this.player).get();
                if (view != null && view.isPlaying()) {
                    view.e();
                }
                detachView();
                ((WeakReference) player).clear();
                player = null;
            }

            if ((WeakReference) videoView != null) {
                VideoView view = (VideoView) ((WeakReference) this.videoView).get();
                if (view != null && view.isPlaying()) {
                    view.stopPlayback();
                }
                detachView();
                ((WeakReference) videoView).clear();
                videoView = null;
            }

            if (startHandler != null) {
                // textureView holds the VideoTask posted in start2 on this path.
                startHandler.removeCallbacks((VideoTask) textureView);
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

        if (playDuration == 0) {
            expiryHandler = new Handler();
            // The fallback fires at duration + 23 s. For example, a 60000 ms video expires at
            // 83000 ms if the player never reports completion.
            long expiry = duration + 20000;
            Date date = Xibo.date;
            expiryHandler.postDelayed((ExoVideoTask) completionListener, expiry + 3000L);
        }

        boolean transitionSet = options.hasOption("transIn");
        if (transitionSet) {
            try {
                options.createTransition(Screen.context, view, layout, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception ex) {
                // A failed transition falls back to setting the layout params directly, so the
                // view is still positioned.
                transitionSet = false;
            }
        }

        if (!transitionSet) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(layout.c, layout.d, layout.b, layout.a_3));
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
            ((b0_2)player).b(localSeekPosition);

        ((b0_2)player).getClass();

        b0_2 exoPlayer = (b0_2) player;
        exoPlayer.A();
        exoPlayer.A();
        int c = exoPlayer.z.c(exoPlayer.d0.e, true);
        exoPlayer.x(true, c, c == -1 ? 2 : 1);

        if (playDuration == 0) {
            startTime = SystemClock.uptimeMillis();
            // endTime is reduced by the original seekPosition, even when the seek was reset to 0.
            // For example, duration 30000 and seek 5000 give end = start + 25000.
            endTime = duration + startTime - this.seekPosition;

            scheduleExpiry();
            onStarted();
        } else {
            // With a fixed play duration, the base class handles timing.
            super.start2((int) this.seekPosition);
        }
    }

    public void startVideoPlayer(final View view) throws Exception {
        Log2.tag("XFA:VideoMedia").info("startVideo called: %s", getMediaId());

        videoStarted = true;

        if (playDuration == 0) {
            expiryHandler = new Handler();
            // This path's fallback is duration + 13 s.
            long expiry = duration + 10000;
            Date date = Xibo.date;
            expiryHandler.postDelayed(expireTask, expiry + 3000L);
        }

        // Handle transitions according to their values
        boolean transitionSet = options.hasOption("transIn");
        if (transitionSet) {
            try {
                options.createTransition(Screen.context, view, layout, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception ex) {
                transitionSet = false;
            }
        }

        if (!transitionSet) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(layout.c, layout.d, layout.b, layout.a_3));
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

        if (playDuration == 0) {
            startTime = SystemClock.uptimeMillis();
            endTime = duration + startTime - this.seekPosition;

            scheduleExpiry();
            onStarted();
        } else {
            super.start2((int) this.seekPosition);
        }
    }

    public void startExoVideoAfterDelay(final View view) throws Exception {
        // startAt is compared with elapsedRealtime, but postAtTime schedules on the uptimeMillis
        // clock. The two clocks differ once the device has slept.
        if (startAt > 0 && startAt > SystemClock.elapsedRealtime()) {
            Log2.tag("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", getMediaId(), startAt);

            // ViewRunnable code 17 returns to the b0_2 start for this view.
            handler.postAtTime(new ViewRunnable(this, 17, view), startAt);
        } else {
            startExoVideo(view);
        }
    }

    public void startVideoAfterDelay(final View view) throws Exception {
        if (startAt > 0 && startAt > SystemClock.elapsedRealtime()) {
            Log2.tag("XFA:VideoMedia").info("startVideoAfterDelay: %s, delay start until %s", getMediaId(), startAt);

            // ViewRunnable code 18 returns to the VideoView start for this view.
            handler.postAtTime(new ViewRunnable(this, 18, view), startAt);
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
                if (XmdsConfig.useSurfaceView) {
                    view1 = (SurfaceView) videoView;
                } else {
                    view1 = (TextureView) textureView;
                }
                return view1;
            }
            default: {
                View view = null;
                // The texture view in player is preferred. A cleared weak reference yields null.
                if ((WeakReference) player != null) {
                    view = (View) ((WeakReference) player).get();
                } else if ((WeakReference) videoView != null) {
                    view = (View) ((WeakReference) this.videoView).get();
                }
                return view;
            }
        }
    }

    @Override
    public final boolean hasView() {
        switch (kind) {
            case 0:
                return getView() != null;
            default:
                // True whenever a weak slot is set, even if its referent has already been
                // collected.
                return (WeakReference) player != null || (WeakReference) videoView != null;
        }
    }

    @Override
    public void loadFullScreen() {
        switch (kind) {
            case 0:
                loaded = true;
                // Overrides position and size with the full screen area only when showFullScreen
                // is "1". Otherwise the values already set stay.
                if (options.getOption("showFullScreen", "0").equals("1")) {
                    o1.h_2 area = Screen.getFullScreenArea();
                    left = area.b;
                    top = area.a_3;
                    width = area.c;
                    height = area.d;
                }
                break;
            default:
                loaded = true;
                if (options.getOption("showFullScreen", "0").equals("1")) {
                    o1.h_2 area = Screen.getFullScreenArea();
                    left = area.b;
                    top = area.a_3;
                    width = area.c;
                    height = area.d;
                }
                break;
        }
    }

    @Override
    public final void preDestroy() {
        switch (kind) {
            case 0:
                Log2.tag("XFA:ExoVideoMedia").info("preDestroy: %s", getMediaId());

                // Destroy anything that still exists.
                destroyExoView();

                super.preDestroy();
                break;
            default:
                Log2.tag("XFA:VideoMedia").info("preDestroy: %s", getMediaId());

                // Destroy anything that still exists.
                destroyVideoView();

                super.preDestroy();
                break;
        }
    }

    @Override
    public final void preLoad() {
        switch (kind) {
            case 0: {
                Log2.tag("XFA:ExoVideoMedia").info("preLoad: %s", getMediaId());

                if (stopping) {
                    Log2.tag("XFA:ExoVideoMedia").info("preLoad: still stopping %s", getMediaId());

                    // We will preload in the superclass when we finish
                    preloadPending = true;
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

                    if (XmdsConfig.useMultipleDecoders()) {
                        multipleDecoders = true;
                        Log2.tag("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getMediaId());
                        // View creation must run on the UI thread. It is posted, so
                        // preloadComplete is set before the view exists.
                        activity.runOnUiThread(createViewTask);
                    } else {
                        Log2.tag("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", getMediaId());
                    }

                    preloadComplete = true;
                }
                break;
            }
            default: {
                Log2.tag("XFA:VideoMedia").info("preLoad: %s", getMediaId());

                if (stopping) {
                    Log2.tag("XFA:VideoMedia").info("preLoad: still stopping %s", getMediaId());

                    // We will preload in the superclass when we finish
                    preloadPending = true;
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

                    if (XmdsConfig.useMultipleDecoders()) {
                        multipleDecoders = true;
                        Log2.tag("XFA:VideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getMediaId());
                        activity.runOnUiThread(createViewTask);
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
