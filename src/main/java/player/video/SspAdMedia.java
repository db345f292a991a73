/*
 * Wraps an ad that is fetched at play time. prepare marks the item as preparing and runs
 * prepareTask on a new thread. start then delegates to the ad held in the ad field and copies its
 * start and end times. The view, done state and stopped state are forwarded to that ad whenever it
 * exists, while stop and destroy release it. Whether the item is playable depends only on the
 * ad-space setting.
 */
package player.video;

import android.view.View;

import app.tasks.ExpiryTask;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

public final class SspAdMedia extends BasePlayer {

    public BasePlayer ad;

    public boolean preparing = false;
    /**
     * Records that start was requested. It stays true when start returns early while preparing,
     * and stop and prepare clear it.
     */
    public boolean started2 = false;
    public final ExpiryTask prepareTask = new ExpiryTask(this, 18);
    public String partnerId;

    @Override
    public final void start(int textureId) throws Exception {

        Log2.tag("XFA:SSP").verbose("start: %s", describe());

        started2 = true;

        // While preparing, start returns without playing and without copying times; started2
        // remains true.
        if (preparing) {
            Log2.tag("XFA:SSP").verbose("start: %s, still preparing", describe());
            return;

        } else if (ad == null) {
            Log2.forest.error("start: %s, no ad media.", describe());
            throw new Exception("Unable to start, no ad available");
        }

        // resetState runs before the ad starts and the times are copied afterwards, so this item
        // reports the ad's own timing.
        resetState();

        ad.start(0);

        // Take over the timing of the ad that is now playing
        startMillis = ad.startMillis;
        endMillis = ad.endMillis;
    }

    @Override
    public final void stop() {
        Log2.tag("XFA:SSP").verbose("stop: %s", describe());

        preparing = false;
        started2 = false;

        if (ad != null) {
            ad.stop();
            ad = null;
        }

        super.stop();
    }

    @Override
    public final boolean isStopped() {
        // no need for a super call
        if (ad != null)
            return ad.isStopped();

        // Without an ad this reports not stopped, which also lets prepare go ahead.
        return false;
    }

    @Override
    public final boolean isPlayable() {
        try {
            // Any exception from the setting lookup counts as not playable.
            boolean adspaceEnabled = XmdsConfig.isAdspaceEnabledSetting();
            return adspaceEnabled;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final View getView() {
        if (ad == null) return null;
        return ad.getView();
    }

    @Override
    public final boolean isDone() {

        if (ad == null)
            return false;

        return ad.isDone();
    }

    @Override
    public final void initialize() {
        partnerId = options.getOption("partnerId");
        ready = true;
    }

    @Override
    public final void destroy() {

        Log2.tag("XFA:SSP").verbose("preDestroy: %s", describe());

        // no need for a super call
        if (ad != null) {
            ad.destroy();
            ad = null;
        }

        super.destroy();
    }

    @Override
    public final void prepare() {

        // If the item is still stopping, the request is only recorded in preloadRequested and no
        // thread is started.
        if (isStopped()) {
            // Still stopping, so remember the request to load again
            Log2.tag("XFA:SSP").verbose("preLoad: still stopping %s", describe());
            preloadRequested = true;
            return;
        }


        started2 = false;
        preparing = true;

        Thread t = new Thread(prepareTask, "prepareAd" + mediaId);
        t.setName("prepareAd");
        t.start();

        // preloadComplete is set as soon as the thread starts, not when the ad has loaded.
        preloadComplete = true;
    }


    @Override
    public
    final void setStopped(boolean stopped) {

        // The flag is pushed down to the ad so that isStopped, which reads the ad first, agrees
        // with this item.
        if (ad != null) {
            ad.setStopped(stopped);
        }
        this.stopped = stopped;
    }


}
