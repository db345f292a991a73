/*
 * Base of the widget players in a region, with the shared lifecycle, timing, stats and scene
 * handling that the subclasses build on. createWidget maps a type string to a subclass, and
 * configure stores the region, size, duration and options. start records stats, arms
 * expiryRunnable on the handler for the widget's duration and starts the first child audio; when
 * that timer fires, expire tells the owning RegionPlayer that the media has expired. stop sends
 * impression URLs and a widget_end event, cancels the timer, stops the current child and can queue
 * a deferred preload through preloadTask. The ready flag is read and written under stateLock, and
 * views are added to or removed from the scene's root at the region's layer index, tagged by
 * getViewTag.
 */
package player.video;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import androidx.emoji2.text.Scene;
import app.quavalor.CommonUtils;
import app.device.DeviceUtils;
import de.greenrobot.event.EventBus;
import events.PlaybackStateChangedEvent;
import app.geometry.HitArea;
import app.geometry.ScreenRect;
import app.scheduling.GeoManager;
import app.scheduling.RegionPlayer;
import app.stat.LogWriter;
import app.tasks.ExpiryTask;
import uk.org.galrivio.adspace.AdCreative;
import uk.org.galrivio.adspace.ImpressionSender;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

public abstract class BasePlayer {
    /**
     * uniqueId falls in 20..10019 and tells instances apart in describe, view tags and stat keys.
     * duration is in seconds, while startMillis, endMillis and expireAtMillis are SystemClock
     * uptime milliseconds. childIndex -1 means no child audio has started. expiryRunnable is one
     * fixed instance, so removeCallbacks can find what postDelayed or postAtTime queued.
     * preloadTask runs action 1 of MediaTask, which hops to the UI thread and calls prepare.
     */
    public Handler handler; public boolean started = false; public boolean ready = false; public boolean ownsHandler = false; public boolean expiredByTimer = false; public final Runnable expiryRunnable = this::expire; public int duration; public final int uniqueId = new Random().nextInt(10000) + 20; public String regionId; public Player player; public Scene scene; public String widgetType; public int childIndex = -1; public final ArrayList statTags = new ArrayList<>(); public ArrayList children = new ArrayList<>(); public LocalDateTime statStart; public final ArrayList impressionUrls = new ArrayList<>(); public final ArrayList errorUrls = new ArrayList<>(); public String mediaId; public final Object stateLock = new Object(); public String mediaType; public final Object timerLock = new Object(); public long startMillis = 0L; public long endMillis = 0L; public long expireAtMillis = 0L; public long remainingMillis = 0L; public boolean paused = false; public boolean buffering = false; public boolean preloadComplete = false; public DateTime startTime; public DateTime endTime; public WidgetOptions options; public boolean loaded = false; public boolean stopped = false; public boolean preloadRequested = false; public int marginLeft = 0; public int marginTop = 0; public int widthPx = 0; public int heightPx = 0; public RegionPlayer widgetData; public boolean showStats = true; public Location lastLocation = null; public BasePlayer nextWidget; public final MediaTask preloadTask = new MediaTask(this, 1);

    /**
     * Stops the child at childIndex, advances the index and starts the next child if one is left.
     * childIndex must already point at a valid child, or get throws: at -1 it fails before
     * anything stops. With 2 children and childIndex 1, child 1 stops, the index becomes 2 and
     * nothing more starts.
     */
    public static void startNextChild(BasePlayer basePlayer) throws Exception {
        if (basePlayer.children != null && basePlayer.children.size() != 0) {
            ((AudioPlayer) basePlayer.children.get(basePlayer.childIndex)).stop();
            basePlayer.childIndex++;
            if (basePlayer.childIndex < basePlayer.children.size()) {
                ((AudioPlayer) basePlayer.children.get(basePlayer.childIndex)).start(0);
            }
        }
    }

