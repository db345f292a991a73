package app.tasks;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.q0_2;
import androidx.emoji2.text.q_2;
import androidx.emoji2.text.r_2;
import androidx.emoji2.text.u_2;
import androidx.lifecycle.x_2;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import analytics.EventCollector;
import analytics.ListenerAction;

import app.reflect.ReflectHelper;

import crash.AcraStarter;

import app.device.DeviceUtils;

import display.CriteriaManager;
import app.scheduling.InfoScreenDialog;
import app.scheduling.InputContentEvent;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;

import engine.ManagedTrack;

import errors.LayoutException;

import de.greenrobot.event.EventBus;

import fonts.FontEntry;

import geometry.HitArea;

import java.io.InputStream;
import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.geo.GeofenceChecker;

import logging.ReportLogger;

import player.video.BasePlayer;
import player.video.PackagedHtmlMedia;
import player.video.SspAdMedia;
import player.video.TimedPlayer;
import player.video.WidgetOptions;

import events.OverlayEndEvent;

import net.SocketConnection;

import org.acra.ErrorReporter;

import playback.PendingOperations;

import protocol.PacketCodec;

import provider.FontRequestHelper;

import renderer.ElapsedTracker;
import renderer.RendererState;

import reporting.CrashReporter;

import app.device2.FirstStringResult;

import support.CountdownCallback;

import tracing.TraceHelper;

import typeface.TypefaceHelper;

import uk.org.galrivio.adspace.AdCreative;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.Logger;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;

/**
 * Runs one of many small actions against target, chosen by kind. The runtime type of target must
 * match the cast in the chosen branch, or run() throws ClassCastException. Any kind without its
 * own case, including negative values, falls to the default branch and is treated as an
 * ElapsedTracker.
 */
public final class ExpiryTask implements Runnable {
    public final int kind;
    public final Object target;

    public ExpiryTask( Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Counts down once under latched.lock and flushes exactly when the count reaches zero. With
     * pendingCount 2, the first call leaves 1 and returns, and the second leaves 0 and flushes. A
     * further call leaves -1 and stores an IllegalStateException in error instead of throwing.
     * After shutdown nothing changes.
     */
    private final void decrementCount() {
        CountdownCallback latched = (CountdownCallback) this.target;
        synchronized (latched.lock) {
            if (!latched.shutdown) {
                    long l = latched.pendingCount;
                    latched.pendingCount = l - 1;
                    if (latched.pendingCount > 0) {
                        return;
                    }
                    if (latched.pendingCount < 0) {
                        IllegalStateException exp = new IllegalStateException();
                        // Java monitors are reentrant, so taking latched.lock again while this
                        // thread already holds it does not block.
                        synchronized (latched.lock) {
                            latched.error = exp;
                        }
                        return;
                    }
                    latched.flush();
            }
        }
    }

    /**
     * Tears a layout down so that one failing part cannot stop the rest. Each region and the
     * drawer are destroyed inside their own try, and failures are only logged. The references and
     * the destroyed flag are updated afterwards in every case.
     */
    private final void destroyLayout() {
        int index = 0;
        Object[] args;
        WidgetHitTester layout = (WidgetHitTester) this.target;
        // getClass() throws NullPointerException on a null target, so a null layout fails here
        // before anything is logged.
        layout.getClass();
        Logger log = Log2.tag("XFA:Layout");
        args = new Object[1];
        args[index] = layout.describe();
        log.verbose("destroy: %s, in main thread.", args);
        if (layout.regions != null) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so a region that changes the list
            // during destroy() does not cause ConcurrentModificationException.
            for (RegionPlayer region : (CopyOnWriteArrayList<RegionPlayer>) layout.regions) {
                try {
                    region.destroy();
                } catch (Exception exp) {
                    args = new Object[2];
                    Logger regionLog = Log2.tag("XFA:Layout");
                    args[index] = region.regionId;
                    args[1] = exp.getMessage();
                    regionLog.debug("destroy: Exception stopping region %s, e = %s", args);
                }
            }
            // The list is cleared only after every region has had its destroy() call.
            layout.regions.clear();
        } else {
            Log2.tag("XFA:Layout").verbose("destroy: %s. Regions null, this is odd.", layout.describe());
        }
        try {
            if (layout.drawer != null) {
                layout.drawer.destroy();
            }

        } catch (Exception exp) {
            args = new Object[1];
            Logger drawerLog = Log2.tag("XFA:Layout");
            args[index] = exp.getMessage();
            drawerLog.debug("destroy: Error clearing drawer, e = %s", args);
        }

        layout.setActive(false);
        layout.regions = null;
        layout.drawer = null;
        layout.player = null;
        layout.scene = null;
        layout.options = null;
        layout.background = null;
        layout.container = null;
        // destroyed is set last and under layout.lock. A reader that takes the same lock and sees
        // true also sees every field above already nulled.
        synchronized (layout.lock) {
            layout.destroyed = true;
        }

        Log2.tag("XFA:Layout").verbose("destroy: %s, completed.", layout.describe());
    }

