/*
 * Builds and runs one on-screen layout described by an XML file. constructFromFile reads the
 * root's design size, fits it into the target HitArea through calculateScale, and creates a
 * RegionPlayer for each region element, plus optional background, drawer and licence-notice
 * regions, collecting actions along the way. Once canRun confirms every region has playable media,
 * start posts a layout_start event, paints the background and starts each region, and stop posts
 * layout_end and stops them. Regions report back through notifyRegionExpired, which decides
 * whether to post a LayoutExpiredEvent and whether a region should hold its widget. The stopping
 * and destroyed flags are read and written under lock.
 */
package app.scheduling;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.dataconnector.EventSource;
import app.device.DeviceUtils;
import app.errors.LayoutException;
import events.PlaybackStateChangedEvent;
import events.LayoutExpiredEvent;
import app.geometry.HitArea;
import app.sorting.SortComparator;
import app.stat.LogWriter;
import app.tasks.ExpiryTask;
import events.RegionMediaSwitchedEvent;
import app.quavalor.CommonUtils;
import androidx.emoji2.text.Scene;
import player.video.BasePlayer;
import player.video.ImageElement;
import player.video.ShellCommandMedia;
import player.video.TimedPlayer;
import player.video.WebCallback;
import player.video.WebPageMedia;
import player.video.WidgetOptions;
import uk.org.galrivio.adspace.AdCreative;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsTask;

// Represents a Layout
public final class WidgetHitTester {
	/**
	 * Monitor for the stopping and destroyed flags. notifyRegionExpired holds it for its whole
	 * check while calling isVisible and isStopping, which lock it again; this works because Java
	 * monitors are reentrant.
	 */
	public final Object lock = new Object();

	/**
	 * nextInt(10000) yields 0 to 9999, so ids run from 20 to 10019. describe prints this id so two
	 * instances of the same layoutId can be told apart in logs, though the ids are not guaranteed
	 * unique.
	 */
	public final int instanceId = new Random().nextInt(10000) + 20;
	public final int layoutId;
	public String fileName;
	public Player player;
	public final Scene viewHolder;
	/**
	 * Set true only at the end of a successful construction, and reset to false when construction
	 * throws; canRun returns false until it is true.
	 */
	public boolean constructed = false;
	public boolean stopping = false;
	public boolean destroyed = false;
	/**
	 * Cleared in start and set in notifyRegionExpired, so the expired event is posted at most once
	 * per run.
	 */
	public boolean expiredEventRaised = false;

	public final ScheduleItem config;
	/**
	 * Target screen area the layout is fitted into; resize replaces it and scales again.
	 */
	public HitArea size;
	/**
	 * Holds the design width from the XML until calculateScale overwrites it, and likewise for
	 * height, with the scaled pixel size.
	 */
	public int width = 0;
	public int height = 0;
	/**
	 * Top-left corner of the scaled layout on screen: the target area's origin plus half the
	 * unused space, so the layout is centred.
	 */
	public int offsetY = 0;
	public int offsetX = 0;
	/**
	 * Root zindex attribute, or -1 when it is missing or not a number; only the background region
	 * uses it.
	 */
	public int zIndex = 0;
	public double scale = 1.0;

	public long lastModified = 0;

	/**
	 * Untyped list of RegionPlayer, cast on every read. Copy-on-write, so iterating it while other
	 * code adds regions does not throw.
	 */
	public CopyOnWriteArrayList regions = new CopyOnWriteArrayList();
	/**
	 * Turned off by enableStat="0", by the file named "0.xlf", and by the hidden ad-space branch;
	 * it is passed into the start and end playback events.
	 */
	public boolean statsEnabled = true;

	/**
	 * Set in start and cleared in stop, which turns the gap into whole seconds played.
	 */
	public LocalDateTime startTime;
	public String backgroundColour;
	public String backgroundImage;

	public final CopyOnWriteArrayList<EventSource> actions = new CopyOnWriteArrayList<>();
	/**
	 * Region that is not added to regions and is never started here; showWidget and
	 * executeShellCommand look widgets up in it by id. It stays null when the file has no drawer
	 * element.
	 */
	public RegionPlayer drawer;

	/**
	 * Only stores references; nothing is parsed until constructFromFile runs, which must happen
	 * before canRun or start.
	 */
	public WidgetHitTester(Player player, HitArea size, ScheduleItem config, Scene viewHolder) {
		this.player = player;
		this.size = size;
		layoutId = config.layoutId;
		fileName = config.fileName;
		this.config = config;
		this.viewHolder = viewHolder;
	}