    /**
     * The expiry timer: the region moves on to its next widget.
     */
    public void expire() {
        try {
            // The exception is logged and swallowed, so it never propagates out of the Runnable
            // that the handler runs.
            this.widgetData.mediaExpired();
        } catch (Exception ex) {
            Log2.tag("XFA:Media").error("expire: %s, e: %s", describe(), ex.getMessage());
        }
    }

    public final void addViewToScene() {
        Log2.tag("Scene").verbose("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s", describe(), this.widgetData.layer, this.widgetData.layer, this.widgetData.stub == null ? this.widgetData.layer : this.widgetData.scene.root.indexOfChild(this.widgetData.stub), Integer.valueOf(this.scene.root.getChildCount()));
        View view = getView();
        // With no view, nothing is added and only an error is logged.
        if (view == null) {
            Log2.tag("Scene").error("addViewToScene: %s, view is null. Widget type is %s.", describe(), this.widgetType);
        } else if (this.scene.root.getChildCount() < this.widgetData.layer) {
            Scene sceneManager = this.scene;
            sceneManager.getClass();
            view.setTag(getViewTag());
            sceneManager.root.addView(view);
        } else {
            Scene sceneManager2 = this.scene;
            int index = this.widgetData.layer;
            sceneManager2.getClass();
            view.setTag(getViewTag());
            sceneManager2.root.addView(view, index);
        }
    }

    /**
     * Keeps the rect's width and height and moves the view just outside the region on the axis it
     * will enter along. Only one coordinate changes; the other keeps the rect's value. In a region
     * 1920 wide, direction W gives left = 1920.
     */
    public final void applyOffScreenLayout(ScreenRect hitArea) {
        Log2.tag("XFA:Media").verbose("positionOffScreen: %s, in = %s", describe(), hitArea.describe());
        int width = hitArea.width;
        int height = hitArea.height;
        int top = hitArea.top;
        int left = hitArea.left;
        // An empty or missing direction falls to the default case, which is left = -width.
        String direction = this.options.getOptionOr("transInDirection", "");
        // Place the view just outside the region, on the side it enters from.
        if (this.options.isAnimationType("transIn")) {
            direction.getClass();
            switch (direction) {
                case "N":
                    top = this.widgetData.height;
                    break;
                case "S":
                    top = -this.widgetData.height;
                    break;
                case "W":
                    left = this.widgetData.width;
                    break;
                default:
                    left = -this.widgetData.width;
                    break;
            }
        } else {
            // Without a recognised transIn animation, the view is parked off the left edge.
            left = -this.widgetData.width;
        }
        View view = getView();
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        Log2.tag("XFA:Media").verbose("positionOffScreen: %s, out = %s", describe(), width + "x" + height + "(" + top + "," + left + ")");
    }

    /**
     * Must run before start, because start and startStats read duration, widgetData and showStats.
     * regionId is copied from widgetData, so widgetData must not be null. mediaType and widgetType
     * both receive the widget type.
     */
    public final void configure(final RegionPlayer widgetData, final String mediaId, final String widgetType, final int marginLeft, final int marginTop, final int widthPx, final int heightPx, final int duration, final boolean showStats, final WidgetOptions options) {
        this.mediaType = widgetType;
        this.regionId = widgetData.regionId;
        this.mediaId = mediaId;
        this.widgetType = widgetType;
        this.widgetData = widgetData;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.duration = duration;
        this.showStats = showStats;
        this.options = options;
    }

    /**
     * Marks the player not ready, empties and drops its options map, destroys each child audio
     * player and nulls the shared references. After this, start, stop or the scene methods would
     * dereference the nulled fields.
     */
    public void destroy() {
        Log2.tag("XFA:Media").verbose("preDestroy: %s - %s", this.mediaId, this.widgetType);
        setReady(false);
        if (this.options != null) {
            final WidgetOptions options = this.options;
            options.options.clear();
            options.options = null;
        }
        if (this.children != null) {
            for (final AudioPlayer audioPlayer : (ArrayList<AudioPlayer>) this.children) {
                audioPlayer.destroy();
            }
            this.children.clear();
            this.children = null;
        }
        this.options = null;
        this.widgetData = null;
        this.player = null;
        this.scene = null;
        this.handler = null;
    }