    @Override
    public final void run() {
        int index = 0;
        Object target = this.target;

        switch (this.kind) {
            case 0:
                ((ConfigActivity) ((CriteriaManager) target).store).finish();
                break;
            case 1:
                int noBreak = LicenceCheckActivity.NO_FLAG;
                LicenceCheckActivity licenceCheckActivity = (LicenceCheckActivity) target;
                licenceCheckActivity.getClass();

                try {
                    licenceCheckActivity.finish();
                    licenceCheckActivity.finish();
                } catch (NullPointerException nullEx) {
                }

                break;

            case 2:
                LoadingActivity loadingActivity = (LoadingActivity) target;
                loadingActivity.finish();
                break;

            case 3:
                ComponentActivity compActivity = (ComponentActivity) target;
                compActivity.invalidateOptionsMenu();
                break;

            case 4:
                androidx.activity.k_2 holder = (androidx.activity.k_2) target;
                Runnable pending = holder.d;
                // d runs at most once per assignment because it is cleared after running. If it
                // throws, d stays set and the exception propagates.
                if (pending != null) {
                    pending.run();
                    holder.d = null;
                }
                break;

            case 5:
                androidx.appcompat.app.h_2.b((androidx.appcompat.app.h_2) target);
                break;

            case 6:
                r_2 loader = (r_2) target;
                // With no callback in loader.h there is nobody to report to, so the load is
                // skipped. The check uses loader.d, the same lock that guards delivery below.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontEntry font = loader.c();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any result other than 0 becomes an exception, which the outer catch turns
                    // into an onFailed call.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    u_2 repo;
                    try {
                        int level = TraceHelper.level;
                        // Each beginSection is matched by exactly one endSection on every path. On
                        // success, the inner section closes after the repo is built and the outer
                        // one closes after its try. On a throw, the inner catch ends the inner
                        // section and the outer catch ends the outer one, so the trace stack stays
                        // balanced.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontRequestHelper providerInstaller = loader.c;
                        Context context = loader.a;
                        providerInstaller.getClass();
                        FontEntry[] fontsArr = new FontEntry[1];
                        fontsArr[0] = font;
                        Typeface typefaceBuild = TypefaceHelper.impl.createFromFonts(context, fontsArr, 0);
                        MappedByteBuffer mappedByteBuffer = GeofenceChecker.mapFile(loader.a, font.uri);
                        // A missing mapped buffer or a missing typeface aborts the load through
                        // onFailed.
                        if (mappedByteBuffer == null || typefaceBuild == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new u_2(typefaceBuild, DeviceUtils.readMetadata(mappedByteBuffer));
                        } catch (Throwable inner) {
                            int innerLevel = TraceHelper.level;
                            Trace.endSection();
                            throw inner;
                        }
                        Trace.endSection();
                    } catch (Throwable outer) {
                        int level = TraceHelper.level;
                        Trace.endSection();
                        throw outer;
                    }
                    Trace.endSection();

                    // The callback is read again under the lock because it may have been cleared
                    // while the font loaded. A cleared callback gets no result.
                    synchronized (loader.d) {
                        GeofenceChecker callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(repo);
                        }
                    }

                    // b() runs after both success and failure. An exception thrown by onLoaded is
                    // also caught below, so onFailed can follow onLoaded.
                    loader.b();
                } catch (Throwable failure) {
                    synchronized (loader.d) {
                        GeofenceChecker callback = loader.h;
                        if (callback != null) {
                            callback.onFailed(failure);
                        }
                    }
                    loader.b();
                }
                break;

