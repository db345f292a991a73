/*
 * Plays one screen region by cycling through an ordered list of widget players built from layout
 * XML. setRegionData parses each media node through parseMediaNode, groups cycle-playback widgets
 * by parent, and fills mediaList, with sequence indexing the playing entry. When a widget ends,
 * mediaExpired decides whether the region has expired or should move on. switchMedia then calls
 * startNext, which advances sequence or jumps to a pendingSequence set by changeToSequence, starts
 * the widget through startMedia, stops the outgoing one and preloads the next. initRegion or
 * setRegionData must run first, because most methods read layout and options, and destroy nulls
 * both.
 */
package app.scheduling;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.Scene;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import de.greenrobot.event.EventBus;
import app.quavalor.CommonUtils;
import app.dataconnector.EventSource;
import app.device.DeviceUtils;
import events.SyncSubScheduleNormalEvent;
import events.StartNextEvent;
import events.RegionMediaSwitchedEvent;
import app.exceptions.ScheduleException;
import org.joda.time.format.DateTimeFormatter;
import app.geometry.HitArea;
import app.stat.LogWriter;
import app.time.TimeUtils;

import lombok.SneakyThrows;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import player.video.AnimationListener;
import player.video.AudioPlayer;
import player.video.BasePlayer;
import player.video.MediaTask;
import player.video.WidgetOptions;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

public final class RegionPlayer {
    /**
     * Region-level options. setRegionData fills them from the region's option elements and adds
     * syncKey; later code reads loop, transitionType and syncKey from them.
     */
    public WidgetOptions options;
    public boolean hasActions = false;
    /**
     * Holds BasePlayer entries indexed by sequence. When a single widget loops, it can also hold a
     * cloned copy of that widget.
     */
    public ArrayList mediaList;
    public BasePlayer currentMedia;
    /**
     * When non-null, getCurrentMedia returns this instead of the mediaList entry. switchMedia
     * clears it and steps sequence back by one so the same slot is started again.
     */
    public BasePlayer navigatedMedia;

    public Player player;
    public final Scene scene;
    public ViewStub stub;
    /**
     * Unless a call is forced, preLoadNext does nothing while this is false. regionExit resets it
     * to false.
     */
    public Boolean isRunning = false;
    /**
     * Set when the region has nothing more to play or fails to start. startMedia also reads it to
     * decide whether a sync leader delays the start.
     */
    public Boolean isExpired = false;
    /**
     * Starts at -1, so the first increment in startNext lands on 0. Until then getCurrentMedia
     * cannot index mediaList.
     */
    public int sequence = -1;
    /**
     * Length of the last out-transition or the fallback delay chosen in stop. A later stop reuses
     * it, plus 200 ms, to time finishTransitionTask.
     */
    public long animationDuration = 0;

    /**
     * -1 means no jump is pending. Otherwise startNext jumps to this index once and then resets
     * it.
     */
    public int pendingSequence = -1;
    /**
     * Copied from layout.config.dirty in setRegionData. Sync leader and follower behaviour in this
     * class applies only when it is true.
     */
    public Boolean useSync = false;
    public int startDelay = 0;
    /**
     * Actions parsed from each in-date, non-clone media node. destroy clears it.
     */
    public final ArrayList actionList;

    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int layer = 1;
    public String regionId;

    public String layoutName;
    public int layoutId;
    public WidgetHitTester layout;
    /**
     * Number of playable widgets. It is set by addMedia and at the end of setRegionData before any
     * loop clone is appended, so it can be one less than mediaList.size().
     */
    public int mediaCount = 0;

    /**
     * stopWithTransition posts this 10 ms out. stop posts finishTransitionTask with its delay.
     */
    public final RegionTask stopTask = new RegionTask(this, 0);
    public final RegionTask finishTransitionTask = new RegionTask(this, 1);
    public final RegionTask unusedTask = new RegionTask(this, 2);

    public RegionPlayer(Player core, Scene scene) {
        mediaList = new ArrayList<>();
        actionList = new ArrayList<>();
        player = core;
        this.scene = scene;
    }