    public final String getMediaId() {
        return this.mediaId;
    }

    public final String describe() {
        // Builds the label "type, mediaId: id(uniqueId)" that the logs and the stat event keys
        // use.
        return CommonUtils.appendIntAndString(new StringBuilder().append(this.mediaType).append(", mediaId: ").append(this.mediaId).append("("), this.uniqueId, ")");
    }

    /**
     * The base version only flags that preload has finished; subclasses extend it. It is reached
     * through MediaTask action 2 on the UI thread.
     */
    public void prepare() {
        this.preloadComplete = true;
    }

    public abstract View getView();

    public abstract boolean isDone();

    public abstract boolean isPlayable();

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Reads under stateLock because setReady can be called from a background thread, such as the
     * package extraction thread.
     */
    public final boolean isReady() {
        boolean ready;
        synchronized (this.stateLock) {
            ready = this.ready;
        }
        return ready;
    }

    public void initialize() {
        this.ready = true;
    }

    /**
     * elapsedMillis is how much of the widget has already played. The expiry is armed for what
     * remains, and child audio starts only after the timer is posted.
     */
    public void start(final int elapsedMillis) throws Exception {
        Log2.tag("XFA:Media").verbose("start: %s", this.describe());
        this.preloadComplete = false;
        this.paused = false;
        this.expiredByTimer = false;
        // A handler created here is owned by this instance, which lets stop cancel the expiry on
        // it.
        if (this.handler == null) {
            this.handler = new Handler();
            this.ownsHandler = true;
        }
        this.startStats();
        // A duration of 0 is treated as 10 seconds.
        if (this.duration == 0) {
            this.duration = 10;
        }
        this.startMillis = SystemClock.uptimeMillis();
        // Example: a duration of 15 and elapsedMillis 4000 give 11000 ms. Elapsed 20000 gives
        // -5000, which is not positive, so the full 15000 ms plays again.
        int duration = this.duration * 1000 - elapsedMillis;
        if (duration <= 0) {
            duration = this.duration * 1000;
        }
        this.endMillis = this.startMillis + (long) duration;
        final LogForest tag = Log2.tag("XFA:Media");
        final Object[] array = new Object[4];
        array[0] = this.describe();
        array[1] = duration;
        array[2] = this.startMillis;
        array[3] = this.endMillis;
        tag.verbose("start: %s, remainingDuration: %s, start: %s, end: %s", array);
        this.handler.postDelayed(this.expiryRunnable, this.endMillis - this.startMillis);
        this.startChild();
    }

    /**
     * Pre-increments, so from -1 the first child (index 0) starts. Calling it again without a
     * reset moves to the next index. Once the index passes the end, get throws, the catch reports
     * the failure and childIndex goes back to -1.
     */
    public final void startChild() {
        if (this.children.size() > 0) {
            try {
                ++this.childIndex;
                ((AudioPlayer) this.children.get(this.childIndex)).start(0);
            } catch (Exception ex) {
                final LogWriter logWriter = new LogWriter(this.player.getApplicationContext(), "Media - Start", CommonUtils.appendExceptionMessage(ex, new StringBuilder("Unable to start child audio. E = ")));
                ErrorReporter2.dispatchLog(logWriter, true);
                this.childIndex = -1;
            }
        }
    }