	/**
	 * Builds a full-width region 100 pixels tall whose top edge is at height/2 - 100, so its
	 * bottom sits on the vertical centre. For a scaled height of 1080 the top is 440. Width and
	 * height here are the scaled values from calculateScale. Coordinates go in as y before x, the
	 * same order addBackground uses.
	 */
	public final void addLicenceNotice(int z) {
		int x = 0;
		int width = this.width;
		int height = 100;
		int y = (this.height / 2) - height;
		RegionPlayer region = new RegionPlayer(player, viewHolder);
		region.initRegion(this, "notice", width, height, y, x, z);

		WidgetOptions options = new WidgetOptions();
		// The text widget receives the scale and the layout's current width and height so it can
		// size its own content.
		options.setOption("scaleFactor", "" + scale);
		options.setOption("originalWidth", "" + this.width);
		options.setOption("originalHeight", "" + this.height);
		options.setOption("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This Player is not licenced. Please contact your provider for instructions.</div>");

		BasePlayer media = new WebPageMedia(2);
		media.player = player;
		media.scene = viewHolder;
		media.configure(region, "notice", "text", width, 100, (this.height / 2) - 100, z, 30, false, options);
		region.addMedia(media);

		regions.add(region);
	}

	/**
	 * Covers the whole scaled layout area with backgroundImage stretched to fit. It is called
	 * before the regions are added and takes the layout's zIndex, which is -1 when the file gives
	 * none.
	 */
	public final void addBackground(int z) {
		RegionPlayer region = new RegionPlayer(player, viewHolder);
		region.initRegion(this, "background", this.width, this.height, this.offsetY, this.offsetX, z);

		WidgetOptions options = new WidgetOptions();
		options.setOption("uri", backgroundImage);
		options.setOption("scaleType", "stretch");

		BasePlayer media = new ImageElement();
		media.player = player;
		media.scene = viewHolder;
		media.configure(region, "background", "image", this.width, this.height, this.offsetY, this.offsetX, 1, false, options);
		region.addMedia(media);

		regions.add(region);
	}

	/**
	 * Raises the view of each running region's current media when that media reports isDone. A
	 * failure in one region is logged and the loop moves on to the next.
	 */
	public final void bringRegionsToFront() {
		if (this.regions != null) {
			for (Object o : this.regions) {
				RegionPlayer region = (RegionPlayer) o;
				if (!region.isRunning) continue;

				Log2.tag("XFA:Region").verbose("bringToFront: %s", region.describe());
				try {
					if (region.getCurrentMedia().isDone()) {
						region.getCurrentMedia().getView().bringToFront();
					}

					if (region.currentMedia != null && region.currentMedia.isDone()) {
						region.currentMedia.getView().bringToFront();
					}
				} catch (Exception err) {
					Log2.tag("XFA:Region").debug("bringToFront: %s, e: ", region.describe(), err.getMessage());
				}
			}
		}
	}

	/**
	 * Fits the design size into the target without distortion by taking the smaller ratio.
	 * Example: target 1920x1200, design 1920x1080 gives factors 1.0 and about 1.11, so scale is
	 * 1.0, the size stays 1920x1080, topOffset = 120 / 2 = 60 and offsetY = size.top + 60.
	 */
	public final void calculateScale() {
		double widthFactor = (double) size.width / (double)width;
		double heightFactor = (double) size.height / (double) height;
		scale = Math.min(widthFactor, heightFactor);
		// A target dimension of 0 makes the smaller factor 0; falling back to 1 keeps the design
		// size instead of collapsing it.
		if (scale == 0.0)
			scale = 1.0;

		// The int casts truncate, so for example 1366 * 0.5 = 683.0 but 1365 * 0.5 becomes 682.
		width = (int) ((double) width * scale);
		height = (int) ((double) height * scale);

		int leftOffset;
		int topOffset;
		try {
			// Math.abs keeps the gap non-negative, and halving it centres the layout; an odd gap
			// of 5 gives an offset of 2.
			leftOffset = Math.abs(size.width - width);
			topOffset = Math.abs(size.height - height);
			if (leftOffset != 0)
				leftOffset /= 2;
			if (topOffset != 0)
				topOffset /= 2;
		} catch (Exception e) {
			leftOffset = 0;
			topOffset = 0;
		}

		// The offsets are relative to the target area, so its own origin is added to get screen
		// coordinates.
		offsetY = size.top + topOffset;
		offsetX = size.left + leftOffset;
	}

	// Changes the region with the given sync key to a sequence.
	public final void changeRegionToSequence(int sequence, long delay, long forVideo, String regionSyncKey) {
		// Both ticks arrive relative to a shared base timestamp and become absolute uptime values
		// here. The countdown is only logged.
		delay += Xibo.timestamp;
		forVideo += Xibo.timestamp;
		long countdown = delay - SystemClock.uptimeMillis();
		Log2.tag("XFA:Layout").verbose("changeRegionToSequence: regionSyncKey: %s, sequence: %s, tick: %s, videoPauseTick: %s, delay: %s", regionSyncKey, sequence, delay, forVideo, countdown);
		for (Object o : this.regions) {
			RegionPlayer region = (RegionPlayer) o;

			// A region matches on its syncKey option and falls back to its regionId when it has
			// none. Only the first matching region is changed; then the method returns.
			if (region.options.getOptionOr("syncKey", region.regionId).equals(regionSyncKey)) {
				Log2.tag("XFA:Region").verbose("setExpiryDelay: %s, delay: %s", region.describe(), true);
				Iterator mediaIterator = region.mediaList.iterator();

				while(mediaIterator.hasNext()) {
					BasePlayer media = (BasePlayer) mediaIterator.next();
					// Every media in the matching region is flagged loaded before the sequence
					// change.
					media.loaded = true;
				}

				region.changeToSequence(sequence, delay, forVideo);
				return;
			}
		}

	}

