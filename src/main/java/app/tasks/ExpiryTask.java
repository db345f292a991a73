/*
 * Gathers one-shot UI and playback jobs under one Runnable type. The jobs include finishing wizard
 * activities, quitting a HandlerThread, reading a socket reply, preparing an ad or a spacer
 * widget, pruning orphan views from a scene, posting an overlay-end event, refreshing an info
 * dialog and tearing down a layout. Both fields are final, so a run keeps no state of its own
 * beyond what it writes back into target. Several branches catch their own exceptions and log or
 * drop them, so a failure stays inside that job; the others let exceptions leave run().
 */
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
import androidx.emoji2.text.Scene;
import androidx.emoji2.text.SonySocketClient;


import app.reflect.ReflectHelper;


import app.device.DeviceUtils;

import app.scheduling.CriteriaManager;
import app.scheduling.InfoScreenDialog;
import app.scheduling.InputContentEvent;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;


import app.errors.LayoutException;

import de.greenrobot.event.EventBus;


import app.geometry.HitArea;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;



import player.video.BasePlayer;
import player.video.PackagedHtmlMedia;
import player.video.SspAdMedia;
import player.video.TimedPlayer;
import player.video.WidgetOptions;

import events.OverlayEndEvent;








import app.device2.FirstStringResult;




import uk.org.galrivio.adspace.AdCreative;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;

/**
 * Runs one of many small actions against target, chosen by kind. The runtime type of target must
 * match the cast in the chosen branch, or run() throws ClassCastException. Any kind without its
 * own case, including negative values, does nothing.
 */
public final class ExpiryTask implements Runnable {
    public final int kind;
    public final Object target;