    /**
     * Stamps the start time used by the impressions in stop. It takes a location snapshot only if
     * there are impression URLs, geo recording is on and a fix exists. With no region, as for
     * child audio, it posts no event.
     */
    public final void startStats() {
        this.statStart = new LocalDateTime();
        if (this.impressionUrls.size() > 0 && XmdsConfig.isRecordGeoLocationOnProofOfPlay && GeoManager.hasLocation) {
            this.lastLocation = GeoManager.lastLocation;
        }
        if (this.widgetData == null) {
            Log2.tag("XFA:Media").verbose("startStat: skipping stats as there is no region. Probably child audio.");
            return;
        }
        final PlaybackStateChangedEvent layoutEvent = new PlaybackStateChangedEvent("widget_start", this.showStats);
        // The key carries uniqueId, so the widget_start posted here and the widget_end posted in
        // stop share a key that no other instance has.
        layoutEvent.key = "W" + this.describe();
        layoutEvent.regionId = this.widgetData.regionId;
        layoutEvent.layoutId = this.widgetData.layoutId;
        layoutEvent.widgetId = this.mediaId;
        EventBus.getDefault().post(layoutEvent);
    }

    public void stop() {
        Log2.tag("XFA:Media").verbose("stop: %s", describe());
        // Impressions and widget_end go out only after a start and only once, because statStart is
        // cleared below. A second stop skips this block.
        if (this.statStart != null && this.widgetData != null) {
            // Each URL gets its own ImpressionSender with the start and end times. With geo
            // recording on, it also gets the current location and the snapshot taken at start.
            // Each sender runs on the xmdsExecutor.
            for (final String url : (ArrayList<String>) this.impressionUrls) {ImpressionSender impressionSender;
                if (XmdsConfig.isRecordGeoLocationOnProofOfPlay && GeoManager.hasLocation) {
                    impressionSender = new ImpressionSender(this.player.getApplicationContext(), url, this.statStart, new LocalDateTime(), GeoManager.lastLocation, this.lastLocation);
                } else {
                    impressionSender = new ImpressionSender(this.player.getApplicationContext(), url, this.statStart, new LocalDateTime());
                }
                ErrorReporter2.INSTANCE.xmdsExecutor.execute(impressionSender);
            }
            this.statStart = null;
            final PlaybackStateChangedEvent layoutEvent = new PlaybackStateChangedEvent("widget_end", this.showStats);
            layoutEvent.key = "W" + this.describe();
            layoutEvent.regionId = this.widgetData.regionId;
            layoutEvent.layoutId = this.widgetData.layoutId;
            layoutEvent.widgetId = this.mediaId;
            // statTags, such as the one createAdWidget adds, go on widget_end only, as criteria.
            if (this.statTags.size() > 0) {
                final Iterator<String> iterator = this.statTags.iterator();
                while (iterator.hasNext()) {
                    layoutEvent.criteria.add(iterator.next());
                }
            }
            EventBus.getDefault().post(layoutEvent);
        }
        // The expiry callback is removed only when this instance created the handler, in start or
        // ensureHandler.
        if (this.ownsHandler && this.handler != null) {
            this.handler.removeCallbacks(this.expiryRunnable);
        }
        // The bounds check skips the case of no child started (-1) and the case of an index past
        // the end. childIndex itself is not reset here.
        if (this.childIndex > -1 && this.childIndex < this.children.size()) {
            ((AudioPlayer) this.children.get(this.childIndex)).setReady(false);
            ((AudioPlayer) this.children.get(this.childIndex)).stop();
        }
        // Resets the stopped and preloadComplete flags so the same instance can start again.
        this.setStopped(false);
        this.preloadComplete = false;
        // A preload requested during playback runs once after stopping. It is posted 500 ms later
        // on a new Handler, which needs a Looper on the calling thread; when it fails, the error
        // is logged.
        if (this.preloadRequested) {
            Log2.tag("XFA:Media").verbose("stop: preload is requested, queuing preload.");
            this.preloadRequested = false;
            try {
                new Handler().postDelayed((Runnable)this.preloadTask, 500L);
            } catch (Exception ex) {
                Log2.tag("XFA:Media").error("stop: queued preload failed.");
            }
        }
    }