            case 7:
                x_2 lifecycle = (x_2) target;
                ReflectHelper.checkNotNull("this$0", lifecycle);
                // ON_PAUSE is dispatched when d is zero. ON_STOP is dispatched only when c is zero
                // and f is set, either by the check above or by an earlier run. When both fire in
                // one run, pause comes first.
                if (lifecycle.d == 0) {
                    lifecycle.f = true;
                    lifecycle.j.d(androidx.lifecycle.k_2.ON_PAUSE);
                }
                if (lifecycle.c == 0 && lifecycle.f) {
                    lifecycle.j.d(androidx.lifecycle.k_2.ON_STOP);
                    lifecycle.g = true;
                }
                break;

            case 8:
                ((InputContentEvent) target).process();
                break;

            case 9:
                decrementCount();
                break;
            case 10:
                HandlerThread htThread = (HandlerThread) target;
                htThread.quit();
                break;

            case 11:
                AcraStarter acraWorker = (AcraStarter) target;
                ReflectHelper.checkNotNull("this$0", acraWorker);
                // A Toast needs a Looper on the calling thread, so one is prepared here.
                // Looper.prepare() throws if the thread already has one, so this must run on a
                // thread without a Looper.
                Looper.prepare();
                Xibo spkActivity = acraWorker.application;
                try {
                    Toast.makeText(spkActivity, "Warning: Acra may behave differently with a debugger attached", Toast.LENGTH_LONG).show();
                } catch (RuntimeException ex) {
                    ErrorReporter instance = CrashReporter.errorReporter;
                    ReportLogger.warn("Could not send crash Toast", ex);
                }
                // Looper.loop() blocks until this thread's looper quits, so the break below is
                // reached only after that.
                Looper.loop();
                break;

            case 12:
                SocketConnection connection = (SocketConnection) target;
                connection.getClass();

                try {
                    // Reads from connection.socket until the thread is interrupted or the socket
                    // closes. A packet is taken only when its size is positive and fits within the
                    // bytes read. Each parsed packet overwrites connection.response, so only the
                    // latest is kept.
                    while (!Thread.interrupted()) {
                        Socket socket = (Socket) connection.socket;
                        if (socket.isClosed()) {
                            break;
                        }

                        byte[] buffer = new byte[64];
                        InputStream input = ((Socket) connection.socket).getInputStream();
                        // read() blocks until data arrives, so an interrupt is only noticed
                        // between reads.
                        int bytesRead = input.read(buffer);
                        int offset = index;

                        while (bytesRead > 0) {
                            int size = buffer[0];
                            if (size > 0 && size <= bytesRead) {
                                byte[] data = new byte[size];
                                System.arraycopy(buffer, offset, data, 0, size);
                                PacketCodec.check(data);
                                byte[] response = PacketCodec.parse(data);
                                connection.response = response;
                            }

                            bytesRead -= size;
                            if (bytesRead <= 0) {
                                break;
                            }
                            offset += size;
                        }
                    }
                } catch (Exception e) {
                    connection.error = e.getMessage();
                }
                break;

            case 13:
                u_2 response = (u_2) target;
                response.getClass();