	public final void constructFromFile() throws Exception {
		try {
			// Hidden schedule items skip the file entirely and go to the ad-space branch below.
			if (!config.hidden) {
				lastModified = FileManager.getFile(player, fileName).lastModified();
				FileInputStream fe = FileManager.getInstance(player).openFile(player, fileName);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(fe));
				Element root = doc.getDocumentElement();
				// A missing or non-numeric width or height throws. The throw reaches the generic
				// catch, which deletes the cached file.
				width = Integer.parseInt(root.getAttribute("width"));
				height = Integer.parseInt(root.getAttribute("height"));
				backgroundColour = root.getAttribute("bgcolor");
				backgroundImage = root.getAttribute("background");

				try {
					zIndex = Integer.parseInt(root.getAttribute("zindex"));
				} catch (Exception ignored) {
					zIndex = -1;
				}

				Log2.tag("XFA:Layout").verbose("constructFromFile: %s, size: %s", describe(), size.describe());
				// Must run after width and height are read and before any region is scaled,
				// because the region loop multiplies by scale and adds the offsets.
				calculateScale();

				// Should we collect stats for this layout?
				if (root.hasAttribute("enableStat") && root.getAttribute("enableStat").equals("0")) {
					statsEnabled = false;
				}

				// Default background colour
				if (backgroundColour.equals("")) {
					backgroundColour = "#000000";
				}

				// The file named "0.xlf" never records stats. Its background image is replaced
				// when a splash-screen replacement is configured, that is, when the setting is not
				// empty.
				if (this.fileName.equals("0.xlf")) {
					statsEnabled = false;
					if (!XmdsConfig.splashScreenReplacement.equals("")) {
						backgroundImage = XmdsConfig.splashScreenReplacement;
					}
				}

				// An empty background attribute means no background region at all.
				if (!backgroundImage.equals("")) {
					addBackground(zIndex);
				}

				// Get Actions
				try {
					// Layout-level actions get zero bounds. A parse failure is logged and
					// construction continues without them.
					actions.addAll(EventSource.createFromNodeList(DeviceUtils.getActionNodes(root), 0, 0, 0, 0, false));
				} catch (Exception ex) {
					Log2.tag("XFA:Layout").debug("constructFromFile: unable to parse layout actions, e = %s", ex.getMessage());
				}

				try {
					NodeList drawerTag = doc.getElementsByTagName("drawer");
					if (drawerTag.getLength() > 0) {
						Node drawerNode = drawerTag.item(0);
						if (drawerNode instanceof Element) {
							Element regionElement = (Element) drawerNode;
							drawer = new RegionPlayer(player, viewHolder);
							drawer.hasActions = true;
							// The drawer gets zero size and position and is never added to
							// regions, but its actions are merged into the layout's list.
							drawer.setRegionData(this, regionElement.getAttribute("id"), 0, 0, 0,
									0, 0,
									regionElement.getElementsByTagName("media"),
									regionElement.getElementsByTagName("options"),
									0, 0, regionElement.getAttribute("id"));

							actions.addAll(drawer.actionList);
						}
					}
				} catch (Exception ex) {
					Log2.tag("XFA:Layout").debug("constructFromFile: unable to parse drawer, e = %s", ex.getMessage());
				}

				// Tracks the highest region z-index seen, for regions without one and for the
				// licence notice.
				int largestZindex = 0;
				NodeList regionTags = doc.getElementsByTagName("region");
				// This plain Exception is caught by the generic handler below, so a layout with no
				// regions also has its file deleted.
				if (regionTags.getLength() == 0) {
					throw new Exception("Unable to create Layout without any Regions");
				} else {
					for (int i = 0; i < regionTags.getLength(); ++i) {
						// A cap of 0 or less means unlimited. With a cap of 4, indices 0 to 3 are
						// built and at i = 4 the error is logged and the loop stops.
						if (XmdsConfig.maxRegionCount > 0 && i + 1 > XmdsConfig.maxRegionCount) {
							Log2.tag("XFA:Layout").error("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", this.layoutId, i + 1, XmdsConfig.maxRegionCount);
							break;
						}

						Node regionNode = regionTags.item(i);
						if (!(regionNode instanceof Element)) continue;

						Element regionElement = (Element) regionNode;
						// Design coordinates are scaled and floored. A width of 641 at scale 1.5
						// gives floor(961.5) = 961.
						int regionWidth = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("width")) * this.scale);
						int regionHeight = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("height")) * this.scale);
						int regionTop = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("top")) * this.scale);
						int regionLeft = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("left")) * this.scale);

						// Store the originals
						int originalWidth = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("width")));
						int originalHeight = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("height")));

						// A scaled size of zero becomes 10
						if (regionWidth == 0) {
							regionWidth = 10;
							originalWidth = 10;
						}

						if (regionHeight == 0) {
							regionHeight = 10;
							originalHeight = 10;
						}

						int regionZindex;
						try {
							// A missing z-index stacks the region one above the highest seen so
							// far. For example, after explicit values 2 and 5, it gets 6.
							regionZindex = Integer.parseInt(regionElement.getAttribute("zindex"));
						} catch (Exception ignored) {
							regionZindex = largestZindex + 1;
						}

						largestZindex = Math.max(regionZindex, largestZindex);

						// Create the Region View
						RegionPlayer region = new RegionPlayer(player, viewHolder);
						// Position is given as top then left, with the layout offset added so the
						// region lands in screen coordinates.
						region.setRegionData(this, regionElement.getAttribute("id"),
								regionWidth, regionHeight,
								regionTop + this.offsetY, regionLeft + this.offsetX,
								regionZindex, regionElement.getElementsByTagName("media"),
								regionElement.getElementsByTagName("options"), originalWidth, originalHeight,
								regionElement.getAttribute("syncKey"));

						try
						{
							// Region actions are bounded by the region's screen rectangle. A
							// failure here is logged, but the region is still added.
							actions.addAll(EventSource.createFromNodeList(DeviceUtils.getActionNodes(regionElement), regionTop + this.offsetY, regionLeft + this.offsetX, regionWidth, regionHeight, false));
							actions.addAll(region.actionList);
						}
						catch (Exception ex)
						{
							Log2.tag("XFA:Layout").debug("constructFromFile: unable to parse actions from region, e: %s", ex.getMessage());
						}

						regions.add(region);
					}

					// On the "0.xlf" layout with licence mode 3, the notice is stacked above every
					// region.
					if (this.fileName.equals("0.xlf") && LicenceState.getLicenceMode(player) == 3) {
						addLicenceNotice(largestZindex + 1);
					}

					// Sort our Actions
					actions.sort(new SortComparator(12));

					// After sorting with code 13, each region gets a startDelay equal to its
					// position in the sorted list (0, 1, 2, ...) and is preloaded in that order.
					regions.sort(new SortComparator(13));
					int startDelay = 0;

					RegionPlayer region;
					for (Object o : regions) {
						region = (RegionPlayer) o;
						region.startDelay = startDelay;
						region.preLoad();
						++startDelay;
					}

					constructed = true;
				}
			} else {
				// Fill the whole area with a single ad space region
				width = size.width;
				height = size.height;
				backgroundColour = "#000000";
				statsEnabled = false;
				AdCreative creative = player.displayManager.getAdspaceManager().getCreative(null, width, height, false);
				RegionPlayer region = new RegionPlayer(player, viewHolder);
				region.initRegion(this, "axe", width, height, offsetY, offsetX, 0);
				region.addMedia(BasePlayer.createAdWidget(player, viewHolder, region, creative));
				regions.add(region);
				constructed = true;
			}
		} catch (LayoutException ex) {
			// A LayoutException is rethrown unchanged, and the layout file is kept.
			constructed = false;
			throw ex;
		} catch (Exception ex) {
			Log2.tag("XFA:Layout").error("constructFromFile: Construct Layout %s, e = %s", describe(), ex.getMessage());
			// Any other failure deletes the cached layout file and rethrows a generic exception,
			// leaving constructed false.
			FileManager.getInstance(player).remove(fileName);
			constructed = false;
			throw new Exception("Unable to create layout");
		}
	}

	/**
	 * With no player activity the layout is marked destroyed at once. Otherwise an ExpiryTask with
	 * code 23 is run on the UI thread.
	 */
	public final void destroy() {
		Log2.tag("XFA:Layout").debug("destroy: %s", describe());

		Activity activity = player;
		if (activity == null) {
			Log2.tag("XFA:Layout").verbose("destroy: %s, player null.", describe());
			setStopping(false);
			synchronized (lock) {
				destroyed = true;
			}
		} else {
			activity.runOnUiThread(new ExpiryTask(this, 23));
		}
	}

	// Executes a shell command widget held in the drawer.
	public final void executeShellCommand(int widgetTo) {
		// Only a drawer widget whose type is "shellcommand" and which has a process set is
		// executed, through ErrorReporter2.executeDbTask. Any other id is just logged.
		BasePlayer media = this.drawer.findMediaById(widgetTo);

		if (media != null && media.widgetType.equals("shellcommand")) {
			ShellCommandMedia shell = (ShellCommandMedia) media;
			Log2.tag("XFA:ShellCommand").verbose("executeCommand: %s", shell.describe());

			if (shell.shellProcess != null) {
				ErrorReporter2.executeDbTask(shell.shellProcess);
			}
		} else {
			Log2.tag("XFA:Layout").debug("executeWidget: not a shell command, widgetId: ", widgetTo);
		}
	}

	// Returns the size of this layout.
	public final HitArea getSize() {
		// Built from the scaled offsets and size that calculateScale produced, not from the target
		// area.
		return new HitArea(offsetY, offsetX, width, height);
	}

	public final boolean isDestroyed() {
		synchronized (lock) {
			return destroyed;
		}
	}

	/**
	 * True only when the layout is not destroyed and at least one region is running. The loop
	 * scans every region without stopping early.
	 */
	public final boolean isVisible() {
		synchronized (lock) {
			if (destroyed) {
				return false;
			} else {
				boolean visible = false;

				if (this.regions != null) {
					Iterator regionIterator = this.regions.iterator();

					while (true) {
						if (!regionIterator.hasNext()) {
							break;
						}

						Object o = regionIterator.next();
						RegionPlayer region = (RegionPlayer) o;
						if (region.isRunning) {
							visible = true;
						}
					}
				}

				return visible;
			}
		}
	}

	public final boolean isStopping() {
		synchronized (lock) {
			return stopping;
		}
	}

	// Checks to see if any region is showing the provided widget.
	public final boolean hasWidget(String widgetId) {
		// Compares each region's current media id and returns on the first match; it is false when
		// no region matches or there are none.
		boolean result = false;
		Iterator regionIterator = this.regions.iterator();

		while(regionIterator.hasNext()) {
			Object o = regionIterator.next();
			RegionPlayer region = (RegionPlayer) o;
			if (region.getCurrentMedia().mediaId.equals(widgetId)) {
				return true;
			}
		}

		return result;
	}

	// Checks to see if the provided widget is showing in a region containing X,Y
	public final boolean isWidgetAt(String widgetId, float x, float y) {
		// Both conditions must hold in the same region: the point lies inside its bounds and it is
		// currently showing the given widget.
		boolean result = false;
		Iterator regionIterator = this.regions.iterator();

		while(regionIterator.hasNext()) {
			Object o = regionIterator.next();
			RegionPlayer region = (RegionPlayer) o;
			// Is X,Y in the Region
			if (region.getBounds().contains(x, y) && region.getCurrentMedia().mediaId.equals(widgetId)) {
				return true;
			}
		}

		return result;
	}

	/**
	 * Each region's current media is cast to TimedPlayer once it has started. JSONObject.quote
	 * escapes the message into a JavaScript string literal, so a message like he said "hi" is
	 * passed as "he said \"hi\"". The script calls notifyData only when the page defines that
	 * global.
	 */
	public final void notifyWidgets(String message) {
		Log2.tag("XFA:Layout").verbose("notifyWidgets: %s", message);
		Iterator regionIterator = this.regions.iterator();

		while(regionIterator.hasNext()) {
			Object o = regionIterator.next();
			RegionPlayer region = (RegionPlayer) o;
			BasePlayer media = region.getCurrentMedia();
			if (media.started) {
				TimedPlayer timedPlayer = (TimedPlayer) media;
				Log2.tag("XFA:WebView").verbose("xiboIcNotify: %s", message);
				WebView webView = timedPlayer.webView;
				if (webView != null) {
					webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.notifyData(" + JSONObject.quote(message) + ");}",
							new WebCallback(timedPlayer, 1));
				}
			}
		}

	}

	// Returns a description of this Layout
	public final String describe() {
		return "instanceId: " + this.instanceId + ", " + "layoutId: " + this.layoutId;
	}

	// Notifies that a region has expired.
	public final Boolean notifyRegionExpired(String regionId) {
		// Answers two questions while holding lock: whether to post the layout-expired event, and
		// whether the reporting region should hold its widget, which is the return value.
		synchronized (lock) {
			boolean result = true;
			boolean isAllRegionsExpired = true;
			boolean isAllRegionsNearlyExpired = true;

			for (Object item : regions) {
				RegionPlayer region = (RegionPlayer) item;
				// The reporting region is skipped and counts as expired. A layout with a single
				// region therefore has both flags left true.
				if (region.regionId.equalsIgnoreCase(regionId))
					continue;

				// If we have any region not expired, this is not all regions expired.
				if (!region.isExpired) {
					isAllRegionsExpired = false;
				}

				// A region showing a navigated widget or its last widget is nearly expired
				// when less than 1.5 seconds remain.
				boolean isNearlyExpired = region.navigatedMedia != null
						|| region.sequence >= region.mediaList.size() - 1;
				if (isNearlyExpired) {
					long remaining = (region.getCurrentMedia().endMillis) - SystemClock.uptimeMillis();
					isNearlyExpired = (remaining - 1500) < 0;
					Log2.tag("XFA:Region").verbose("isNearlyExpired: %s, result: %s, remaining: %s", region.describe(), isNearlyExpired, remaining);
				}

				// If any region is _not_ nearly expired, then we are not nearly expired.
				if (!isNearlyExpired) {
					isAllRegionsNearlyExpired = false;
				}
			}

			Log2.tag("XFA:Layout").verbose("notifyRegionExpired: %s, regionId: %s, isAllRegionsExpired: %s, isAllRegionsNearlyExpired: %s, isOverlay: %s", describe(), regionId, isAllRegionsExpired, isAllRegionsNearlyExpired, config.useCache);

			// Test for actions
			if (!config.geoKey.equals("0")) {
				result = player.displayManager.isLayoutActionFulfilled(config);
				Log2.tag("XFA:Layout").verbose("notifyRegionExpired: %s, this is an action: %s. Is fulfilled %s.", describe(), config.geoKey, result);
			}

			// If the action is fulfilled and all regions have expired - then we can report the layout as expired.
			if (result && isAllRegionsExpired && isVisible() && !isStopping()) {
				if (!this.expiredEventRaised) {
					this.expiredEventRaised = true;

					Log2.tag("XFA:Layout").verbose("notifyRegionExpired: %s, raising layout expired event.", describe());
					EventBus.getDefault().post(new LayoutExpiredEvent(layoutId, this.config, describe()));
				} else {
					Log2.tag("XFA:Layout").verbose("notifyRegionExpired: %s, layout expired event already raised previously.", describe());
				}
			} else {
				Log2.tag("XFA:Layout").verbose("notifyRegionExpired: %s, layout still active.", describe());
			}

			// Hold the widget (never for overlays) when all regions are expired or nearly expired
			// and the action is fulfilled.
			boolean isHoldWidget = !this.config.useCache
					&& (isAllRegionsExpired || isAllRegionsNearlyExpired)
					&& result;
			Log2.tag("XFA:Layout").verbose("notifyRegionExpired: %s, isHoldWidget: %s", describe(), isHoldWidget);

			return isHoldWidget;
		}
	}

	// Refresh a region
	public final void refreshRegion(int drawerWidgetId) {
		// Region ids are strings, so the int is compared as its decimal form, for example 7
		// matches "7". The task is posted to the Looper of the calling thread.
		Iterator regionIterator = this.regions.iterator();

		while(regionIterator.hasNext()) {
			Object o = regionIterator.next();
			RegionPlayer region = (RegionPlayer) o;
			if (region.regionId.equals("" + drawerWidgetId)) {
				(new Handler()).post(region.unusedTask);
			}
		}

	}

	// Previous Media
	public final void previousMedia(int drawerWidgetId) {
		// Steps every matching region back one sequence, wrapping around: sequence 0 in a
		// three-media region goes to 2. A region with one media or fewer posts its task instead of
		// changing sequence.
		for (Object o : this.regions) {
			RegionPlayer region = (RegionPlayer) o;
			if (!region.regionId.equals("" + drawerWidgetId)) {
				continue;
			}

			if (region.mediaCount <= 1) {
				(new Handler()).post(region.unusedTask);
				continue;
			}

			int previousSequence = region.sequence - 1;
			if (previousSequence < 0) {
				previousSequence = region.mediaList.size() - 1;
			}

			region.changeToSequence(previousSequence, 0L, 0L);
		}
	}

	/**
	 * Scans every region and every media without stopping at the first failure, so each problem is
	 * logged. A region with no media sends a log through ErrorReporter2 and fails the check.
	 */
	public final Boolean canRun() {
		if (!constructed) {
			return false;
		} else {
			boolean result = true;

			for (Object value : regions) {
				Boolean regionResult;
				RegionPlayer region = (RegionPlayer) value;
				if (region.mediaList.isEmpty()) {
					ErrorReporter2.dispatchLog(new LogWriter(region.player.getApplicationContext(), 2, "XFA:Region", "Layout " + region.layout.layoutId + " cannot run as it has a region without any media assigned"), true);
					regionResult = false;
				} else {
					regionResult = true;

					for (Object o : region.mediaList) {
						BasePlayer media = (BasePlayer) o;
						if (!media.isPlayable()) {
							Log2.tag("XFA:Region").debug("canRun: %s, %s in region %s failed its \"Can Run\" test. It is a %s", region.describe(), media.mediaId, region.regionId, media.widgetType);
							regionResult = false;
						}
					}
				}

				if (!regionResult) {
					result = false;
				}
			}

			return result;
		}
	}

	// Show a widget
	public final void showWidget(int drawerWidgetId, int layoutWidgetKey) {
		// The widget comes from the drawer. When no region's id matches drawerWidgetId, nothing
		// changes.
		BasePlayer widget = this.drawer.findMediaById(layoutWidgetKey);
		if (widget != null) {
			Iterator regionIterator = this.regions.iterator();

			RegionPlayer region;
			do {
				if (!regionIterator.hasNext()) {
					return;
				}

				Object o = regionIterator.next();
				region = (RegionPlayer) o;
			} while(!region.regionId.equals("" + drawerWidgetId));

			try {
				Log2.tag("XFA:Region").verbose("showWidget: %s. widgetId: %s", region.describe(), widget.mediaId);

				BasePlayer current = region.getCurrentMedia();

				// If we are already showing this widget, bail
				if (current.mediaId.equals(widget.mediaId)) {
					Log2.tag("XFA:Region").verbose("showWidget: %s. widget already showing, ignoring.", region.describe(), widget.mediaId);
					return;
				}

				widget.widgetData = region;
				HitArea regionBounds = region.getBounds();
				widget.marginLeft = regionBounds.width;
				widget.marginTop = regionBounds.height;
				widget.widthPx = regionBounds.top;
				widget.heightPx = regionBounds.left;
				region.startMedia(widget);

				// Setup the region to contain this as a navigation source
				region.navigatedMedia = widget;

				if (!current.isStopped()) {
					Log2.tag("XFA:Region").verbose("showWidget: %s. stopping widgetId: %s", region.describe(), current.mediaId);
					current.stop();
				} else {
					Log2.tag("XFA:Region").debug("showWidget: %s. existing widget already stopping: %s", region.describe(), current.mediaId);
				}

				// Preloads from the current sequence so that normal playback can resume after the
				// navigated widget.
				region.preLoadNext(region.sequence, 0L, false);

				// Post a follow-up task after 200ms
				new Handler().postDelayed(() -> EventBus.getDefault().post(new RegionMediaSwitchedEvent()), 200L);
			} catch (Exception err) {
				Log2.tag("XFA:Region").error("showWidget: failed to show widgetId %s, e = %s", widget.mediaId, err.getMessage());
				return;
			}

			// Enabled actions sourced from this widget are re-bounded to the region now showing
			// it, so touches are tested against that region.
			Iterator actionIterator = this.actions.iterator();

			while(true) {
				EventSource action;
				do {
					do {
						do {
							if (!actionIterator.hasNext()) {
								return;
							}

							Object item = actionIterator.next();
							action = (EventSource) item;
						} while(!action.enabled);
					} while(!action.source.equals("widget"));
				} while(action.sourceId != layoutWidgetKey);

				action.bounds = region.getBounds();
			}
		}
	}

	// Extend Widget
	public final void extendWidget(int widgetId, int durationInMs) {
		// Every region with a matching id has its current media's duration increased, for example
		// 10000 plus 5000 becomes 15000.
		Iterator regionIterator = this.regions.iterator();

		while(true) {
			RegionPlayer region;
			do {
				if (!regionIterator.hasNext()) {
					return;
				}

				Object o = regionIterator.next();
				region = (RegionPlayer) o;
			} while(!region.regionId.equals("" + widgetId));

			BasePlayer widget = region.getCurrentMedia();
			widget.setDuration(widget.duration + durationInMs);
		}
	}

	/**
	 * Stores the new target, scales again, then pushes values to each region and its media. A
	 * view's layout params are replaced only when its region is running and its current media
	 * reports isDone. A failure in one region is logged and the others are still updated.
	 */
	public final void resize(HitArea size) {
		// Calculate the scale
		this.size = size;
		calculateScale();

		for (Object o : regions) {
			RegionPlayer region = (RegionPlayer) o;
			int leftOffset = this.width;
			int topOffset = this.height;
			int width = this.offsetY;
			int height = this.offsetX;

			region.x = leftOffset;
			region.y = topOffset;
			region.width = width;
			region.height = height;

			try {
				for (Object value : region.mediaList) {
					BasePlayer media = (BasePlayer) value;
					media.marginLeft = leftOffset;
					media.marginTop = topOffset;
					media.widthPx = width;
					media.heightPx = height;
				}

				if (region.isRunning && region.getCurrentMedia().isDone()) {
					BasePlayer media = region.getCurrentMedia();
					AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(media.marginLeft, media.marginTop, media.heightPx, media.widthPx);
					media.getView().setLayoutParams(layoutParams);
					region.scene.root.requestLayout();
				}
			} catch (Exception err) {
				ErrorReporter2.dispatchLog(new LogWriter(region.player.getApplicationContext(), 2, "XFA:Region",
						CommonUtils.appendExceptionMessage(err, new StringBuilder("resize: "))), true);
			}
		}
	}

	/**
	 * Calls reportErrors on every media in every region; null region or media lists are skipped.
	 */
	public final void resetWidgets() {
		if (regions != null) {
			for (Object value : regions) {
				RegionPlayer region = (RegionPlayer) value;
				if (region.mediaList != null) {
					for (Object o : region.mediaList) {
						BasePlayer media = (BasePlayer) o;
						media.reportErrors();
					}
				}
			}
		}
	}

	public final void setStopping(boolean value) {
		synchronized (lock) {
			stopping = value;
		}
	}

	/**
	 * The event key "L" plus describe() matches the key stop uses for layout_end, so start and end
	 * can be paired.
	 */
	public final void start() {
		Log2.tag("XFA:Layout").verbose("start: %s", describe());
		expiredEventRaised = false;
		startTime = new LocalDateTime();

		PlaybackStateChangedEvent layoutEvent = new PlaybackStateChangedEvent("layout_start", statsEnabled);
		layoutEvent.key = "L" + describe();
		layoutEvent.scheduleId = config.priority;
		layoutEvent.layoutId = layoutId;
		layoutEvent.maxPlays = config.index;
		EventBus.getDefault().post(layoutEvent);

		setStopping(false);

		Log2.tag("XFA:Layout").verbose("setBackgroundColour: %s", describe());
		// Overlays, where useCache is true, leave the shared root background untouched. A
		// four-character value such as "#FFF" becomes "#FFF000" before parsing, and a parse
		// failure is logged and leaves black.
		if (!config.useCache && !backgroundColour.equals("")) {
			int backgroundColourInt = Color.BLACK;
			try {
				if (backgroundColour.length() == 4) {
					backgroundColour = backgroundColour + "000";
				}
				backgroundColourInt = Color.parseColor(backgroundColour);
			} catch (Exception e) {
				ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), "start", e.getMessage()), true);
			}

			viewHolder.root.setBackgroundColor(backgroundColourInt);
		}

		Iterator regionIterator = this.regions.iterator();

		while(regionIterator.hasNext()) {
			Object o = regionIterator.next();
			RegionPlayer region = (RegionPlayer) o;
			// Each region is marked running before startNext. When a region has more than one
			// media, the next one is preloaded right away.
			region.isRunning = true;
			Log2.tag("XFA:Region").verbose("start: %s, view index is %s", region.describe(), region.startDelay);
			region.startNext(true);
			if (region.mediaList.size() > 1) {
				region.preLoadNext(region.sequence + 1, 0L, false);
			}
		}

		// Reports the current layout id to the server only when that setting is on and this is not
		// an overlay.
		if (XmdsConfig.sendCurrentLayoutStatus && !config.useCache) {
			ErrorReporter2.submitXmdsTask(new XmdsTask(player.getApplicationContext(), "currentLayoutId", "" + layoutId));
		}
	}

	/**
	 * Returns early when the layout is already stopping or destroyed. Otherwise stopping is set
	 * first so that calls made during the stop return at once.
	 */
	public final void stop(boolean isStopping) {
		Log2.tag("XFA:Layout").debug("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", describe(), isStopping, isStopping());

		if (isStopping()) {
			Log2.tag("XFA:Layout").debug("stop: Already stopping for %s", describe());
			return;
		}

		if (isDestroyed()) {
			Log2.tag("XFA:Layout").debug("stop: Already stopped and destroyed for %s", describe());
			return;
		}

		setStopping(true);
		int duration = 0;
		// layout_end is posted only when start set startTime, and startTime is cleared here, so
		// there is at most one end event per start.
		if (startTime != null) {
			LocalDateTime dt = new LocalDateTime();
			Seconds diff = Seconds.secondsBetween(startTime, dt);
			duration = diff.getSeconds();
			startTime = null;

			// Raise a stat saying this layout has ended
			PlaybackStateChangedEvent layoutEvent = new PlaybackStateChangedEvent("layout_end", statsEnabled);
			layoutEvent.key = "L" + describe();
			layoutEvent.scheduleId = config.priority;
			layoutEvent.layoutId = layoutId;
			layoutEvent.maxPlays = config.index;
			EventBus.getDefault().post(layoutEvent);
		}

		// The seconds played are stored under the layout id even when they are 0.
		FileManager.getInstance(player.getApplicationContext()).fileStates.put(layoutId, duration);
		if (regions != null) {
			Iterator regionIterator = this.regions.iterator();

			while (regionIterator.hasNext()) {
				Object o = regionIterator.next();
				RegionPlayer region = (RegionPlayer) o;

				try {
					// When a region's stop throws, regionExit runs instead so the region still
					// leaves, and the loop goes on to the next region.
					region.stop(isStopping);
				} catch (Exception ex) {
					Log2.tag("XFA:Layout").debug("stop: Exception stopping region: %s", ex.getMessage());
					region.regionExit();
				}
			}
		} else {
			Log2.tag("XFA:Layout").verbose("stop: %s. Regions null, this is odd.", describe());
		}
	}

	@Override
	public final String toString() {
		return "Layout: " + layoutId;
	}
}