    public final void reportErrors() {
        if (!this.errorUrls.isEmpty()) {
            for (String url : (ArrayList<String>) this.errorUrls) {
                // Each error URL has its [ERRORCODE] placeholder replaced by 405, so
                // "...?e=[ERRORCODE]" becomes "...?e=405". This needs player to be non-null.
                final ImpressionSender impressionSender = new ImpressionSender(this.player.getApplicationContext(), url.replace("[ERRORCODE]", "405"), new LocalDateTime());
                ErrorReporter2.INSTANCE.xmdsExecutor.execute(impressionSender);
            }
        }
    }

    public final void ensureHandler() {
        if (this.handler == null) {
            this.handler = new Handler();
            this.ownsHandler = true;
        }
    }

    /**
     * Resets the same flags and handler as start, without arming a timer, sending stats or
     * starting children.
     */
    public final void prepareStart() {
        this.resetState();
        this.ensureHandler();
    }

    public final void resetState() {
        this.preloadComplete = false;
        this.paused = false;
        this.expiredByTimer = false;
    }

    /**
     * tick is an absolute uptime in milliseconds, the same base postAtTime uses. Any pending
     * expiry is removed first, so only one stays queued. Example: tick 10000 at uptime 9200
     * expires 800 ms later, and a tick already passed expires at once on the UI thread. Both paths
     * set expiredByTimer, and handler must exist already.
     */
    public final void expireAt(final long tick) {
        this.expireAtMillis = tick;
        final long uptimeMillis = SystemClock.uptimeMillis();
        final long delay = tick - uptimeMillis;
        Log2.tag("XFA:Media").verbose("expireAt: %s, expire after %s to make tick: %s", describe(), delay, tick);
        this.handler.removeCallbacks(this.expiryRunnable);
        if (delay <= 0L) {
            this.expiredByTimer = true;
            this.player.runOnUiThread(this.expiryRunnable);
        } else {
            this.expiredByTimer = true;
            this.handler.postAtTime(this.expiryRunnable, tick);
        }
    }

    public final String getParentWidgetId() {
        return this.options.getOptionOr("parentWidgetId", "");
    }