                try {
                    // Same read loop over response.c with a 24-byte buffer. Each read marks the
                    // FirstStringResult as received and appends the buffer as a string. End of
                    // stream (-1) becomes an exception whose message lands in response.f.
                    while (!Thread.interrupted()) {
                        Socket socket = (Socket) response.c;
                        if (socket == null || socket.isClosed()) {
                            break;
                        }

                        byte[] buffer = new byte[24];
                        InputStream input = ((Socket) response.c).getInputStream();
                        int bytesRead = input.read(buffer);
                        if (bytesRead < 0) {
                            throw new Exception("No response");
                        }

                        Logger logger = Log2.tag("SonySocketClient");
                        Object[] args = new Object[1];
                        args[0] = 24;
                        logger.verbose("sendCommand: data size = %s", args);

                        FirstStringResult firstPack = (FirstStringResult) response.d;
                        firstPack.received = true;
                        String parsed = new String(buffer);
                        firstPack.items.add(parsed);
                    }
                } catch (Exception e) {
                    response.f = e.getMessage();
                }
                break;

            case 14:
                PendingOperations worker = (PendingOperations) target;

                // Counts pendingCount down and notifies the listener at zero. Example: 1 becomes 0
                // and onComplete runs. From 0 the stored count becomes -1 before the throw, so the
                // message is "-1", and every later call keeps throwing.
                int cnt = worker.pendingCount;
                cnt--;
                worker.pendingCount = cnt;

                if (cnt <= 0) {
                    if (cnt < 0) {
                        throw new IllegalStateException(String.valueOf(worker.pendingCount));
                    }
                    worker.listener.onComplete();
                    break;
                }
                break;

            case 15:
                SphericalGLSurfaceView surfaceView = (SphericalGLSurfaceView) target;
                // Players are detached before the Surface is released, so none is left holding a
                // released Surface. Players are detached only when a Surface existed. Both fields
                // are cleared afterwards, so a second run releases nothing twice.
                Surface surface = surfaceView.n;
                if (surface != null) {
                    for (ManagedTrack trackV : (CopyOnWriteArrayList<ManagedTrack>) surfaceView.c) {
                        trackV.player.setVideoSurface(null);
                    }
                }

                SurfaceTexture subSurfTexture = surfaceView.m;
                if (subSurfTexture != null) {
                    subSurfTexture.release();
                }

                if (surface != null) {
                    surface.release();
                }

                surfaceView.m = null;
                surfaceView.n = null;
                break;
            case 16:
                q0_2 pool = (q0_2) target;
                pool.getClass();
                break;

            case 17:
                PackagedHtmlMedia tempMedia = (PackagedHtmlMedia) target;
                // Only a ready media is played, and a failure to start is ignored.
                if (tempMedia.isReady()) {
                    try {
                        tempMedia.play(index);
                    } catch (Exception ignored) {}
                }
                break;

            case 18:
                SspAdMedia adSsp = (SspAdMedia) target;
                adSsp.getClass();
                try {
                    try {
                        // When no ad is available (LayoutException), a native spacer covering the
                        // region's bounds is built instead, so the region still gets a widget to
                        // prepare and load.
                        AdCreative creativeAd = adSsp.player.adService.getExchange().nextAd(adSsp.adType, index, 0, true);
                        adSsp.adWidget = BasePlayer.createAdWidget(adSsp.player, adSsp.scene, adSsp.region, creativeAd);

                    } catch (LayoutException noAd) {
                        Object[] args = new Object[1];
                        Logger logger = Log2.tag("XFA:SSP");
                        args[0] = adSsp.describe();
                        logger.debug("prepareAd: %s, no ad available, creating spacer", args);

                        Player adPlayer = adSsp.player;
                        q_2 scr = adSsp.scene;
                        RegionPlayer tregion = adSsp.region;

                        BasePlayer blankWidget = BasePlayer.createWidget("native", "spacer");
                        blankWidget.player = adPlayer;
                        blankWidget.scene = scr;

                        HitArea rect = tregion.getBounds();

                        WidgetOptions spacerOptions = new WidgetOptions();
                        blankWidget.configure(tregion, adSsp.widgetId, "spacer", rect.left, rect.top, rect.width, rect.height, 2, false, spacerOptions);
                        adSsp.adWidget = blankWidget;
                    }

                    adSsp.adWidget.prepare();
                    adSsp.adWidget.load();
                    // The widget is played at once only if the media has already started. Its
                    // start and expiry are then copied from the ad widget, so the media's timing
                    // follows the ad.
                    if (adSsp.started) {
                        adSsp.resetTimer();
                        adSsp.adWidget.play(index);
                        BasePlayer adWg = adSsp.adWidget;
                        long start = adWg.startTime;
                        long expiry = adWg.expiryTime;
                        adSsp.startTime = start;
                        adSsp.expiryTime = expiry;
                    }

                } catch (Exception ex) {
                    Object[] args = new Object[2];
                    Logger logger = Log2.tag("XFA:SSP");
                    args[0] = adSsp.describe();
                    args[1] = ex.getMessage();
                    logger.debug("prepareAd: %s, e = %s", args);
                }
                // Reached after success and after any Exception, so preparing is cleared either
                // way.
                adSsp.preparing = false;
                break;