    /**
     * Moves playback to a requested sequence at a given tick. It sets pendingSequence, preloads
     * the target, and expires the current widget at tick, so the expiry path's startNext jumps to
     * the target. For an expired region it skips the reset loop and the sequence-0 shortcut.
     */
    public final void changeToSequence(int sequence, long tick, long videoPauseTick) {
        Log2.tag("XFA:Region")
                .verbose("changeToSequence: %s, sequence: %s, tick: %s, videoPauseTick: %s", describe(), sequence, tick, videoPauseTick);

        if ( ! isExpired ) {
            // Clears the preload flag for the target and every later widget so each can be
            // prepared again.
            for ( int index = sequence; index < mediaList.size(); index++ ) {
                BasePlayer child = (BasePlayer) mediaList.get(index);
                child.preloadRequested = false;
            }

            // The region is already on sequence 0 and stays there. The only change possible is a
            // later video pause tick on the first widget, and the method returns before any
            // expiry.
            if ( this.sequence == 0 && sequence == 0 ) {
                if ( videoPauseTick > tick ) {
                    Log2.tag("XFA:Region").debug("changeToSequence: %s, sequence is %s, already showing sequence 0, set videoPauseTick %s", describe(), sequence, videoPauseTick);
                    ( (BasePlayer) mediaList.get(0) ).remainingMillis = videoPauseTick;
                } else {
                    Log2.tag("XFA:Region").debug("changeToSequence: %s, sequence is %s, already showing sequence 0, do nothing.", describe(), sequence);
                }
                return;
            }
        } else {
            Log2.tag("XFA:Region").debug("changeToSequence: %s, sequence is %s, region already expired.", describe(), sequence);
        }

        pendingSequence = sequence;

        if ( this.sequence != sequence ) {
            Log2.tag("XFA:Region").debug("changeToSequence: %s, current sequence is %s, preloading %s.", describe(), this.sequence, sequence);
            preLoadNext(pendingSequence, videoPauseTick, false);
        }

        try {
            // getCurrentMedia throws while sequence is still -1, which this catch handles.
            getCurrentMedia().expireAt(tick);
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 1, "XFA:Region",
                    CommonUtils.appendExceptionMessage(e, new StringBuilder("changeToSequence: Exception expiring media: "))), true);
            // Dropping the pending jump means the next ordinary advance is not redirected to the
            // failed target.
            pendingSequence = -1;
        }
    }

    /**
     * Destroys every widget, clears actions, detaches the view stub from the scene root and nulls
     * references. Afterwards only describe works, because it uses layoutName and regionId, and
     * regionId is now null. Any method that touches mediaList, layout or options throws.
     */
    public final void destroy() {
        ArrayList mediaList = this.mediaList;
        Scene scene = this.scene;

        if (mediaList != null) {
            Iterator i = mediaList.iterator();

            while (i.hasNext()) {
                BasePlayer p = (BasePlayer) i.next();
                try {
                    // Each widget is destroyed in its own try, so one failure does not stop the
                    // others from being released.
                    p.destroy();
                } catch (Exception e) {
                    Log2.tag("XFA:Region").error("destroy: %s. Unable to Destroy Media, this is odd.", describe(), e.getMessage());
                }
            }

            mediaList.clear();
        } else {
            Log2.tag("XFA:Region").verbose("stop: %s. Media null, this is odd.", describe());
        }

        actionList.clear();

        try {
            Log2.tag("Scene").verbose("destroy: removeViewStub: %s, children: %s", describe(), scene.root.getChildCount());
            if (stub != null) {
                View v = this.stub;
                // The stub is tagged with the layout id before it is removed from the scene root.
                v.setTag(layoutId + "_stub");
                scene.root.removeView(v);
                stub = null;
            }
        } catch (Exception e) { }

        player = null;
        regionId = null;
        layout = null;
        this.mediaList = null;
        navigatedMedia = null;
        currentMedia = null;

        mediaCount = 0;
        // options must have been set by initRegion or setRegionData, or this line throws.
        this.options.options.clear();
        this.options.options = null;
        this.options = null;
    }

    public final BasePlayer getCurrentMedia() {
        // A navigated widget takes priority. Otherwise the call throws IndexOutOfBoundsException
        // when sequence is -1 or past the list.
        return ( navigatedMedia != null ) ? navigatedMedia : (BasePlayer) mediaList.get(sequence);
    }

    public final HitArea getBounds() {
        return new HitArea(width, height, x, y);
    }

    /**
     * Returns the first widget whose mediaId equals the decimal text of widgetId, or null. Ids
     * generated as "x" plus a random number never match.
     */
    public final BasePlayer findMediaById(int widgetId)
    {
        Iterator i = mediaList.iterator();

        while ( i.hasNext() ) {
            BasePlayer child = (BasePlayer) i.next();
            if ( child.mediaId.equals("" + widgetId) ) {
                return child;
            }
        }

        return null;
    }

    /**
     * A widget is kept only if it reports ready after initialize. An unready widget is destroyed
     * and not counted, so mediaCount always matches what addMedia added.
     */
    public final void addMedia(BasePlayer media) {
        media.initialize();
        if ( !media.isReady() ) {
            media.destroy();
            return;
        }
        mediaList.add(media);
        mediaCount++;
    }

    public final String describe()
    {
        return layoutName + ", regionId: " + regionId;
    }

    /**
     * Runs when the playing widget finishes. It is synchronized, so two expiries cannot
     * interleave. Unless a widget was navigated to, it first applies the sync-timeout and
     * region-expiry rules. It then either stops the widget with its out transition or switches
     * straight to the next widget.
     */
    public final synchronized void mediaExpired() throws Exception
    {
        if ( navigatedMedia == null ) {
            Log2.tag("XFA:Region").verbose("mediaExpired: %s, sequence is %s", describe(), sequence);
            if ( XmdsConfig.isSyncFollower() && useSync ) {
                boolean timeout = true;
                DateTime lastSync = Xibo.lastSyncTime;

                // With no recorded sync time, timeout stays true and normal scheduling is
                // requested at once.
                if ( lastSync != null ) {
                    // Make a time value 60 seconds after the "last" sync, and calculate the current time.

                    BaseDateTime syncTimeoutSeconds16 = lastSync.plusSeconds(60);
                    DateTime nowDate = new DateTime();
                    long now_MS = TimeUtils.getMillis(nowDate);
                    // Example: the last sync was at T and now is T+65 s. T+60 s is earlier than
                    // now, so timeout is true. Execution carries on afterwards; the event only
                    // changes scheduling mode.
                    timeout = syncTimeoutSeconds16.getMillis() < now_MS;
                }

                if ( timeout ) {
                    Log2.tag("XFA:Region").info("mediaExpired: %s, last sync message is old, reverting to normal scheduling");
                    EventBus.getDefault().post(new SyncSubScheduleNormalEvent());
                }
            }

            // A single widget without region loop marks the region expired and returns, without
            // stopping or switching the widget.
            if ( mediaCount == 1 && !options.getOptionOr("loop", "0").equals("1") ) {
                isExpired = true;
                layout.notifyRegionExpired(regionId);
                return;
            }

            // sequence+2 > mediaCount means the last widget just ended. For example, with
            // mediaCount 3 and sequence 2, 4 > 3 holds. A pending jump skips this check. If the
            // layout reports that it has expired as a whole, nothing more is done; otherwise the
            // region keeps cycling from the start.
            if ( sequence + 2 > mediaCount && pendingSequence == -1 ) {
                Log2.tag("XFA:Region").verbose("mediaExpired: %s, this Region has expired.", describe());
                isExpired = true;

                if ( layout.notifyRegionExpired(regionId) ) {
                    Log2.tag("XFA:Region").verbose("mediaExpired: %s, the whole Layout has expired, doing nothing.", describe());
                    return;
                }

                Log2.tag("XFA:Region").verbose("mediaExpired: %s, the Layout has not expired, will continue.", describe());
            }
        } else {
            Log2.tag("XFA:Region").verbose("mediaExpired: %s, navigated widgetId: %s", describe(), navigatedMedia.mediaId);
        }

        currentMedia = getCurrentMedia();
        // A finished widget with a transOut animation is stopped through stopWithTransition. Any
        // other widget switches at once.
        boolean hasTransition = currentMedia.isDone() && currentMedia.options.isAnimationType("transOut");
        if ( ! hasTransition ) {
            try {
                if ( XmdsConfig.isSyncLeader() && useSync ) {
                    // The outgoing widget is marked stopped, and MediaTask code 3 is posted after
                    // a delay: syncSwitchDelay for a sync leader, 300 ms for gapless. If isStopped
                    // then reports true, switchMedia does not stop the widget immediately.
                    currentMedia.setStopped(true);
                    new Handler().postDelayed(new MediaTask(currentMedia, 3), XmdsConfig.syncSwitchDelay);
                } else if ( shouldUseGapLess() ) {
                    currentMedia.setStopped(true);
                    new Handler().postDelayed(new MediaTask(currentMedia, 3), 300L);
                }
                switchMedia();
            } catch (Exception e) {
                Log2.tag("XFA:Region").error("Exception calling stop. e = %s", e.getMessage());
            }
        } else {
            stopWithTransition();
        }
    }

    public final void preLoad()
    {
        Log2.tag("XFA:Region").verbose("preLoad: %s", describe());
        // Preloading is handed to the UI thread as RegionTask code 3.
        player.runOnUiThread(new RegionTask(this, 3));
    }

    /**
     * Prepares one widget ahead of time. Only a ready widget whose preloadComplete flag is false
     * gets prepare(). Exceptions, such as one from an empty list, are logged and not rethrown.
     */
    public final void preLoadNext(int sequence, long videoPauseTick, boolean forced) {
        try {
            Log2.tag("XFA:Region")
                    .verbose("preLoadNext: %s, sequence = %s. force = %s, videoPause = %s", describe(), sequence, forced, videoPauseTick);

            if ( !this.isRunning && !forced ) {
                return;
            }

            // An index past the end wraps to 0. For example, with 3 widgets a request for sequence
            // 3 preloads index 0.
            if (sequence + 1 > this.mediaList.size()) {
                sequence = 0;
            }

            if ((( BasePlayer ) this.mediaList.get(sequence)).isReady()) {
                BasePlayer media = (BasePlayer) this.mediaList.get(sequence);
                boolean preloadComplete;

                // The preloadComplete flag is read under the media's stateLock.
                synchronized ( media.stateLock ) {
                    preloadComplete = media.preloadComplete;
                }

                if (!preloadComplete) {
                    ((BasePlayer) this.mediaList.get(sequence)).prepare();

                    // A positive videoPauseTick is copied only to video widgets, to hold them
                    // until that tick.
                    if (videoPauseTick > 0L && ((BasePlayer) this.mediaList.get(sequence)).widgetType.equalsIgnoreCase("video")) {
                        ((BasePlayer) this.mediaList.get(sequence)).remainingMillis = videoPauseTick;
                    }

                    return;
                }
            }

            Log2.tag("XFA:Region").verbose("preLoadNext: %s, media not initialised or already preloaded", describe());
        } catch (Exception e) {
            Log2.tag("XFA:Region").error("preLoadNext: %s, exception pre-loading media: %s", describe(), e.getMessage());
        }

    }

    /**
     * Builds one widget player from the media node at index, or returns null. It returns null when
     * the node is not an element, the widget type cannot be created, the widget is outside its
     * date window, or it does not become ready. A missing or non-numeric duration attribute throws
     * NumberFormatException out of this method.
     */
    public final BasePlayer parseMediaNode(NodeList media, int width, int height, int index, boolean isClone)
    {
        Node e = media.item(index);
        if ( e instanceof Element ) {
            Element mediaNode = (Element) e;
            String type = mediaNode.getAttribute("type");
            String render = mediaNode.getAttribute("render");
            String mediaId = mediaNode.getAttribute("id");
            int duration = Integer.parseInt(mediaNode.getAttribute("duration"));

            if (Strings.isNullOrEmpty(mediaId)) {
                // A node without an id gets a random "x"-prefixed id so it still has one.
                mediaId = "x" + new Random().nextLong();
            }

            boolean statEnabled;
            if (mediaNode.hasAttribute("enableStat") && mediaNode.getAttribute("enableStat").equals("0")) {
                statEnabled = false;
            } else {
                statEnabled = true;
            }

            boolean enableStat;
            // Stats are off for the layout file named 0.xlf and for nodes with enableStat="0".
            // Otherwise they are on.
            if ( layout.fileName.equals("0.xlf") ) {
                enableStat = false;
            } else {
                enableStat = statEnabled;
            }

            // An options child and a raw child are expected here. item(0) returns null when a tag
            // is absent, and getChildNodes would then throw.
            Node optionsNode = mediaNode.getElementsByTagName("options").item(0);
            Node rawNode = mediaNode.getElementsByTagName("raw").item(0);
            NodeList optionList = optionsNode.getChildNodes();
            NodeList rawList = rawNode.getChildNodes();
            WidgetOptions opts = new WidgetOptions();

            int j;
            Node mCR;
            Element node2;

            for ( j = 0; j < optionList.getLength(); j++ ) {
                mCR = optionList.item(j);
                if ( mCR instanceof Element ) {
                    node2 = (Element) mCR;
                    opts.setOption(node2.getTagName(), node2.getTextContent());
                }
            }

            // Raw entries are applied after the options entries, so for the same tag name the raw
            // value is set last.
            for ( j = 0; j < rawList.getLength(); j++ ) {
                mCR = rawList.item(j);
                if ( mCR instanceof Element ) {
                    node2 = (Element) mCR;
                    opts.setOption(node2.getTagName(), node2.getTextContent());
                }
            }

            // Layout-level values and node attributes are added after the node's own options. An
            // absent attribute is passed as the empty string that getAttribute returns.
            opts.setOption("scaleFactor", this.layout.scale + "");
            opts.setOption("background-color", this.layout.backgroundColour);
            opts.setOption("background-image", this.layout.backgroundImage);
            opts.setOption("originalWidth", width + "");
            opts.setOption("originalHeight", height + "");
            opts.setOption("cyclePlayback", mediaNode.getAttribute("cyclePlayback"));
            opts.setOption("isRandom", mediaNode.getAttribute("isRandom"));
            opts.setOption("playCount", mediaNode.getAttribute("playCount"));
            opts.setOption("parentWidgetId", mediaNode.getAttribute("parentWidgetId"));

            if (mediaNode.hasAttribute("fileId")) {
                opts.setOption("fileId", mediaNode.getAttribute("fileId"));
            }

            // Only the first audio element is read. Each of its child elements becomes a separate
            // options set with duration 0, attached later as an audio child player.
            NodeList audioNode = mediaNode.getElementsByTagName("audio");
            ArrayList audioOptions = new ArrayList();
            if ( audioNode.getLength() > 0 ) {
                NodeList audioList = audioNode.item(0).getChildNodes();

                for ( int soundCount = 0; soundCount < audioList.getLength(); soundCount++ ) {
                    Node node = audioList.item(soundCount);

                    if ( node instanceof Element ) {
                        Element element = (Element) node;
                        WidgetOptions audioOpts = new WidgetOptions();
                        audioOpts.setOption("duration", "0");
                        audioOpts.setOption("loop", element.getAttribute("loop"));
                        audioOpts.setOption("volume", element.getAttribute("volume"));
                        audioOpts.setOption("uri", element.getTextContent());
                        audioOptions.add(audioOpts);
                    }
                }
            }

            BasePlayer p;
            try {
                p = BasePlayer.createWidget(render, type);
            } catch (Exception exception) {
                Log2.tag("XFA:Region").debug("processNode: cannot initialise widget. e: %s", exception.getMessage());
                return null;
            }

            p.player = player;
            p.scene = scene;
            // The widget is placed with the region's own position and size; the layout width and
            // height travel only as the originalWidth and originalHeight options.
            p.configure(this, mediaId, type, x, y, this.width, this.height, duration, enableStat, opts);

            // Dates must match yyyy-MM-dd HH:mm:ss. A value that fails to parse is logged, and the
            // start or end time keeps whatever value it had.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            if ( mediaNode.hasAttribute("fromDt") ) {
                try {
                    p.startTime = fmt.parseDateTime(mediaNode.getAttribute("fromDt"));
                } catch (Exception exception) {
                    ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 1, "XFA:Region",
                            CommonUtils.appendExceptionMessage(exception, new StringBuilder("setRegionData: Unable to parse fromDt: "))), true);
                }
            }

            if ( mediaNode.hasAttribute("toDt") ) {
                try {
                    p.endTime = fmt.parseDateTime(mediaNode.getAttribute("toDt"));
                } catch (Exception exception) {
                    ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 1, "XFA:Region",
                            CommonUtils.appendExceptionMessage(exception, new StringBuilder("setRegionData: Unable to parse toDt: "))), true);
                }
            }

            // A missing start or end is replaced by a date 10 years in the past or the future, so
            // an open bound always passes. Both comparisons are strict, so a fromDt equal to the
            // current millisecond fails.
            DateTime now = new DateTime();
            BaseDateTime buildTime = p.startTime;
            if ( buildTime == null ) {
                DateTime fallback = new DateTime();
                buildTime = fallback.minusYears(10);
            }
            DateTime expireTime = p.endTime;
            if ( expireTime == null ) {
                DateTime fallback = new DateTime();
                expireTime = fallback.plusYears(10);
            }

            long fromDtTick = buildTime.getMillis();
            if ( now.getMillis() > fromDtTick ) {
                long toDtTicks = TimeUtils.getMillis(expireTime);
                if ( now.getMillis() < toDtTicks ) {
                    // Clones skip action parsing so the same node's actions are not added twice.
                    if ( !isClone ) {
                        try {
                            actionList.addAll(EventSource.createFromNodeList(DeviceUtils.getActionNodes(mediaNode), this.width, this.height, this.x, this.y, hasActions));
                        } catch (Exception exception) {
                            Log2.tag("XFA:Region").debug("processNode: failed to parse actions. e = %s", exception.getMessage());
                        }
                    }

                    p.initialize();
                    if (!p.isReady()) {
                        Log2.tag("XFA:Region").debug("processNode: %s. Media will not initialise.", describe());
                        p.destroy();
                        return null;
                    }

                    // Each audio option set becomes an AudioPlayer tied to this widget as its
                    // parent. Only players that report ready are added to the widget's children.
                    Iterator soundList = audioOptions.iterator();

                    while ( soundList.hasNext() ) {
                        WidgetOptions audioOpts = (WidgetOptions) soundList.next();

                        AudioPlayer player = new AudioPlayer();
                        player.player = this.player;
                        player.scene = scene;
                        player.parentWidget = p;
                        player.description = p.describe();
                        player.parentUniqueId = p.uniqueId;
                        player.widgetType = "audio";
                        player.widgetData = null;
                        player.marginLeft = 0;
                        player.marginTop = 0;
                        player.widthPx = 0;
                        player.heightPx = 0;
                        player.duration = 0;
                        player.showStats = false;
                        player.options = audioOpts;
                        player.initialize();
                        if ( player.isReady() ) {
                            p.children.add(player);
                        } else {
                            Log2.tag("XFA:Region").debug("processNode: %s. Child Audio Media not initialised.", describe());
                        }
                    }

                    audioOptions.clear();

                    return p;
                }
            }

            // Reached when the widget falls outside its date window. The skip is logged at level 2
            // and null is returned.
            ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 2, "XFA:Region",
                    CommonUtils.concatThree("setRegionData: media ", mediaId, " not in date, skipping.")), true);
        }

        return null;
    }

    /**
     * Stops the current widget if the region is running, then destroys and clears every widget and
     * marks the region stopped. Finally, while holding the layout's lock, it destroys the layout
     * unless that is already done. Every failure is caught and logged, so callers never see an
     * exception.
     */
    public final void regionExit() {
        try {
            if ( isRunning ) {
                try {
                    getCurrentMedia().stop();
                } catch (Exception e) {
                    Log2.tag("XFA:Region").debug("regionExit: %s. Exception stopping media in region exit at sequence %s. e = %s", describe(), sequence, e.getMessage());
                }
            }

            if ( mediaList != null ) {
                Iterator i = mediaList.iterator();

                while ( i.hasNext() ) {
                    BasePlayer p = (BasePlayer) i.next();

                    try {
                        p.destroy();
                    } catch (Exception e2) {
                        Log2.tag("XFA:Region").debug("regionExit: %s. Exception cleaning up media, e =  %s", describe(), e2.getMessage());
                    }
                }

                // The list is cleared but not nulled, so later calls find an empty list rather
                // than null.
                mediaList.clear();
            }

            isRunning = false;

            Log2.tag("XFA:Region").verbose("regionExit: %s", describe());

            synchronized ( layout ) {
                Log2.tag("XFA:Layout").verbose("notifyRegionExited: %s", layout.describe());
                if ( !layout.isDestroyed() ) {
                    layout.destroy();
                }
            }
        } catch (Exception e) {
            Log2.tag("XFA:Region").debug("regionExit: %s, error: %s", describe(), e.getMessage());
        }

    }

    /**
     * Sets identity and geometry and gives the region empty options, without parsing any media.
     * mediaList therefore stays as it is.
     */
    public final void initRegion(WidgetHitTester layout, String regionId, int x, int y, int width, int height, int layer) {
        layoutName = layout.describe();
        layoutId = layout.layoutId;
        this.regionId = regionId;
        this.layout = layout;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = layer;
        options = new WidgetOptions();
    }

    /**
     * Fills the region from layout XML. It reads region options, picks the sync key, builds
     * widgets from every media node, and chooses one widget per cycle-playback group. If only one
     * widget results and region loop is on, it appends a clone.
     */
    public final void setRegionData(WidgetHitTester layout, String layer, int x, int y, int width, int height, int zIndex, NodeList mediaNodes, NodeList regionOptions, int layoutWidth, int layoutHeight, String syncKey) {
        layoutName = layout.describe();
        layoutId = layout.layoutId;
        regionId = layer;
        this.layout = layout;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = zIndex;

        if ( regionOptions.getLength() > 0 ) {
            WidgetOptions opts = new WidgetOptions();
            for ( int nodeCount = 0; nodeCount < regionOptions.getLength(); nodeCount++ ) {
                NodeList optionNodes = regionOptions.item(nodeCount).getChildNodes();

                for ( int optionCount = 0; optionCount < optionNodes.getLength(); optionCount++ ) {
                    Node o = optionNodes.item(optionCount);
                    if ( o instanceof Element ) {
                        Element option = (Element) o;
                        // Only option elements whose grandparent node is named region are applied.
                        // Option lists nested under other parents are ignored.
                        if ( option.getParentNode().getParentNode().getNodeName().equals("region") ) {
                            opts.setOption(option.getTagName(), option.getTextContent());
                        }
                    }
                }
            }
            options = opts;
        } else {
            options = new WidgetOptions();
        }

        useSync = layout.config.dirty;
        // An empty or null syncKey falls back to the region id.
        options.setOption("syncKey", Strings.isNullOrEmpty(syncKey) ? regionId : syncKey);
        Hashtable widgetList = new Hashtable();
        // The flat list keeps the order of the media nodes. A cycle group adds only its first
        // member to it, as a placeholder, while the full group is stored under its parentWidgetId
        // key.
        widgetList.put("flat", new ArrayList());

        // Cycle playback widgets are grouped by parent widget; only the first of each group goes into the flat list.
        for (int mediaCount = 0; mediaCount < mediaNodes.getLength(); mediaCount++) {
            BasePlayer p = parseMediaNode(mediaNodes, layoutWidth, layoutHeight, mediaCount, false);

            if ( p != null ) {
                if ( p.options.getBooleanOption("cyclePlayback") ) {
                    if ( !widgetList.containsKey(p.getParentWidgetId()) ) {
                        widgetList.put(p.getParentWidgetId(), new ArrayList());
                        ((ArrayList) widgetList.get("flat")).add(p);
                    }
                    ((ArrayList) widgetList.get(p.getParentWidgetId())).add(p);
                } else {
                    ((ArrayList) widgetList.get("flat")).add(p);
                }
            }
        }

        // For each cycle group, pick the widget to play this time using the cached index and play count.
        Iterator z = ((ArrayList) widgetList.get("flat")).iterator();
        while ( z.hasNext() ) {
            BasePlayer p = (BasePlayer) z.next();
            if ( p.options.getBooleanOption("cyclePlayback") ) {
                FileManager cache = FileManager.getInstance(player.getApplicationContext());
                String widgetId = p.getParentWidgetId();
                // The FileManager cache keeps, per parent widget id, the last chosen index in
                // fileTimes and the plays of that choice in fileRefs. Absence means index -1, so
                // the first build picks index 0, or a random one.
                int index = cache.fileTimes.containsKey(widgetId) ? (Integer) cache.fileTimes.get(widgetId) : -1;

                // With playCount above 1, the stored choice is replayed until it has played
                // playCount times. Example with playCount 2 and 3 members: the builds choose 0, 0,
                // 1, 1, 2, 2, 0 and so on. With playCount 1 or less, every build advances or picks
                // at random.
                if ( index > -1 && p.options.getIntOption(0, "playCount") > 1 ) {
                    String container = p.getParentWidgetId();
                    int widgetPlayCount = cache.fileRefs.containsKey(container) ? (Integer) cache.fileRefs.get(container) : 0;

                    if ( widgetPlayCount < p.options.getIntOption(0, "playCount") ) {
                        this.mediaList.add(((ArrayList) widgetList.get(p.getParentWidgetId())).get(index));
                    } else {
                        int count = ((ArrayList) widgetList.get(p.getParentWidgetId())).size();
                        if ( p.options.getBooleanOption("isRandom") ) {
                            index = new Random().nextInt(count);
                        } else {
                            ++index;
                            if ( index >= count ) {
                                index = 0;
                            }
                        }

                        this.mediaList.add(((ArrayList) widgetList.get(p.getParentWidgetId())).get(index));
                        String widgetId1 = p.getParentWidgetId();
                        if ( cache.fileTimes.containsKey(widgetId1) ) {
                            cache.fileTimes.remove(widgetId1);
                        }

                        cache.fileTimes.put(widgetId1, index);
                        if ( cache.fileRefs.containsKey(widgetId1) ) {
                            cache.fileRefs.remove(widgetId1);
                        }

                        // Choosing a new member resets its play count to 0. The increment below
                        // then records this build as its first play.
                        cache.fileRefs.put(widgetId1, 0);
                    }
                } else {
                    int count = ((ArrayList) widgetList.get(p.getParentWidgetId())).size();
                    if ( p.options.getBooleanOption("isRandom") ) {
                        index = new Random().nextInt(count);
                    } else {
                        ++index;
                        if ( index >= count ) {
                            index = 0;
                        }
                    }

                    this.mediaList.add(((ArrayList) widgetList.get(p.getParentWidgetId())).get(index));
                    String widgetId1 = p.getParentWidgetId();
                    if ( cache.fileTimes.containsKey(widgetId1) ) {
                        cache.fileTimes.remove(widgetId1);
                    }

                    cache.fileTimes.put(widgetId1, index);
                    if ( cache.fileRefs.containsKey(widgetId1) ) {
                        cache.fileRefs.remove(widgetId1);
                    }

                    cache.fileRefs.put(widgetId1, 0);
                }

                String widgetId2 = p.getParentWidgetId();
                int playCount = 0;
                if ( cache.fileRefs.containsKey(widgetId2) ) {
                    playCount = (Integer) cache.fileRefs.get(widgetId2);
                    cache.fileRefs.remove(widgetId2);
                }
                // The count for the group is increased after every build that uses this group,
                // whether the choice was replayed or new.
                cache.fileRefs.put(widgetId2, playCount + 1);
            } else {
                this.mediaList.add(p);
            }
        }

        // mediaCount is fixed before the clone is added. A looping single widget therefore keeps
        // mediaCount 1 while mediaList holds 2 entries.
        this.mediaCount = this.mediaList.size();
        if ( this.mediaCount == 1 &&  options.getOptionOr("loop", "0").equals("1") ) {
            Log2.tag("XFA:Region").debug("set_regionData: %s, Region Loop is enabled and only 1 node is present. Cloning it.", describe());
            this.mediaList.add(parseMediaNode(mediaNodes, layoutWidth, layoutHeight, 0, true));
        }
    }

    /**
     * Decides whether the outgoing widget should be stopped after a short delay rather than at
     * once, judged by the next widget in order (wrapping). It returns false for a navigated
     * widget. It also returns false for a next video when multiple decoders are off. Otherwise it
     * returns true for transIn animations, videos and images, and true when any exception occurs.
     */
    public final boolean shouldUseGapLess()
    {
        if ( navigatedMedia != null ) {
            return false;
        }

        try {
            int nextSequence = sequence + 1;
            if ( nextSequence >= mediaList.size() ) {
                nextSequence = 0;
            }

            BasePlayer p = (BasePlayer) mediaList.get(nextSequence);
            return p.widgetType.equals("video") && !XmdsConfig.shouldUseMultipleDecoders()
                    ? false
                    : p.options.isAnimationType("transIn") || p.widgetType.equals("video") || p.widgetType.equals("image");
        } catch (Exception e) {
            Log2.tag("XFA:Region").debug(CommonUtils.appendExceptionMessage(e, new StringBuilder("shouldUseGapLess: defaulting true, e = ")));
            return true;
        }
    }

    /**
     * Starts a widget, coordinating with followers when this region is sync leader. The start tick
     * is on the uptime clock; postAtTime uses the same base. Example: uptime 50000,
     * syncSwitchDelay 500, syncVideoPauseDelay 200 gives tick 50500 and videoPauseTick 50700.
     */
    public final void startMedia(BasePlayer media) throws Exception
    {
        if ( useSync && XmdsConfig.isSyncLeader() ) {
            // Only the very first start, at sequence 0 before any expiry, runs without delay.
            long startDelay = isExpired || sequence != 0 ? XmdsConfig.syncSwitchDelay : 0L;

            long tick = SystemClock.uptimeMillis() + startDelay;
            long videoPauseTick = tick + XmdsConfig.syncVideoPauseDelay;

            Log2.tag("XFA:Region").verbose("startNext: %s, start at %s which is a %s delay", describe(), tick, startDelay);
            // Followers receive the layout priority, the sequence, the sync key and both ticks in
            // one event.
            EventBus.getDefault().post(new StartNextEvent(layout.config.priority, sequence, options.getOptionOr("syncKey", regionId), tick, videoPauseTick));

            if ( media.widgetType.equalsIgnoreCase("video") ) {
                Log2.tag("XFA:Region").verbose("startNext: %s, pausing video until %s", describe(), videoPauseTick);
                Log2.tag("XFA:Media").verbose("pauseUntilTick: %s, tick: %s", media.describe(), videoPauseTick);
                media.remainingMillis = videoPauseTick;
            }

            if ( startDelay > 0L ) {
                Log2.tag("XFA:Media").verbose("startWithDelay: %s, tick: %s", media.describe(), tick);
                // A delayed start is prepared now and posted as MediaTask code 0 on the widget's
                // own handler at the target tick.
                media.prepareStart();
                media.handler.postAtTime(new MediaTask(media, 0), tick);
            } else {
                media.start(0);
            }
        } else {
            media.start(0);
        }
    }

    /**
     * Advances to the next widget and starts it, retrying on failure. With ignoreSequence false,
     * landing back on the previous index counts as a failure. Once attempts exceed the list size,
     * the region is marked expired, or, if ignoreSequence is set, ScheduleException is thrown
     * undeclared through SneakyThrows.
     */
    @SneakyThrows
    public final void startNext(boolean ignoreSequence) {
        Log2.tag("XFA:Region").verbose("startNext: %s at %s", describe(), SystemClock.uptimeMillis());
        int lastSequence = sequence;
        boolean started = false;
        int loopCount = 0;

        while ( !started ) {
            // Advance to the next sequence, wrapping back to the first one.
            if ( sequence++ + 2 > mediaList.size() ) {
                sequence = 0;
            }

            // A jump requested through changeToSequence overrides the ordinary advance once.
            if ( pendingSequence != -1) {
                sequence = pendingSequence;
                pendingSequence = -1;
            }

            BasePlayer media = null;

            try {
                if ( !ignoreSequence ) {
                    if ( sequence == lastSequence ) {
                        throw new Exception("Restarting not allowed");
                    }
                }

                media = getCurrentMedia();
                startMedia(media);
                ++loopCount;
                started = true;
            } catch (Exception e) {
                Log2.tag("XFA:Region").info("startNext: %s, Exception starting media: %s", describe(), e.getMessage());
                if ( media != null ) {
                    try {
                        // The failing widget is destroyed but stays in mediaList. A later cycle
                        // reaching that index will try it again.
                        media.destroy();
                    } catch (Exception ignored) { }
                }

                // A list of 0 or 1 entries counts a failure twice. A single failing widget
                // therefore gives loopCount 2 > 1 and ends after one try.
                if ( mediaList.size() <= 1 ) {
                    ++loopCount;
                }

                ++loopCount;
            }

            if ( loopCount > mediaList.size() ) {
                Log2.tag("XFA:Region").info("startNext: %s, Region failed to start after %s attempts", describe(), loopCount);
                if ( ignoreSequence ) {
                    throw new ScheduleException("Region failed to start after " + loopCount + " attempts");
                }
                isExpired = true;
                layout.notifyRegionExpired(regionId);
                break;
            }
        }
    }

    /**
     * Stops the current widget or the whole region. It animates out only when the widget is not
     * already stopping, startNext is false, a region transition or widget transOut exists, the
     * widget is done and currentMedia is null. Otherwise it exits the region at once, or posts
     * finishTransitionTask after a delay.
     */
    public final void stop(boolean startNext) throws Exception
    {
        BasePlayer p = this.getCurrentMedia();
        boolean doCruiseStop = ! p.isStopped();
        if ( ! doCruiseStop ) {
            Log2.tag("XFA:Region").debug("stop: %s, current media in this region is already stopping. Do not animate again.", describe());
        }
        boolean method = options.isAnimationType("transitionType") || ( p.options != null && p.options.isAnimationType("transOut") );
        if (doCruiseStop && !startNext && method && p.isDone() && currentMedia == null) {
            AnimatorSet animation;
            // A region transitionType takes precedence over the widget's own transOut settings.
            if (options.isAnimationType("transitionType")) {
                animation = options.buildAnimatorSet(layout.size, p.getView(), null, "transitionType", "transitionDuration", "transitionDirection");
            } else {
                animation = getCurrentMedia().options.buildAnimatorSet(layout.size, p.getView(), null, "transOut", "transOutDuration", "transOutDirection");
            }

            animationDuration = animation.getDuration();
            animation.addListener(new RegionAnimatorListener(this, p));
            animation.start();
        } else if (startNext || !XmdsConfig.shouldUseMultipleDecoders() && p.widgetType.equals("video")) {
            Log2.tag("XFA:Region").debug("stop: %s, stopping immediately for display manager or video without multiple decoders", describe());
            regionExit();
        } else if ( currentMedia != null && animationDuration > 0L ) {
            // A previous animation length is reused with 200 ms added. For example, 1000 ms gives
            // a 1200 ms delay.
            new Handler().postDelayed(finishTransitionTask, animationDuration + (long) 200);
        } else {
            // The fallback delay is stored in animationDuration, so a later stop in the branch
            // above reuses it.
            if ( XmdsConfig.isSyncLeader() && useSync && p.isDone() ) {
                animationDuration = XmdsConfig.syncSwitchDelay;
                new Handler().postDelayed(finishTransitionTask, XmdsConfig.syncSwitchDelay);
            } else {
                animationDuration = 300L;
                new Handler().postDelayed(finishTransitionTask, 300L);
            }
        }
    }

    /**
     * Plays currentMedia's transOut animation and posts stopTask 10 ms later. It does nothing when
     * currentMedia is null. Without a transition it stops the widget at once, clears currentMedia
     * and still posts stopTask.
     */
    public final void stopWithTransition() throws Exception
    {
        if ( currentMedia == null ) {
            return;
        }

        boolean hasTransition = currentMedia.isDone() && currentMedia.options.isAnimationType("transOut");
        if (!hasTransition) {
            Log2.tag("XFA:Region").error("stopWithTransition: %s, called without transition. Should never happen.", describe());
            currentMedia.stop();
            currentMedia = null;
            new Handler().postDelayed(stopTask, 10L);
        } else {
            currentMedia.setStopped(true);
            AnimatorSet animation = currentMedia.options.buildAnimatorSet(layout.size, currentMedia.getView(), null, "transOut", "transOutDuration", "transOutDirection");
            animationDuration = animation.getDuration();
            animation.addListener(new AnimationListener(this, 1));
            if ( XmdsConfig.isSyncLeader() && useSync ) {
                // A sync leader delays the animation by syncSwitchDelay, the same delay startMedia
                // applies to the incoming widget.
                animation.setStartDelay(XmdsConfig.syncSwitchDelay);
            }

            new Handler().postDelayed(stopTask, 10L);
            animation.start();
        }
    }

    /**
     * Captures the outgoing widget before startNext changes sequence, starts the next one, then
     * stops the outgoing one if it is not already stopped. Any exception marks the region expired
     * and notifies the layout.
     */
    public final void switchMedia()
    {
        try {
            Log2.tag("XFA:Region").verbose("switchMedia: %s", describe());
            currentMedia = getCurrentMedia();
            if ( navigatedMedia != null ) {
                // Stepping back cancels startNext's increment. For example, sequence 2 becomes 1,
                // and startNext lands on 2 again, so a navigation returns to the slot it
                // interrupted.
                --sequence;
            }

            navigatedMedia = null;
            startNext(false);
            if ( ! currentMedia.isStopped() ) {
                currentMedia.stop();
                currentMedia = null;
            }

            if ( mediaCount > 1 ) {
                Log2.tag("XFA:Region").verbose("switchMedia: %s, current swapped, calling preLoadNext", describe());
                // sequence+1 may be past the end. preLoadNext wraps it to 0.
                preLoadNext(sequence + 1, 0L, false);
            } else {
                Log2.tag("XFA:Region").verbose("switchMedia: %s, current swapped, cannot preLoadNext as only 1 Widget in Region", describe());
            }

            // The event is posted only after the switch and preload succeed. A caught exception
            // skips it.
            EventBus.getDefault().post(new RegionMediaSwitchedEvent());
        } catch (Exception e) {
            Log2.tag("XFA:Region").debug("switchMedia: %s, Exception switching media at sequence %s. e = %s", describe(), sequence, e.getMessage());
            isExpired = true;
            layout.notifyRegionExpired(regionId);
        }
    }

}