    /**
     * A mediaId that is null or not numeric, like the one createAdWidget assigns, yields 0.
     */
    public final int getMediaIntId() {
        try {
            return Integer.parseInt(this.mediaId);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public final String getViewTag() {
        // Example: region "r1", uniqueId 4521 and type image give "r1_4521_image".
        return this.regionId + "_" + this.uniqueId + "_" + this.widgetType;
    }

    public final void positionOffScreen() {
        Log2.tag("XFA:Media").verbose("positionOffScreen: %s, region dimensions.", describe());
        applyOffScreenLayout(widgetData.getBounds());
    }

    public final void removeViewFromScene() {
        // With no view this only logs. The view is tagged again before it is removed.
        Log2.tag("Scene").verbose("removeViewFromScene: %s, children: %s", describe(), Integer.valueOf(this.scene.root.getChildCount()));
        final View view = this.getView();
        if (view != null) {
            final Scene scene = this.scene;
            scene.getClass();
            view.setTag(this.getViewTag());
            scene.root.removeView(view);
        }
    }

    public final void setDuration(final int duration) {
        // Whole seconds since start, truncated: 12.4 s counts as 12.
        final int progress = (int)((SystemClock.uptimeMillis() - this.startMillis) / 1000L);
        final LogForest tag = Log2.tag("XFA:Media");
        final Object[] array = new Object[3];
        array[0] = this.describe();
        array[1] = duration;
        array[2] = progress;
        tag.verbose("setDuration: %s. duration: %s, progress: %s", array);
        // Example: a new duration of 30 with 12 seconds played re-arms the expiry for 18000 ms
        // from now.
        final int remaining = duration - progress;
        this.handler.removeCallbacks(this.expiryRunnable);
        if (this.duration <= 0) {
            this.expiredByTimer = true;
            this.player.runOnUiThread(this.expiryRunnable);
        } else {
            this.handler.postDelayed(this.expiryRunnable, remaining * 1000L);
        }
    }

    public final void setReady(final boolean ready) {
        synchronized (this.stateLock) {
            this.ready = ready;
        }
    }

    public void setStopped(final boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Types are matched case-sensitively, and a null type throws. video and localvideo pick their
     * class by the useExoPlayer setting. A videoin that matches neither device check falls through
     * to the later branches. Any other type under category html becomes StaticMedia, with true
     * only for "global"; anything else throws "Unknown Type".
     */
    public static BasePlayer createWidget(final String category, final String type) throws Exception {
        if (type.equals("image")) {
            return new ImageElement();
        }
        if (type.equals("video")) {
            if (XmdsConfig.useExoPlayer()) {
                return new UriMedia(1);
            }
            return new UriElement(1);
        }
        if (type.equals("localvideo")) {
            if (XmdsConfig.useExoPlayer()) {
                return new UriMedia(0);
            }
            return new UriElement(0);
        }
        if (type.equals("hls")) {
            return new UriMedia(2);
        }
        if (type.equals("text")) {
            return new WebPageMedia(2);
        }
        if (type.equals("webpage")) {
            return new WebPageMedia(3);
        }
        if (type.equals("flash")) {
            return new WebPageMedia(1);
        }
        if (type.equals("ticker")) {
            return new StaticMedia();
        }
        if (type.equals("embedded")) {
            return new WebPageMedia(0);
        }
        if (type.equals("datasetview")) {
            return new DelayedPlayer();
        }
        if (type.equals("shellcommand")) {
            return new ShellCommandMedia();
        }
        if (type.equals("audio")) {
            return new AudioPlayer();
        }
        if (type.equals("htmlpackage")) {
            // These fields are set before returning because prepare and extract rely on them.
            // extractTask runs extract on the extraction thread.
            final PackagedHtmlMedia packagedHtmlMedia = new PackagedHtmlMedia();
            packagedHtmlMedia.uri = "";
            packagedHtmlMedia.extractThread = null;
            packagedHtmlMedia.extracting = false;
            packagedHtmlMedia.startPending = false;
            packagedHtmlMedia.extractTask = packagedHtmlMedia::extract;
            packagedHtmlMedia.completeTask = new ExpiryTask(packagedHtmlMedia, 17);
            return packagedHtmlMedia;
        }
        if (type.equals("videoin") && DeviceUtils.isTpvDevice()) {
            return new HdmiSource(0);
        }
        if (type.equals("videoin") && DeviceUtils.wasChecked) {
            return new TvInputPlayer();
        }
        if (type.equals("spacer")) {
            return new HdmiSource(1);
        }
        if (type.equals("ssp")) {
            return new SspAdMedia();
        }
        if (category.equals("html")) {
            return new StaticMedia(type.equals("global"));
        }
        throw new Exception("Unknown Type");
    }

    /**
     * The creative's endpoint is the widget type. Category "native" means an unknown endpoint
     * throws instead of falling back to StaticMedia. The widget carries the creative's impression
     * and error URLs, shows no stats and takes its duration from the creative.
     */
    public static BasePlayer createAdWidget(final Player player, final Scene sceneManager, final RegionPlayer mediaItem, final AdCreative adCreative) throws Exception {
        final BasePlayer widget = createWidget("native", adCreative.endpoint);
        widget.player = player;
        widget.scene = sceneManager;
        final String statTag = "id: " + adCreative.name + ",adId:" + "null" + ",creativeId:" + adCreative.fileNameBase;
        widget.statTags.add(statTag);
        widget.impressionUrls.addAll(adCreative.childAds);
        widget.errorUrls.addAll(adCreative.callbackUrls);
        final HitArea hitArea = mediaItem.getBounds();
        final WidgetOptions options = new WidgetOptions();
        options.setOption("uri", adCreative.getFileName());
        widget.configure(mediaItem, "axe", adCreative.endpoint, hitArea.width, hitArea.height, hitArea.top, hitArea.left, AdCreative.parseDurationSeconds(adCreative.mediaType), false, options);
        return widget;
    }
}