            case 19:
                TimedPlayer player = (TimedPlayer) target;
                player.onTimer();
                break;

            case 20:
                q_2 scene = (q_2) target;
                scene.getClass();
                Logger logger = Log2.tag("XFA:Scene");
                logger.verbose("clearOrphans");

                while (true) {
                    // Removes the children of scene.d for which scene.a(tag) is true. Every child
                    // must carry a tag, since a null tag throws NullPointerException at
                    // toString().
                    AbsoluteLayout absoluteLayout = (AbsoluteLayout) scene.d;
                    if (index < ((ViewGroup) absoluteLayout).getChildCount()) {
                        View aChild = absoluteLayout.getChildAt(index);
                        Object tag = aChild.getTag();
                        String tagName = tag.toString();
                        if (scene.a(tagName)) {
                            Logger logger2 = Log2.tag("XFA:Scene");
                            Object[] args2 = new Object[1];
                            args2[0] = tagName;
                            logger2.warn("clearOrphans: %s", args2);
                            absoluteLayout.removeView(aChild);
                            // The next child has moved into this index.
                            continue;
                        }
                    } else {
                        break;
                    }
                    index++;
                }
                break;

            case 21:
                EventBus bus = EventBus.getDefault();
                OverlayEndEvent event = (OverlayEndEvent) target;
                bus.post(event);
                break;

            case 22:
                int dialogCount = InfoScreenDialog.counter;
                InfoScreenDialog infoScreenDialog = (InfoScreenDialog) target;
                infoScreenDialog.getClass();
                // A null view is skipped. A NullPointerException during either update is
                // swallowed, so if the first update throws, the second view is left unchanged.
                try {
                    TextView logView = infoScreenDialog.logView;
                    if (logView != null) {
                        logView.setText(infoScreenDialog.status.getLogSummary());
                    }

                    TextView errorView = infoScreenDialog.errorView;
                    if (errorView != null) {
                        errorView.setText(infoScreenDialog.status.getErrorSummary());
                    }

                } catch (NullPointerException ignored) {}
                break;
            case 23:
                destroyLayout();
                break;

            case 24:
                EventCollector collector = (EventCollector) target;
                // The listeners are released only after this event has been sent.
                collector.sendEvent(collector.newEventTime(), 1028, new ListenerAction(15));
                collector.listeners.release();
                break;

            default:
                ElapsedTracker tracker = (ElapsedTracker) target;
                // Once elapsed reaches 300000, the owner is flagged for reset and elapsed restarts
                // from 0. Example: 299999 changes nothing, while 300000 triggers the reset.
                if (tracker.elapsed >= 300000L) {
                    ((RendererState) tracker.holder.owner).resetRequested = true;
                    tracker.elapsed = 0L;
                }
                break;
        }
    }
}