    public ExpiryTask( Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Tears down the WidgetHitTester in target for kind 23. It attempts destroy() on every region
     * and then on the drawer, and only afterwards drops the references and sets destroyed. A
     * reader that finds destroyed true under layout.lock therefore knows both steps have already
     * run.
     */
    private final void destroyLayout() {
        // Always 0; used only as the first slot of the log argument arrays.
        int index = 0;
        Object[] args;
        WidgetHitTester layout = (WidgetHitTester) this.target;
        layout.getClass();
        LogForest log = Log2.tag("XFA:Layout");
        args = new Object[1];
        args[index] = layout.describe();
        log.verbose("destroy: %s, in main thread.", args);
        if (layout.regions != null) {
            // Iterating the CopyOnWriteArrayList walks a snapshot, so regions added or removed
            // meanwhile do not throw; a failing region is logged and the loop moves on to the
            // next.
            for (RegionPlayer region : (CopyOnWriteArrayList<RegionPlayer>) layout.regions) {
                try {
                    region.destroy();
                } catch (Exception exp) {
                    args = new Object[2];
                    LogForest regionLog = Log2.tag("XFA:Layout");
                    args[index] = region.regionId;
                    args[1] = exp.getMessage();
                    regionLog.debug("destroy: Exception stopping region %s, e = %s", args);
                }
            }
            // Cleared only after every region has had its destroy() call.
            layout.regions.clear();
        } else {
            // A null list skips region teardown, but the drawer and the remaining steps still run.
            Log2.tag("XFA:Layout").verbose("destroy: %s. Regions null, this is odd.", layout.describe());
        }
        try {
            // A drawer failure is logged, and the references below are still nulled.
            if (layout.drawer != null) {
                layout.drawer.destroy();
            }

        } catch (Exception exp) {
            args = new Object[1];
            LogForest drawerLog = Log2.tag("XFA:Layout");
            args[index] = exp.getMessage();
            drawerLog.debug("destroy: Error clearing drawer, e = %s", args);
        }

        // These four writes happen outside layout.lock; only destroyed is written under it.
        layout.setStopping(false);
        layout.regions = null;
        layout.drawer = null;
        layout.player = null;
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
            // target must be a CriteriaManager whose storage field holds a ConfigActivity.
            case 0:
                ((ConfigActivity) ((CriteriaManager) target).storage).finish();
                break;
            case 1:
                int noBreak = LicenceCheckActivity.NO_FLAG;
                LicenceCheckActivity licenceCheckActivity = (LicenceCheckActivity) target;
                licenceCheckActivity.getClass();

                // A NullPointerException from either finish() call is dropped, so run() returns
                // normally.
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

            case 8:
                ((InputContentEvent) target).process();
                break;

            case 10:
                HandlerThread htThread = (HandlerThread) target;
                // quit() stops the thread's Looper and drops any messages still queued without
                // running them.
                htThread.quit();
                break;

            case 13:
                SonySocketClient response = (SonySocketClient) target;
                response.getClass();

                try {
                    // Same read loop over response.socket with a 24-byte buffer. Each read marks the
                    // FirstStringResult as received and appends the buffer as a string. End of
                    // stream (-1) becomes an exception whose message lands in response.errorMessage.
                    while (!Thread.interrupted()) {
                        // The field is re-read each pass, so a null or closed socket ends the loop
                        // without setting errorMessage; Thread.interrupted() also clears the
                        // interrupt flag as it checks it.
                        Socket socket = (Socket) response.socket;
                        if (socket == null || socket.isClosed()) {
                            break;
                        }

                        // A fresh buffer per read: a 30-byte reply may arrive as one 24-byte item
                        // and then a 6-byte item, or in other splits, depending on how the reads
                        // return.
                        byte[] buffer = new byte[24];
                        InputStream input = ((Socket) response.socket).getInputStream();
                        int bytesRead = input.read(buffer);
                        if (bytesRead < 0) {
                            throw new Exception("No response");
                        }

                        LogForest logger = Log2.tag("SonySocketClient");
                        Object[] args = new Object[1];
                        // Logs the buffer size, 24, not bytesRead.
                        args[0] = 24;
                        logger.verbose("sendCommand: data size = %s", args);

                        FirstStringResult firstPack = (FirstStringResult) response.result;
                        firstPack.success = true;
                        // Decodes only the bytes actually read, using the platform default
                        // charset.
                        String parsed = new String(buffer, 0, bytesRead);
                        firstPack.items.add(parsed);
                    }
                } catch (Exception e) {
                    response.errorMessage = e.getMessage();
                }
                break;

            case 17:
                PackagedHtmlMedia tempMedia = (PackagedHtmlMedia) target;
                // Starts at position 0 only when ready; otherwise this job does nothing, and a
                // start that throws is ignored.
                if (tempMedia.isReady()) {
                    try {
                        tempMedia.start(index);
                    } catch (Exception ignored) {}
                }
                break;

            case 18:
                SspAdMedia adSsp = (SspAdMedia) target;
                adSsp.getClass();
                try {
                    try {
                        // Requests a creative for partnerId; a LayoutException means none is
                        // available, and a spacer is built in its place.
                        AdCreative creativeAd = adSsp.player.displayManager.getAdspaceManager().getCreative(adSsp.partnerId, index, 0, true);
                        adSsp.ad = BasePlayer.createAdWidget(adSsp.player, adSsp.scene, adSsp.widgetData, creativeAd);

                    } catch (LayoutException noAd) {
                        Object[] args = new Object[1];
                        LogForest logger = Log2.tag("XFA:SSP");
                        args[0] = adSsp.describe();
                        logger.debug("prepareAd: %s, no ad available, creating spacer", args);

                        Player adPlayer = adSsp.player;
                        Scene scr = adSsp.scene;
                        RegionPlayer tregion = adSsp.widgetData;

                        BasePlayer blankWidget = BasePlayer.createWidget("native", "spacer");
                        blankWidget.player = adPlayer;
                        blankWidget.scene = scr;

                        // The spacer takes the region's bounds, so it fills the slot the ad would
                        // have used.
                        HitArea rect = tregion.getBounds();

                        WidgetOptions spacerOptions = new WidgetOptions();
                        blankWidget.configure(tregion, adSsp.mediaId, "spacer", rect.left, rect.top, rect.width, rect.height, 2, false, spacerOptions);
                        adSsp.ad = blankWidget;
                    }

                    // Both the real ad and the spacer go through initialize() and prepare(); an
                    // exception here, or one thrown while building the spacer, reaches the outer
                    // catch.
                    adSsp.ad.initialize();
                    adSsp.ad.prepare();
                    // If the SSP widget has already started, the new widget starts at once at 0,
                    // and its start and end times are copied onto the SSP widget so its timing
                    // follows the ad.
                    if (adSsp.started2) {
                        adSsp.resetState();
                        adSsp.ad.start(index);
                        BasePlayer adWg = adSsp.ad;
                        long start = adWg.startMillis;
                        long expiry = adWg.endMillis;
                        adSsp.startMillis = start;
                        adSsp.endMillis = expiry;
                    }

                } catch (Exception ex) {
                    Object[] args = new Object[2];
                    LogForest logger = Log2.tag("XFA:SSP");
                    args[0] = adSsp.describe();
                    args[1] = ex.getMessage();
                    logger.debug("prepareAd: %s, e = %s", args);
                }
                // Runs after the try on every path, success or failure, so preparing is false once
                // this job finishes.
                adSsp.preparing = false;
                break;

            case 19:
                TimedPlayer player = (TimedPlayer) target;
                player.initialiseWebView();
                break;

            case 20:
                Scene scene = (Scene) target;
                scene.getClass();
                LogForest logger = Log2.tag("XFA:Scene");
                logger.verbose("clearOrphans");

                while (true) {
                    // Removes the children of scene.root for which scene.isOrphan(tag) is true. Every child
                    // must carry a tag, since a null tag throws NullPointerException at
                    // toString().
                    AbsoluteLayout absoluteLayout = scene.root;
                    // The child count is re-read each pass because removals shrink it. E.g. with
                    // children A (orphan), B and C (orphan): index 0 removes A, B moves to 0 and
                    // is kept, index becomes 1, C is removed, the count is 1 and the loop ends.
                    if (index < ((ViewGroup) absoluteLayout).getChildCount()) {
                        View aChild = absoluteLayout.getChildAt(index);
                        Object tag = aChild.getTag();
                        String tagName = tag.toString();
                        if (scene.isOrphan(tagName)) {
                            LogForest logger2 = Log2.tag("XFA:Scene");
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
                // EventBus.getDefault() is the process-wide bus, and subscribers registered for
                // OverlayEndEvent receive the event.
                EventBus bus = EventBus.getDefault();
                OverlayEndEvent event = (OverlayEndEvent) target;
                bus.post(event);
                break;

            case 22:
                InfoScreenDialog infoScreenDialog = (InfoScreenDialog) target;
                infoScreenDialog.getClass();
                // Null views are skipped; a NullPointerException, such as one from a null
                // infoStatus, is dropped, and any view not yet updated keeps its previous text.
                try {
                    TextView logView = infoScreenDialog.messageView;
                    if (logView != null) {
                        logView.setText(infoScreenDialog.infoStatus.getStatusReport());
                    }

                    TextView errorView = infoScreenDialog.errorView;
                    if (errorView != null) {
                        errorView.setText(infoScreenDialog.infoStatus.getLicenceErrorMessage());
                    }

                } catch (NullPointerException ignored) {}
                break;
            case 23:
                destroyLayout();
                break;

        }
    }
}
