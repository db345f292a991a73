package app.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.signage.lab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dataconnector.ConsoleChromeClient;
import app.dataconnector.DataConnector;
import app.dataconnector.DataConnectorInterface;
import app.dataconnector.EventSource;
import app.dataconnector.PageClient;
import app.device.DeviceUtils;
import app.device.MemoryInfo;
import app.quavalor.CommonUtils;
import app.quavalor.ServiceConnectionAdapter;
import app.reporting.CmsReporter;
import app.stat.CleanupTask;
import app.stat.LocationEntry;
import app.stat.LogWriter;
import app.stat.StatTask;
import app.sync.SyncManager;
import app.tasks.ExpiryTask;
import download.DownloadTask;
import events.ActionTriggersEvent;
import events.AdspacePrefetchEvent;
import events.CleanupEvent;
import events.CommandActionEvent;
import events.DisplayResizeEvent;
import events.ExecuteActionEvent;
import events.HeartBeatEvent;
import events.HeartBeatInterlockEvent;
import events.InstallApkEvent;
import events.LayoutAction;
import events.LayoutExpiredEvent;
import events.LayoutInvalidEvent;
import events.LayoutStartNextEvent;
import events.LicenceCheckEvent;
import events.LocationRequestEvent;
import events.OverlayEndEvent;
import events.OverlayManageEvent;
import events.OverlayStartEvent;
import events.PlaybackStateChangedEvent;
import events.PrepareNextLayoutEvent;
import events.PurgeAllEvent;
import events.RegionMediaSwitchedEvent;
import events.RevertToScheduleEvent;
import events.ScheduleAlertEvent;
import events.ScheduleChangeNotifyEvent;
import events.ScheduleDataConnectorUpdateEvent;
import events.ScheduleDefaultChangeNotifyEvent;
import events.ScheduleUpdateEvent;
import events.ScreenShotExternalEvent;
import events.ScreenShotIntervalEvent;
import events.ScreenShotRequestEvent;
import events.ShowInfoScreenEvent;
import events.StartScheduleEvent;
import events.StatusDialogEvent;
import events.SyncResetEvent;
import events.SyncStatusEvent;
import events.SyncSubLayoutNextEvent;
import events.SyncSubScheduleNormalEvent;
import events.SyncSubWidgetStartEvent;
import events.WeatherRequest;
import events.WebHookDurationActionEvent;
import events.WebHookTriggerActionEvent;
import events.WidgetDataAvailableEvent;
import events.WidgetDataUpdateEvent;
import events.XmdsAlarmEvent;
import events.XmdsFullyProvisionedEvent;
import events.XmrReconfigureEvent;
import errors.RequiredFileNotFoundException;
import app.format.DateTimeFormats;
import app.format.DurationFormatter;
import app.geometry.HitArea;
import command.ShellProcess;
import de.greenrobot.event.EventBus;
import app.time.TimeUtils;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.FaultPredicate;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.LicenceVerifier;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsTask;
import uk.org.galrivio.xmr.XmrSubscriberService;
import webserver.WebServer;
import xmds.XmdsBase;

/**
 * Provides the interface back to the player
 */
public final class DisplayManager {
	public final Object lock = new Object();

	public final Player player;
	public final androidx.emoji2.text.Scene sceneManager;
	public final LayoutController layoutManager;

	/**
	 * Set in start() and cleared in stop(). It gates the one-time setup in start() and several
	 * event handlers.
	 */
	public boolean running = false;
	/**
	 * Set when a schedule update is queued. While it is true, non-forced update requests are
	 * dropped.
	 */
	public boolean scheduleUpdating = false;
	/**
	 * A single thread runs queued schedule updates one at a time, in order.
	 */
	public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public WebServer webServer;
	public DailyValueCache statManager;
	public SyncManager syncManager;
	public GeoManager locationTracker;
	public boolean xmrBound = false;

	public AdspaceExchangeManager adspaceExchangeManager;

	/**
	 * When null, buildLayout uses the splash screen.
	 */
	public ScheduleItem defaultLayout;
	public boolean scheduleFlag;
	public LocalDateTime nextScheduleCheck;

	/**
	 * When null, bounds are recomputed on the next read.
	 */
	public HitArea cachedBounds = null;

	// Flag indicating if there is a running layout change action being handled
	public boolean actionInProgress = false;

	/**
	 * Override layouts. isLayoutActionFulfilled and LayoutExpiredEvent match entries by layoutId
	 * and geoKey.
	 */
	public final ArrayList<LayoutAction> layoutActions = new ArrayList<>();

	/* Running Layout Items */
	public ArrayList<ScheduleItem> scheduledLayouts = new ArrayList<>();
	public final ArrayList<WidgetHitTester> overlays = new ArrayList<>();
	public ArrayList<EventSource> actionTriggers = new ArrayList<>();

	/* Dynamic Data Connectors */
	public final ArrayList<DataConnector> dataConnectors = new ArrayList<>();

	public ArrayList pendingAlerts = new ArrayList<>();

	/**
	 * Null until the first HeartBeatEvent. The interlock check is skipped while it is null.
	 */
	public LocalDateTime lastHeartBeat = null;

	public final ServiceConnectionAdapter xmrServiceConnection = new ServiceConnectionAdapter(this, 3);

	public final XmrSubscriberStub listener = new XmrSubscriberStub(this);

	/**
	 * Construct
	 * @param player
	 *   the invoking activity
	 */
	public DisplayManager(Player player) {
		this.player = player;
		this.sceneManager = new androidx.emoji2.text.Scene((AbsoluteLayout) player.findViewById(R.id.main_layout));

		// Set to now so the heartbeat's missed-check test has a value before the first
		// ScheduleAlertEvent arrives.
		this.nextScheduleCheck = new LocalDateTime();
		// The controller is built after the scene manager it is given.
		this.layoutManager = new LayoutController(player, this, sceneManager);

		// Copy the default layout into place
		FileManager filemgr = FileManager.getInstance(player);
		filemgr.copyAsset(player, "0.xlf");
		filemgr.copyAsset(player, "logo.png");
		filemgr.copyAsset(player, "splash.png");

		// Copy over jquery and jquery fittext to the library
		filemgr.copyAsset(player, "legacy_jquery-cycle.min.js");
		filemgr.copyAsset(player, "legacy_jquery.fittext.js");
		filemgr.copyAsset(player, "legacy_jquery.marquee.js");

		filemgr.copyAsset(player, "legacy_jquery.min.js");
		filemgr.copyAsset(player, "legacy_xibo-text-render.js");

		filemgr.copyAsset(player, "data_connector.html");
		filemgr.copyAsset(player, "xiboDC.js");
	}

	/**
	 * Select from the defaultLayout or splash screen
	 * @return the selected layout
	 * @throws Exception
	 *   if the layout cannot be built
	 */
	public final WidgetHitTester buildLayout() throws Exception {
		WidgetHitTester nextLayout;
		HitArea rtn;

		// Any failure building or validating the default layout falls back to the splash. The
		// splash path has no fallback, so its exceptions reach the caller.
		if (this.defaultLayout != null) {
			try {
				nextLayout = new WidgetHitTester(
					this.player,
					this.getDisplayBounds(false),
					this.defaultLayout,
					this.sceneManager
				);
				nextLayout.constructFromFile();

				if (!nextLayout.canRun()) {
					// Throwing here sends an unrunnable default layout through the same splash
					// fallback.
					throw new Exception("canRun Test");
				}
			} catch (Exception e) {
				Log2.tag("XFA:DisplayManager")
					.debug("Default Layout Failed: %s", e.getMessage());
				rtn = this.getDisplayBounds(false);

				nextLayout = new WidgetHitTester(
					this.player,
					rtn,
					ScheduleItem.forSplash(),
					this.sceneManager
				);
				nextLayout.constructFromFile();
			}
		} else {
			rtn = this.getDisplayBounds(false);
			nextLayout = new WidgetHitTester(
				this.player,
				rtn,
				ScheduleItem.forSplash(),
				this.sceneManager
			);
			nextLayout.constructFromFile();
		}

		return nextLayout;
	}

	/**
	 * Get the actions for the running layouts
	 * @return it
	 */
	public final ArrayList<EventSource> getRunningWidgets() {
		// The order is the current layout, then overlays, then scheduled triggers. The webhook
		// handler acts on the first match, so this order is the priority.
		ArrayList<EventSource> actions = new ArrayList<>();

		// Add any current layout actions
		if (this.layoutManager != null) {
			Collection layoutActions;
			// currentLayout is read under the layout lock so the null check and the read see the
			// same layout.
			synchronized (this.layoutManager.lock) {
				layoutActions = (this.layoutManager.currentLayout != null)
					? this.layoutManager.currentLayout.actions
					: new ArrayList<>();
			}

			actions.addAll(layoutActions);
		}

		// Overlays
		for (WidgetHitTester overlay : this.overlays) {
			actions.addAll(overlay.actions);
		}

		// Add actions from scheduled triggers
		actions.addAll(this.actionTriggers);

		return actions;
	}

	/**
	 * Get the Adspace Exchange Manager
	 * @return the manager
	 * @throws Exception not initialised
	 */
	public final AdspaceExchangeManager getAdspaceManager() throws Exception {
		if (this.adspaceExchangeManager == null) {
			throw new Exception("Adspace Exchange Manager not initialised");
		}

		return this.adspaceExchangeManager;
	}

	/**
	 * Get the current Sync Status
	 * @return the current status
	 */
	public final String getSyncStatus() {
		// An empty string is returned while no sync manager exists and when this display is
		// neither leader nor follower.
		if (this.syncManager == null)
			return "";

		if (XmdsConfig.isSyncLeader())
			return "Sync: Lead, Video Delay: " + (long) XmdsConfig.syncVideoPauseDelay;

		if (XmdsConfig.isSyncFollower()) {
			if (this.syncManager.subscribing) {
				Period period = new Period(
					Xibo.getLastSyncTime(),
					new DateTime()
				);
				return "Sync: Follower\nSubscribed to: " + XmdsConfig.syncGroup
					+ ":" + XmdsConfig.syncPublisherPort
					+ " (heartbeat: " + DurationFormatter.getInstance().format(period) + " ago)"
					+ "\nOffset: " + Xibo.timestamp;
			} else {
				return "Sync: Lost follower";
			}
		}

		return "";
	}

	public final HitArea getDefaultBounds() {
		return this.getDisplayBounds(false);
	}

	public final HitArea getDisplayBounds(boolean forceUpdate) {
		// Use cached bounds, to prevent those weird half screens when overlays are added during layout transition
		if (this.cachedBounds != null && !forceUpdate) {
			// A new HitArea is built from the cache on each call, so callers never hold the cached
			// object itself.
			return new HitArea(this.cachedBounds);
		}

		try {
			if (!Strings.isNullOrEmpty(XmdsConfig.screenDimensions)) {
				// The setting needs at least four comma-separated integers, passed in the order
				// the HitArea constructor takes them. The fallbacks pass 0, 0, width, height.
				// Fields beyond four are ignored.
				String[] dimensions = XmdsConfig.screenDimensions.split(",");
				// Too few fields or a non-numeric field ends in the catch below, which uses the
				// application display size.
				if (dimensions.length < 4)
					throw new Exception("Incorrect Dimensions string");

				return new HitArea(
					Integer.parseInt(dimensions[0]),
					Integer.parseInt(dimensions[1]),
					Integer.parseInt(dimensions[2]),
					Integer.parseInt(dimensions[3])
				);
			} else {
				HitArea params = DeviceUtils
					.getController(this.player.getApplicationContext())
					.getScreenBounds();

				// A null from the device controller falls back to the real display size, which
				// includes system decoration areas.
				if (params == null) {
					Point point = new Point();
					this.player.getWindowManager().getDefaultDisplay().getRealSize(point);

					return new HitArea(0, 0, point.x, point.y);
				}

				return params;
			}
		} catch (Exception e) {
			// getSize reports the area available to the app, without system decorations, so it can
			// be smaller than getRealSize above.
			Point point = new Point();
			this.player.getWindowManager().getDefaultDisplay().getSize(point);

			return new HitArea(0, 0, point.x, point.y);
		}
	}

	/**
	 * Are there any layout actions that would override the current scheduled layout
	 * If this returns false then the current override should be reset to NULL
	 * @param layout
	 * @return fulfilled
	 */
	public final boolean isLayoutActionFulfilled(ScheduleItem layout) {
		Log2.tag("XFA:DisplayManager")
			.verbose(
				"isLayoutActionFulfilled: %s",
				layout.getKey()
			);

		// A geoKey of "0" is never matched against overrides, and an empty list also counts as
		// fulfilled.
		if (this.layoutActions.size() > 0 && !layout.geoKey.equals("0")) {
			// Is this layout in the override list?
			for (LayoutAction action : this.layoutActions) {
				if (action.layoutId == layout.layoutId && action.geoKey.equals(layout.geoKey)) {
					// Each matching call counts as one play, so this must be called once per play.
					// Only the first matching action is counted.
					action.playCount++;
					return action.isFulfilled();
				}
			}
		}

		// No layout actions means it was fulfilled
		return true;
	}

	public final void start() {
		Log2.tag("XFA:DisplayManager").verbose("start");

		// Cleared on every call, even when already running, so the next non-forced bounds read
		// recomputes.
		this.cachedBounds = null;
		if (!this.running) {
			this.running = true;

			// Get Display screenDimensions for auto scaling
			HitArea screenDimens = this.getDisplayBounds(true);
			MemoryInfo.screenWidth = screenDimens.width;
			MemoryInfo.screenHeight = screenDimens.height;

			// Cache Bounds
			this.cachedBounds = screenDimens;

			// The schedule update executor is shut down by stop(), so make a new one
			if (this.scheduler.isShutdown()) {
				this.scheduler = Executors.newSingleThreadScheduledExecutor();
			}

			// Stat Manager
			if (this.statManager == null) {
				this.statManager = new DailyValueCache(this.player.getApplicationContext());
			}

			// Unclosed records from a previous run are dropped, so their end events hit the
			// "without an associated opening record" path.
			this.statManager.cache.clear();

			// Sync Manager
			if (this.syncManager == null) {
				this.syncManager = new SyncManager(this.player.getApplicationContext());
			}

			Log2.tag("XFA:SyncManager").verbose("start");
			// The sync manager is registered before SyncStatusEvent is posted so that it can
			// receive that event.
			EventBus.getDefault().register(this.syncManager);
			EventBus.getDefault().post(new SyncStatusEvent());

			// Location Tracker
			if (this.locationTracker == null) {
				this.locationTracker = new GeoManager(this.player.getApplicationContext());
			}

			// AdSpaceExchange
			if (this.adspaceExchangeManager == null) {
				this.adspaceExchangeManager = new AdspaceExchangeManager(this.player.getApplicationContext());
			}

			new Handler().postDelayed(new BackgroundTask(this, 0), 15000L);

			// Start Web Server
			this.startWebServer();

			// Start listening to Event bus
			EventBus.getDefault().register(this);

			// Start the layout manager, with the splash screen if nothing is scheduled yet
			this.layoutManager.running = true;
			ScheduleItem splash = ScheduleItem.forSplash();
			// The splash is added only when the schedule is empty, and under the layout lock so
			// the check and the add cannot be split by another thread.
			synchronized (this.layoutManager.lock) {
				if (this.layoutManager.schedule.size() <= 0) {
					this.layoutManager.schedule.add(splash);
				}
			}

			// Start the Screen Shot timer if it's required
			if (XmdsConfig.screenShotRequestInterval > 0) {
				ScreenShotReceiver.scheduleAlarm(this.player.getApplicationContext());
			}

			new Handler().post(this.layoutManager.overlayRetry);
		}

		// This part runs on every start() call, including calls made while already running.
		new Handler().postDelayed(new BackgroundTask(this, 1), 2500L);

		// Reconfigure XMR
		EventBus.getDefault().post(new XmrReconfigureEvent());

		Log2.tag("XFA:DisplayManager").verbose("started");
	}

	/**
	 * Start the webserver
	 */
	public final void startWebServer() {
		try {
			String address = null;
			// With WAN disallowed the server is bound to localhost; otherwise no address is
			// passed.
			if (!XmdsConfig.embeddedServerAllowWan)
				address = "localhost";

			int port = XmdsConfig.serverPort;
			String webroot = FileManager.getStorageRoot(this.player.getApplicationContext());
			File root = new File(webroot);

			if (this.webServer != null) {
				this.webServer.stop();
			}

			WebServer server = new WebServer(address, port);
			server.rootDirs = new ArrayList<>();
			server.rootDirs.add(root);
			// The field is assigned before start(). If start() throws, the field stays set, and
			// the heartbeat's status probe then detects the failure and retries.
			this.webServer = server;
			server.start();
		} catch (Exception e) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				"XFA:DisplayManager",
				CommonUtils.appendExceptionMessage(e, new StringBuilder("startWebServer - cannot start webserver: "))
			), true);
		}
	}

	/**
	 * Stop layouts
	 */
	public final void stop() {
		Log2.tag("XFA:DisplayManager")
			.verbose("stop: running is %s", this.running);

		try {
			if (this.running) {
				AsyncTask.execute(new BackgroundTask(this, 2));

				// Unregistering first stops new events from reaching handlers while the managers
				// below are torn down and nulled.
				EventBus.getDefault().unregister(this);

				// Stat Manager
				if (this.statManager != null) {
					this.statManager.cache.clear();
					// Nulling the manager makes PlaybackStateChangedEvent a no-op until start()
					// creates a new one.
					this.statManager = null;
				}

				// Sync Manager
				if (this.syncManager != null) {
					Log2.tag("XFA:SyncManager").verbose("stop");
					// The sync manager leaves the bus before its stop() runs, so no sync event
					// reaches it mid-shutdown.
					EventBus.getDefault().unregister(this.syncManager);
					this.syncManager.stop();
					Log2.tag("XFA:SyncManager").verbose("stop: finished");
					this.syncManager = null;
				}

				// Location Tracker
				if (this.locationTracker != null) {
					LocationManager locationManager = this.locationTracker.locationManager;
					if (locationManager != null) {
						locationManager.removeUpdates(this.locationTracker);
					}
					this.locationTracker = null;
				}

				// AdspaceExchangeManager
				if (this.adspaceExchangeManager != null) {
					Log2.tag("AdspaceExchangeManager").verbose("stop");
					this.adspaceExchangeManager.status = 0;
					ExecutorService executor = this.adspaceExchangeManager.executor;
					if (executor != null) {
						executor.shutdown();
					}
					this.adspaceExchangeManager = null;
				}

				// shutdownNow discards any schedule update still waiting on this executor.
				this.scheduler.shutdownNow();
				this.scheduleUpdating = false;

				this.running = false;
				this.layoutManager.stop();

				// Make sure all overlays are stopped.
				if (this.overlays != null) {
					for (WidgetHitTester overlay : this.overlays) {
						// Stop the overlay (if its running)
						overlay.stop(true);
						overlay.destroy();
					}

					this.overlays.clear();
				}

				// Remove all views from the scene manager
				this.sceneManager.root.removeAllViews();
			}

			// Scheduled overlays and layout actions are cleared even when the manager was not
			// running.
			if (this.scheduledLayouts != null) {
				this.scheduledLayouts.clear();
			}

			if (this.layoutActions != null) {
				this.layoutActions.clear();
			}
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.verbose(
					CommonUtils.appendExceptionMessage(e, new StringBuilder("stop: "))
				);
		}

		Log2.tag("XFA:DisplayManager").verbose("stopped");
	}

	public final void stopXmrService() {
		try {
			// Only a bound connection is unbound. xmrBound is cleared only after the unbind
			// returns without throwing.
			if (this.xmrBound) {
				this.player.getApplicationContext().unbindService(this.xmrServiceConnection);
			}

			this.xmrBound = false;
		} catch (Exception e) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"DisplayManager - stopXMR",
				"Exception stopping XMR: " + String.valueOf(e.getClass()) + "/" + e.getMessage()
			), true);
		}
	}

	public final void scheduleUpdate(boolean force) {
		// While an update is queued, non-forced requests are dropped. A forced request queues
		// another one anyway.
		if (this.scheduleUpdating && !force) {
			Log2.tag("XFA:DisplayManager")
				.debug("updateSchedule: Schedule Update already running.");

			return;
		}

		Log2.tag("XFA:DisplayManager")
			.verbose("updateSchedule: force: %s", force);

		// Run the schedule update after 1 second
		this.scheduleUpdating = true;
		this.scheduler.schedule(
			new BackgroundTask(this, 4),
			1L,
			TimeUnit.SECONDS
		);
	}

	/*
	 * Receive Schedule Events from SchedulerService
	 */

	/**
	 * Get actions and note them
	 * @param event the event
	 */
	public void onEventAsync(ActionTriggersEvent event) {
		// Keep track of which triggers we're listening for
		this.actionTriggers = event.actions;
	}

	/**
	 * Trigger event tasks for layout change
	 * @param event
	 */
	public void onEventBackgroundThread(StartScheduleEvent event) {
		// event.tick plus the Xibo.timestamp offset gives an uptime-millisecond target, the clock
		// Handler.postAtTime uses. For example, tick 50000 with offset 2000 and uptime 49500 gives
		// a delay of 2500 ms. The delay is only logged, and it is negative when the event arrives
		// late.
		long startTime = event.tick + Xibo.timestamp;
		long delay = startTime - SystemClock.uptimeMillis();
		int scheduleId = event.scheduleId;
		Log2.tag("XFA:DisplayManager")
			.debug(
				"SyncSubLayoutStart: scheduleId: %s, tick: %s, delay: %s",
				scheduleId,
				startTime,
				delay
			);

		WidgetHitTester nextLayout = this.layoutManager.nextLayout;
		// A missing next layout counts as scheduleId 0, so an event for scheduleId 0 matches an
		// empty next slot.
		if ((nextLayout == null ? 0 : nextLayout.config.priority) == scheduleId) {
			Log2.tag("XFA:DisplayManager")
				.debug("SyncSubLayoutStart: Next Layout set correctly");

			// Send LayoutStartNextEvent with the designated time as when we want that layout to start.
			EventBus.getDefault().post(new LayoutStartNextEvent(startTime, true));
		} else {
			Log2.tag("XFA:DisplayManager")
				.debug("SyncSubLayoutStart: Next Layout incorrect, find sequence of next Layout and call prepare");

			// Both branches post the same start event. This branch first realigns the next layout
			// to the leader's scheduleId.
			this.layoutManager.setNextLayoutToMatchSyncEvent(scheduleId);

			// Send LayoutStartNextEvent with the designated time as when we want that layout to start.
			EventBus.getDefault().post(new LayoutStartNextEvent(startTime, true));
		}
	}

	/**
	 * The user has requested a screenshot be sent to the server
	 * @param event the event
	 */
	public void onEventMainThread(ScreenShotRequestEvent event) {
		// Clear the flag
		Context context = this.player.getApplicationContext();

		// The request flag is cleared in memory and in preferences (stored as the string "false")
		// before capturing, so the same request does not run twice.
		XmdsConfig.screenShotRequested = false;
		SharedPreferences.Editor editor = PreferenceManager
			.getDefaultSharedPreferences(context)
			.edit();

		editor.putString("screenShotRequested", "false");
		editor.apply();

		// Capture the screenshot
		if (!DeviceUtils.getController(this.player.getApplicationContext()).takeScreenshot()) {
			View view = this.player.findViewById(android.R.id.content).getRootView();

			// A root view with zero width or height makes createBitmap throw
			// IllegalArgumentException.
			Bitmap bitmap = Bitmap.createBitmap(
				view.getWidth(),
				view.getHeight(),
				Bitmap.Config.ARGB_8888
			);

			view.draw(
				new Canvas(
					bitmap
				)
			);

			// Add a task
			ErrorReporter2.submitXmdsAsync(new XmdsTask(
				this.player.getApplicationContext(),
				bitmap,
				1
			));
		}
	}

	/**
	 * The current schedule has changed
	 * @param event
	 *  the event
	 */
	public void onEventAsync(ScheduleUpdateEvent event) {
		this.scheduleUpdate(event.force);
	}

	/**
	 * Tell the player that a widget has received data
	 * @param event the event
	 */
	public void onEventAsync(WidgetDataUpdateEvent event) {
		// Check to see if the file exists for this widget data
		// it might not if static resources are specified
		try {
			// findFileByKey throws NotFoundException when no file exists for the key, which is
			// expected for widgets using static resources.
			RequiredFile file = FileManager.findFileByKey(event.key);

			// Only download when forced or it is not fresh
			if (event.force || !file.isFresh()) {
				ErrorReporter2.submitXmdsRequest(new DownloadTask(
					this.player.getApplicationContext(),
					file
				));
			}
		} catch (RequiredFileNotFoundException notFoundException) {
			// Cannot find file
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.error("onEventAsync: WidgetDataUpdateEvent: e = %s", e.getMessage());
		}
	}

	/**
	 * Record the pending alerts and the time of the next schedule check
	 * @param event the alert
	 */
	public void onEventAsync(ScheduleAlertEvent event) {
		this.pendingAlerts = event.alerts;
		this.scheduleFlag = event.flag;
		this.nextScheduleCheck = event.nextCheck;
	}

	/**
	 * Call back to reset the current display bounds
	 * @param event the new resize event
	 */
	public void onEventMainThread(DisplayResizeEvent event) {
		// Get the bounds
		HitArea newBounds = this.getDisplayBounds(true);

		// If requested scale down the display area
		if (event.percentage < 100) {
			int width = newBounds.width;
			int height = newBounds.height;

			// Resize and reposition the display area
			newBounds.width = width * event.percentage / 100;
			newBounds.height = height * event.percentage / 100;

			// A "-right" suffix aligns to the right edge (1920 - 960 = 960). A "bottom-" prefix
			// aligns to the bottom. Any other position keeps the left and top from the fresh
			// bounds.
			if (event.position.endsWith("-right")) {
				newBounds.left = width - newBounds.width;
			}

			if (event.position.startsWith("bottom-")) {
				newBounds.top = height - newBounds.height;
			}
		}

		// Set the cached bounds
		this.cachedBounds = newBounds;

		// Resize any current or pending layouts
		if (this.layoutManager.currentLayout != null)
			this.layoutManager.currentLayout.resize(new HitArea(newBounds));

		if (this.layoutManager.nextLayout != null)
			this.layoutManager.nextLayout.resize(new HitArea(newBounds));
	}

	/**
	 * Alert Event from XMDS
	 * @param event the alert
	 */
	public void onEventAsync(XmdsAlarmEvent event) {
		// Schedule the next XMDS Service Receiver
		XmdsServiceReceiver.configureAlarm(this.player.getApplicationContext());
	}

	/**
	 * Schedule Changed
	 * @param event the changed event
	 */
	public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug("ScheduleChangeNotifyEvent: processing a change in the schedule");

		try {
			// Replace schedules in the LM so that they start using the updates
			boolean scheduled = this.layoutManager.replaceSchedule(event.schedule);
			this.scheduledLayouts.clear();
			// The old list is emptied before being swapped for a shallow copy, so later changes to
			// the event's list do not reach scheduledLayouts.
			this.scheduledLayouts = (ArrayList<ScheduleItem>) event.overlays.clone();

			// Sync Schedule
			this.layoutManager.replaceSyncSchedule(event.syncSchedule);

			// While stopped, only the stored schedules change. No overlay or layout switch
			// happens.
			if (!this.running) {
				Log2.tag("XFA:DisplayManager")
					.verbose("ScheduleChangeNotifyEvent: display manager not running.");
				return;
			}

			// Update overlays
			EventBus.getDefault().post(new OverlayManageEvent());

			if (scheduled) {
				Log2.tag("XFA:DisplayManager")
					.verbose("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
			} else {
				// A sync leader resets its followers before the next layout is prepared.
				if (XmdsConfig.isSyncLeader())
					EventBus.getDefault().post(new SyncResetEvent());

				// Prepare the next layout
				EventBus.getDefault().post(new PrepareNextLayoutEvent());

				Log2.tag("XFA:DisplayManager")
					.verbose("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");

				// startTriggered is set under the layout lock before the start event is posted.
				synchronized (this.layoutManager.lock) {
					this.layoutManager.startTriggered = true;
				}

				// Call layout start next to start the next layout
				EventBus.getDefault().post(new LayoutStartNextEvent(
					SystemClock.uptimeMillis(),
					false
				));
			}

		} catch (Exception ex) {
			Log2.tag("XFA:DisplayManager")
				.error("ScheduleChangeNotifyEvent: e = %s", ex.getMessage());
		}
	}

	/**
	 * An external File based screenshot event, loading the file into the XmdsTask
	 * @param event the external screenshot event
	 */
	public void onEventAsync(ScreenShotExternalEvent event) {
		Log2.tag("XFA:DisplayManager").verbose("onEventAsync[ScreenShotExternalEvent]");
		if (Strings.isNullOrEmpty(event.path)) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"XFA:DisplayManager",
				"External ScreenShot Event without Path"
			), true);
			return;
		}

		Log2.tag("XFA:DisplayManager")
			.verbose("onEventAsync[ScreenShotExternalEvent]: checking path %s", event.path);
		try {
			Context context = this.player.getApplicationContext();
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			File media = new File(event.path);
			InputStream inputStream = new FileInputStream(media);
			Bitmap bitmap = BitmapFactory.decodeStream(
				inputStream,
				null,
				bfOptions
			);

			inputStream.close();

			// Add a task
			ErrorReporter2.submitXmdsAsync(new XmdsTask(
				context,
				bitmap,
				1
			));

		} catch (Exception e) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"XFA:DisplayManager",
				CommonUtils.appendExceptionMessage(e, new StringBuilder("Failed to capture external screenshot: ")))
				, true);
		}
	}

	/**
	 * Report the last known location
	 * @param event the location request event
	 */
	public void onEventMainThread(LocationRequestEvent event) {
		// This requires start() to have created the tracker.
		GeoManager tracker = this.locationTracker;
		tracker.notifyLocationToCms(tracker.findLastKnownLocation());
	}

	/**
	 * Upcoming Layout Event
	 * @param event the starting layout start event
	 */
	public void onEventMainThread(LayoutStartNextEvent event) {
		try {
			long time = event.time;
			// Sync starts wait for the target uptime. A target already in the past runs as soon as
			// the looper is free. Non-sync starts ignore event.time and post at once.
			if (event.sync) {
				Log2.tag("XFA:DisplayManager")
					.debug("LayoutStartNextEvent: Yielding until %s", time);

				new Handler().postAtTime(
					this.layoutManager.overlayRetry,
					time
				);
			} else {
				Log2.tag("XFA:DisplayManager")
					.debug("LayoutStartNextEvent: call normal layout startNextLayout");
				new Handler().post(this.layoutManager.overlayRetry);
			}
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.error(CommonUtils.appendExceptionMessage(e, new StringBuilder("LayoutStartNextEvent: ")));
		}

		EventBus.getDefault().post(new HeartBeatInterlockEvent());
	}

	/**
	 * Update the Status Dialog
	 * @param event
	 *  The event with the new status dialog message
	 */
	public void onEventAsync(StatusDialogEvent event) {
		try {
			if (this.player.contentSyncer != null) {
				ErrorReporter2.submitXmdsTask(new XmdsTask(
					this.player.getApplicationContext(),
					"statusDialog",
					this.player.contentSyncer.getStatusText()
				));
			}
		} catch (Exception e) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				2,
				"XFA:DisplayManager",
				CommonUtils.appendExceptionMessage(e, new StringBuilder("Unable to scrape info screen. ")))
			, true);
		}
	}

	/**
	 * The current screenShot interval has changed.
	 * ensure that we start taking a SS at that interval
	 * @param event the event
	 */
	public void onEventBackgroundThread(ScreenShotIntervalEvent event) {
		// An interval of 0 cancels the alarm. Any other value, including a negative one,
		// reschedules it, although start() only schedules for positive intervals.
		if (XmdsConfig.screenShotRequestInterval == 0) {
			// Cancel the broadcaster as there is no point having it running.
			Context context = this.player.getApplicationContext();
			// cancel finds the alarm only if this intent matches the one scheduleAlarm registered
			// in receiver class and request code.
			PendingIntent pending = PendingIntent.getBroadcast(
				context,
				0,
				new Intent(context, ScreenShotReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);

			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			manager.cancel(pending);
		} else {
			// Reconfigure the screen shot alarm to the new interval.
			ScreenShotReceiver.scheduleAlarm(this.player.getApplicationContext());
		}
	}

	/**
	 * Overlay to start
	 * @param event the start event
	 */
	public void onEventMainThread(OverlayStartEvent event) {
		WidgetHitTester layout = event.layout;
		Log2.tag("XFA:DisplayManager")
			.verbose("OverlayStartEvent: layoutId is %s", layout.layoutId);

		try {
			// Start all of the regions within this overlay
			if (!layout.isVisible())
				layout.start();

			// Bring this overlay to the front
			WidgetHitTester currentLayout = this.layoutManager.currentLayout;
			boolean layoutIsCurrent = currentLayout != null
				&& currentLayout.config.isScheduled();

			// When the current layout is scheduled, the layout controller orders the views.
			// Otherwise this overlay's regions are raised directly.
			if (!layoutIsCurrent) {
				layout.bringRegionsToFront();
			} else {
				this.layoutManager.bringToFront();
			}

			// Force the re-evaluation of the overlay sort order
			this.sceneManager.root.requestLayout();
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.error("OverlayStartEvent: e=%s", e.getMessage());
		}
	}

	/**
	 * Prepare Next Layout
	 * @param event the prepare event
	 */
	public void onEventAsync(PrepareNextLayoutEvent event) {
		try {
			this.layoutManager.setNextLayout();
		} catch (NullPointerException e) {
			Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
		}
	}

	/**
	 * Start the XMDS service
	 * @param event the request
	 */
	public void onEventAsync(WeatherRequest event) {
		// Other handlers here post WeatherRequest to start an XMDS service run.
		Intent intent = new Intent(this.player.getApplicationContext(), XmdsService.class);
		this.player.getApplicationContext().startService(intent);
	}

	/**
	 * Install APK
	 * @param event the install event
	 */
	public void onEventAsync(InstallApkEvent event) {
		Intent intent = new Intent(this.player.getApplicationContext(), InstallService.class);
		intent.putExtra("apkLocation", event.apkLocation);
		intent.putExtra("apkVersionCode", event.apkVersionCode);
		this.player.getApplicationContext().startService(intent);
	}

	/**
	 * The configured default layout has changed
	 * @param event
	 *  the event with the new default
	 */
	public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
		try {
			this.defaultLayout = event.defaultLayout;
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
		}
	}

	/**
	 * Current layout expired
	 * @param event the layout expired event
	 */
	public void onEventBackgroundThread(LayoutExpiredEvent event) {
		Log2.tag("XFA:DisplayManager")
			.verbose("LayoutExpiredEvent: Layout expired: " + event.description);

		ScheduleItem expired = event.scheduleItem;
		// A geoKey of "0" marks a normally scheduled layout, not an override from layoutActions.
		boolean actionLayoutNow = expired.geoKey.equals("0");

		if (!actionLayoutNow) {
			// Look in our list of actions to see if our Layout is still in there
			for (LayoutAction action : this.layoutActions) {
				if (action.layoutId == event.layoutId && action.geoKey.equals(expired.geoKey)) {
					// Remove the action we've found.
					Log2.tag("XFA:DisplayManager")
						.verbose("LayoutExpiredEvent: Removing action and calling for assessing schedule.");

					// The method returns straight after removing from layoutActions, so the
					// for-each iterator is never advanced over a changed list.
					this.layoutActions.remove(action);
					this.scheduleUpdate(false);
					return;
				}
			}

			// Our override layout isn't there, so recover by forcing the update
			Log2.tag("XFA:DisplayManager")
				.error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");

			// When the expired override is no longer in the list, all overrides are dropped, a
			// forced update is requested and the next layout is started.
			this.layoutActions.clear();
			this.scheduleUpdate(true);
			this.layoutManager.triggerStartNextLayout();
			return;
		}

		// A scheduled layout with useCache set does not trigger the next layout from here.
		if (!expired.useCache) {
			this.layoutManager.triggerStartNextLayout();
		}
	}

	/**
	 * XMR Reconfigure Event
	 * @param event the configure event
	 */
	public void onEventAsync(XmrReconfigureEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s",
				this.xmrBound ? "bound" : "not bound", event.heartbeatTimeout);

		if (XmdsConfig.isXmrEnabled()) {
			// Any earlier binding is released first, so a reconfigure replaces the connection
			// rather than adding a second one.
			this.stopXmrService();

			// Start XMR Service
			Intent intent = new Intent(this.player.getApplicationContext(), XmrSubscriberService.class);
			intent.putExtra("XMR_ADDRESS", XmdsConfig.xmrAddress);
			intent.putExtra("XMR_CHANNEL", XmdsConfig.getConfigHash());
			intent.putExtra("XMR_CMS_KEY", XmdsConfig.xmrCmsKey);

			// Bind to Service
			this.player
				.getApplicationContext()
				.bindService(
					intent,
					this.xmrServiceConnection,
					Context.BIND_AUTO_CREATE
				);
		} else {
			this.stopXmrService();
		}
	}

	/**
	 * Invoked when an overlay expires
	 * @param event the overlay end event
	 */
	public void onEventMainThread(OverlayEndEvent event) {
		WidgetHitTester layout = event.layout;
		Log2.tag("XFA:DisplayManager")
			.verbose("OverlayEndEvent: layoutId is %s", layout.layoutId);
		try {
			// Stop is requested only for a visible overlay. While it is still stopping, the same
			// event is retried every 500 ms, and destroy runs only once stopping has finished.
			if (layout.isVisible()) {
				// Need to stop all of the regions within this overlay
				layout.stop(false);
			}

			if (layout.isStopping()) {
				Log2.tag("XFA:DisplayManager").verbose("OverlayEndEvent: layout still stopping");
				new Handler().postDelayed(
					new ExpiryTask(event, 21),
					500L
				);
				return;
			}

			// It's not stopping, which mean we can destroy the layout
			layout.destroy();
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.error("OverlayEndEvent: e=%s", e.getMessage());
		}
	}

	/**
	 * Media has switched in the current layout, bring overlays to the front
	 * @param event the media switched event
	 */
	public void onEventMainThread(RegionMediaSwitchedEvent event) {
		try {
			// The layout is raised first. Overlay regions are then put back on top unless the
			// current layout is scheduled.
			this.layoutManager.bringToFront();

			WidgetHitTester currentLayout = this.layoutManager.currentLayout;
			boolean layoutIsCurrent = currentLayout != null
				&& currentLayout.config.isScheduled();

			if (!layoutIsCurrent) {
				for (WidgetHitTester overlay : this.overlays) {
					overlay.bringRegionsToFront();
				}
			}

			// Force the re-evaluation of the overlay sort order
			this.sceneManager.root.requestLayout();
		} catch (Exception e) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				"XFA:DisplayManager",
				CommonUtils.appendExceptionMessage(e, new StringBuilder("RegionMediaSwitchedEvent: Cannot bring overlays on top: "))
			), true);
		}
	}

	/**
	 * Content Purge
	 * @param event the content purge event
	 */
	public void onEventAsync(PurgeAllEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug("PurgeAllEvent: we will delete the entire library and download fresh files.");

		// Call Tidy Library
		FileManager.tidyLibrary(
			this.player.getApplicationContext(),
			new ArrayList<>(),
			new ArrayList<>(),
			true
		);

		EventBus.getDefault().post(new WeatherRequest());
	}

	/**
	 * An invalidate layout event
	 * @param event the invalid layout event
	 */
	public void onEventBackgroundThread(LayoutInvalidEvent event) {
		try {
			if (this.running) {
				// Layout removal happens only while running. Overlays are re-evaluated only if any
				// exist, and exceptions are silently ignored.
				this.layoutManager.removeLayout(event.layoutId);

				if (this.overlays.size() > 0) {
					EventBus.getDefault().post(new OverlayManageEvent());
				}
			}
		} catch (Exception e) { }
	}

	/**
	 * Ensure the applications settings are entered correctly
	 * @param event the licence check event
	 */
	public void onEventAsync(LicenceCheckEvent event) {
		Log2.tag("XFA:DisplayManager")
			.error("LicenceCheckEvent: starting a manual licence check with email address %s", XmdsConfig.emailAddress);

		// Telemetry Object
		JSONObject object = new JSONObject();

		try {
			object.put(
				"installDate",
				LicenceState.getInstallDate(this.player.getApplicationContext()).getTime()
			);

			object.put(
				"lastLicenceCheckDate",
				LicenceState.getLastLicenseCheck(this.player.getApplicationContext()).getTime()
			);
		} catch (JSONException e) {
			Log2.tag("XFA:DisplayManager")
				.error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
		}

		boolean licenceConfirmed = false;
		LicenceVerifier.ensureInstallationId(this.player.getApplicationContext());

		// Run a verification against the licence service
		try {
			// If the check throws, the display stays unlicensed.
			licenceConfirmed = LicenceVerifier.checkLocalLicence(
				this.player.getApplicationContext()
			);
		} catch (Exception e) {
			Log2.tag("XFA:DisplayManager")
				.error("LicenceCheckEvent: Error from Local: %s", e.getMessage());
		}

		// Summarise and submit telemetry
		Log2.tag("XFA:DisplayManager")
			.debug("LicenceCheckEvent: complete. Display is %s", licenceConfirmed ? "licenced" : "not licenced");

		// Set the licence state based on the verification against the licence service.
		Context context = this.player.getApplicationContext();
		synchronized (LicenceState.class) {
			LicenceState.setLicensed(context, licenceConfirmed, true);
		}

		boolean storeFault = false;
		try {
			if (licenceConfirmed) {
				object.put(
					"licenceResult",
					"Licensed fully"
				);
			} else if (!LicenceState.licenceLabel.equals("trial")) {
				object.put(
					"licenceResult",
					"Not licenced"
				);
				storeFault = true;
			} else {
				object.put(
					"licenceResult",
					"Trial"
				);

				object.put(
					"trialDaysRemaining",
					LicenceState.getTrialDaysLeft(this.player.getApplicationContext())
				);
			}
		} catch (JSONException e) {
			Log2.tag("XFA:DisplayManager")
				.error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
			// A telemetry failure also stores the licence fault.
			storeFault = true;
		}

		if (storeFault) {
			FaultManager.store(new Fault(1000, "This display does not have a licence"));
		} else {
			FaultManager.removeDefaultFault();
		}

		// Add a task
		ErrorReporter2.submitXmdsTask(new XmdsTask(
			this.player.getApplicationContext(),
			object
		));
	}

	/**
	 * Update the Layout Actions list
	 * @param action the new Layout Action
	 */
	public void onEventBackgroundThread(LayoutAction action) {
		synchronized (this.lock) {
			// "replace" empties the list first. Any other mode appends, and duplicates are kept.
			if (action.changeMode.equals("replace")) {
				// Clear all existing actions and replace with this one
				this.layoutActions.clear();
			}

			this.layoutActions.add(action);

			// Actions that need files wait for XMDS. XmdsFullyProvisionedEvent later clears the
			// flag and requests the update.
			if (action.downloadRequired) {
				// Collect from XMDS first
				EventBus.getDefault().post(new WeatherRequest());
			} else {
				this.scheduleUpdate(false);
			}
		}
	}

	/**
	 * A sub widget inside the current layout has changed
	 * @param event the sub widget start event
	 */
	public void onEventMainThread(SyncSubWidgetStartEvent event) {
		if (this.layoutManager.isCurrentLayoutActive()) {
			LayoutController controller = this.layoutManager;
			synchronized (controller.lock) {
				WidgetHitTester currentLayout = controller.currentLayout;
				// Sub-widget changes apply only when the sync scheduleId matches the running
				// layout.
				if (currentLayout.config.priority == event.scheduleId) {
					currentLayout.changeRegionToSequence(
						event.regionId,
						event.sequence,
						event.startTime,
						event.widgetId
					);
				} else {
					Log2.tag("XFA:LayoutManager")
						.debug("changeRegionToSequence: %s SyncSubWidgetStart. Message for Layout not currently running",
							controller.currentLayout.describe());
				}
			}
		}
	}

	/**
	 * The player has been fully provisioned
	 * @param event the fully provisioned event
	 */
	public void onEventBackgroundThread(XmdsFullyProvisionedEvent event) {
		if (this.layoutActions.size() > 0) {
			Log2.tag("XFA:DisplayManager")
				.verbose("XmdsFullyProvisionedEvent: fully provisioned");

			for (LayoutAction action : this.layoutActions) {
				// Every pending action is released at once, whatever it was waiting for.
				action.downloadRequired = false;
			}

			this.scheduleUpdate(false);
		}
	}

	/**
	 * Revert to schedule action
	 *  this action will clear all override layout actions
	 * @param event revert to schedule event
	 */
	public void onEventBackgroundThread(RevertToScheduleEvent event) {
		if (this.layoutActions.size() > 0) {
			this.layoutActions.clear();
			this.scheduleUpdate(false);
		} else {
			Log2.tag("XFA:DisplayManager")
				.debug("RevertToScheduleAction: no active layout change actions");
		}
	}

	/**
	 * Handle the overlay manage event
	 * @param event the overlay manage event
	 */
	public void onEventBackgroundThread(OverlayManageEvent event) {
		// See what should be running
		try {
			for (int count = 0; count < this.overlays.size(); count++) {
				WidgetHitTester overlay = this.overlays.get(count);

				boolean keepRunning = false;

				for (ScheduleItem scheduleItem : this.scheduledLayouts) {
					long lastModified = FileManager.getFile(this.player, scheduleItem.fileName).lastModified();

					// An overlay keeps running only if its schedule item is still present and its
					// file's lastModified is unchanged. A changed file stops it here, and the loop
					// below builds it again from the new file.
					if (scheduleItem.equals(overlay.config)
						&& lastModified == overlay.lastModified) {

						keepRunning = true;
						break;
					}
				}

				if (keepRunning) {
					EventBus.getDefault().post(new OverlayStartEvent(overlay));
				} else {
					// Stop the overlay
					OverlayEndEvent endEvent = new OverlayEndEvent();
					endEvent.layout = overlay;
					EventBus.getDefault().post(endEvent);
					// The overlay leaves the list immediately. Stopping and destroying it happen
					// in the OverlayEndEvent handler.
					this.overlays.remove(overlay);
					count--;
				}
			}

			// What needs to be added?
			for (ScheduleItem scheduleItem : this.scheduledLayouts) {
				// Has this overlay been started already?
				boolean overlayStarted = false;

				for (WidgetHitTester overlay : this.overlays) {
					// Only the schedule item is compared here, because overlays with a changed
					// file were already removed above.
					if (scheduleItem.equals(overlay.config)) {
						if (!overlay.isVisible()) {
							EventBus.getDefault().post(new OverlayStartEvent(overlay));
						}

						overlayStarted = true;
						break;
					}
				}

				if (overlayStarted)
					continue;

				WidgetHitTester hitTester = new WidgetHitTester(
					this.player,
					this.getDisplayBounds(false),
					scheduleItem,
					this.sceneManager
				);

				hitTester.constructFromFile();

				// Check if the layout can run
				if (hitTester.canRun()) {
					scheduleItem.isDefault = true;
					this.overlays.add(hitTester);

					EventBus.getDefault().post(new OverlayStartEvent(hitTester));
				} else {
					scheduleItem.isDefault = false;
					hitTester.destroy();
				}
			}

			// Assemble array of all overlay ids
			this.sceneManager.overlayInstanceIds.clear();

			for (WidgetHitTester overlay : this.overlays) {
				this.sceneManager.overlayInstanceIds.add(Integer.valueOf(overlay.instanceId));
			}
		} catch (Exception ex) {
			Log2.tag("XFA:DisplayManager")
				.error("OverlayManageEvent: e=%s", ex.getMessage());
		}
	}

	/**
	 * A trigger has been activated
	 * @param event the trigger activated event
	 */
	public void onEventMainThread(WebHookTriggerActionEvent event) {
		// See if we have an action listening for this
		if (this.actionTriggers.size() <= 0
			&& this.overlays.size() <= 0
			&& (this.layoutManager == null || !this.layoutManager.isCurrentLayoutActive())
		) {
			// No running layout to action
			Log2.tag("XFA:DisplayManager")
				.debug("WebHookTriggerActionEvent: Ignored as no running Layout");

			return;
		}

		for (EventSource action : this.getRunningWidgets()) {
			if (!action.triggerType.equals("webhook") || !event.triggerCode.equals(action.triggerCode)) {
				continue;
			}

			// If we have a source ID, check that this is for this widget
			if (event.sourceId != 0 && action.sourceId != event.sourceId) {
				continue;
			}

			// Make sure that the current running layout or any overlays are related to this
			if (action.source.equals("widget")) {
				int sourceId = action.sourceId;
				boolean found = this.layoutManager != null
					&& this.layoutManager.currentLayout != null
					&& this.layoutManager.currentLayout.hasWidget(CommonUtils.appendInt(sourceId, ""));

				if (!found) {
					// Find an overlay of this one
					for (WidgetHitTester overlay : this.overlays) {
						if (overlay.hasWidget("" + sourceId)) {
							found = true;
							break;
						}
					}

					if (!found) {
						continue;
					}
				}
			}

			// Only the first matching action runs, 20 ms later on the main looper.
			new Handler().postDelayed(new EventTask(action, 0), 20L);
			break;
		}
	}

	/**
	 * Reporting Cleanup
	 * @param event the cleanup event
	 */
	public void onEventAsync(CleanupEvent event) {
		CleanupTask statCleanup = new CleanupTask(this.player.getApplicationContext(), 1);
		(statCleanup.lock = ErrorReporter2.instance).executor.execute(statCleanup);

		CleanupTask logCleanup = new CleanupTask(this.player.getApplicationContext(), 0);
		(logCleanup.lock = ErrorReporter2.instance).executor.execute(logCleanup);
	}

	/**
	 * A duration change event has been received
	 * @param event the duration event
	 */
	public void onEventMainThread(WebHookDurationActionEvent event) {
		// See if we have an action listening for this
		if (this.layoutManager != null
			&& this.layoutManager.schedule.size() > 0
			&& this.layoutManager.isCurrentLayoutActive()
		) {
			// Find the region currently showing the widget
			int regionId = -1;
			WidgetHitTester currentLayout = this.layoutManager.currentLayout;
			if (currentLayout != null) {
				try {
					for (RegionPlayer region : (CopyOnWriteArrayList<RegionPlayer>) currentLayout.regions) {
						if (region.getCurrentMedia().mediaId.equals("" + event.widgetId)) {
							// A non-numeric regionId throws and is caught, leaving the last value
							// of regionId in place.
							regionId = Integer.parseInt(region.regionId);
							break;
						}
					}
				} catch (Exception e) {}
			}

			// Action the duration change
			switch (event.operation) {
				case "expire":
					this.layoutManager.forwardScroll(regionId);
					break;

				case "extend":
					synchronized (this.layoutManager.lock) {
						WidgetHitTester layout = this.layoutManager.currentLayout;
						if (layout != null && layout.isVisible()) {
							this.layoutManager.currentLayout.extendWidget(regionId, event.duration);
						}
					}
					break;

				case "set":
					synchronized (this.layoutManager.lock) {
						WidgetHitTester layout = this.layoutManager.currentLayout;
						if (layout != null && layout.isVisible()) {
							for (RegionPlayer region : (CopyOnWriteArrayList<RegionPlayer>) this.layoutManager.currentLayout.regions) {
								// Regions are matched by the string form of regionId.
								if (region.regionId.equals("" + regionId)) {
									region.getCurrentMedia().setDuration(event.duration);
								}
							}
						}
					}
					break;

				default:
					Log2.tag("XFA:DisplayManager")
						.verbose(
							"WebHookDurationActionEvent: unmatched trigger: %s",
							event.operation
						);
			}
		} else {
			Log2.tag("XFA:DisplayManager")
				.debug("WebHookDurationActionEvent: Ignored as no running Layout");
		}
	}

	/**
	 * Execute a command
	 * @param event command event
	 */
	public void onEventAsync(CommandActionEvent event) {
		try {
			// findCommand throws NoSuchElementException for a code that is not configured.
			ErrorReporter2.submitCommand(new ShellProcess(
				this.player.getApplicationContext(),
				1,
				XmdsConfig.findCommand(event.commandCode)
			));
		} catch (NoSuchElementException e) {
			Log2.tag("XFA:DisplayManager")
				.error("CommandActionEvent: Unknown Command %s", event.commandCode);
		}
	}

	/**
	 * Heart Beat Feedback
	 * @param event the heartbeat event
	 */
	public void onEventAsync(HeartBeatEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug(
				"HeartBeatEvent: Received at %s",
				DateTimeFormats.logFormatter.print(new DateTime())
			);

		// This removes the fault that the interlock handler stores under the same key, so the two
		// key strings must match.
		FaultManager.getInstance().faults.remove("HeartBeatInterlockEvent");

		// Record last heart beat
		this.lastHeartBeat = new LocalDateTime();

		boolean networkAvailable = CmsReporter.isNetworkAvailable(this.player.getApplicationContext());

		// Any non-zero reply counts as enabled. This is a blocking network call, which is
		// acceptable on the async thread.
		Xibo.enabled = XmdsBase.fetchIntValue(
			this.player.getApplicationContext(),
			XmdsConfig.xmdsUrl + "?what",
			false
		) != 0;

		boolean xmdsEnabled = Xibo.isEnabled();

		// Has it been more than 15 minutes since the last XMR message?
		DateTime dayStart = Xibo.lastHeartbeat;
		BaseDateTime fifteenMinutes = dayStart.plusMinutes(15);

		long now = TimeUtils.getMillis(new DateTime());
		boolean xmrStale = fifteenMinutes.getMillis() < now;

		// Only one branch runs. A stale XMR connection is checked first, then network loss, then
		// XMDS availability.
		if (XmdsConfig.isXmrEnabled()
			&& xmrStale
			&& networkAvailable
			&& xmdsEnabled
		) {
			DateTime timeStarted = Xibo.lastHeartbeat;
			DateTime timeNow = new DateTime();

			Period timeBetween = new Period(timeStarted, timeNow);
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"XFA:DisplayManager",
				"HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: "
					+ DurationFormatter.getInstance().format(timeBetween)
			), true);

			XmrReconfigureEvent reconfigure = new XmrReconfigureEvent();
			// The flag shows up in the XmrReconfigureEvent debug log.
			reconfigure.heartbeatTimeout = true;
			EventBus.getDefault().post(reconfigure);
		} else if (!networkAvailable) {
			Period down = CmsReporter.getNetworkDownPeriod();
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"XFA:DisplayManager",
				"HeartBeatEvent: Network currently down " + (down != null
					? DurationFormatter.getInstance().format(down)
					: "")
			), true);
		} else if (!xmdsEnabled) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"XFA:DisplayManager",
				"HeartBeatEvent: XMDS not available."
			), true);
		} else {
			androidx.emoji2.text.ImpressionRetryTask task = new androidx.emoji2.text.ImpressionRetryTask(this.player.getApplicationContext(), 1);
			task.run();
		}

		// A null server is started directly. Otherwise the local /status endpoint is probed, and
		// any failure or non-success reply restarts the server.
		if (this.webServer == null) {
			// If we think the local web server isn't running, then start it.
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				2,
				"XFA:DisplayManager",
				"HeartBeatEvent: Local Web Server isn't running (it is null). Start again."
			), true);

			this.startWebServer();
		} else {
			Request request = new Request.Builder()
				.url(XmdsConfig.getLocalServerUrl() + "status")
				.build();

			try {
				// Execute the request and retrieve the response.
				Response response = LicenceState.httpClient.newCall(request).execute();

				// Check that the request was successful
				if (!response.isSuccessful())
					throw new Exception("Web Server status return unsuccessful");

				// Closing the body releases the OkHttp connection back to its pool.
				if (response.body() != null)
					response.body().close();
			} catch (Exception e) {
				ErrorReporter2.dispatchLog(new LogWriter(
					this.player.getApplicationContext(),
					1,
					"XFA:DisplayManager",
					CommonUtils.appendExceptionMessage(e, new StringBuilder("HeartBeatEvent: Local Web Server isnt running. e = "))
				), true);

				this.startWebServer();
			}
		}

		this.player.runOnUiThread(new ExpiryTask(this.sceneManager, 20));

		// Revert to normal scheduling if the last sync message is more than 300 seconds old
		if (XmdsConfig.isSyncFollower()) {
			DateTime lastSync = Xibo.lastSyncTime;
			boolean recent = false;
			if (lastSync != null) {
				BaseDateTime expiry = lastSync.plusSeconds(300);

				long timeNow = TimeUtils.getMillis(new DateTime());
				recent = expiry.getMillis() >= timeNow;
			}

			if (!recent) {
				Log2.tag("XFA:DisplayManager")
					.info("HeartBeatEvent: %s, last sync message is old, reverting to normal scheduling");

				EventBus.getDefault().post(new SyncSubScheduleNormalEvent());
			}
		}

		EventBus.getDefault().post(new SyncStatusEvent());

		// Clear Expired Criteria
		CriteriaManager criteriaManager = CriteriaManager.getInstance();
		Log2.tag("CriteriaManager").verbose("clearExpired");
		((HashMap) criteriaManager.storage).entrySet().removeIf(new FaultPredicate(1));

		// Make sure a schedule check has happened on time.
		if (this.nextScheduleCheck != null && new LocalDateTime().minusMinutes(15).isAfter(this.nextScheduleCheck)) {
			ErrorReporter2.dispatchLog(new LogWriter(
				this.player.getApplicationContext(),
				1,
				"XFA:DisplayManager",
				"HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: "
					+ org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(this.nextScheduleCheck)
			), true);

			EventBus.getDefault().post(new ScheduleUpdateEvent());
		}
	}

	/**
	 * Report on the layout a sync action will require
	 * @param event the sync event
	 */
	public void onEventBackgroundThread(SyncSubLayoutNextEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug(
				"SyncSubLayoutNext: scheduleId: %s",
				event.scheduleId
			);

		WidgetHitTester nextLayout = this.layoutManager.nextLayout;
		int nextScheduleId = nextLayout == null ? 0 : nextLayout.config.priority;
		int scheduleId = event.scheduleId;

		if (nextScheduleId == scheduleId) {
			Log2.tag("XFA:DisplayManager")
				.verbose("SyncSubLayoutNext: Next Layout set correctly");
		} else {
			Log2.tag("XFA:DisplayManager")
				.verbose("SyncSubLayoutNext: Next Layout incorrect, find sequence of next Layout and call prepare");

			this.layoutManager.setNextLayoutToMatchSyncEvent(scheduleId);
		}
	}

	/**
	 * A sync follower is reverting to schedule
	 * @param event the schedule normal event
	 */
	public void onEventBackgroundThread(SyncSubScheduleNormalEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug("SyncSubScheduleNormal");

		if (XmdsConfig.isSyncFollower()) {
			WidgetHitTester currentLayout = this.layoutManager.currentLayout;
			if (currentLayout != null && currentLayout.config.dirty) {
				Log2.tag("XFA:DisplayManager")
					.verbose("SyncSubScheduleNormal: currently synced, return to normal.");

				EventBus.getDefault().post(new LayoutStartNextEvent());
			}
		}
	}

	/**
	 * Execute an Action received from a source widget/media actions
	 * @param event ExecuteActionEvent
	 */
	public void onEventMainThread(ExecuteActionEvent event) {
		Log2.tag("XFA:DisplayManager")
			.verbose(
				"ExecuteActionEvent: received %s event to action.",
				event.action.actionType
			);

		synchronized (this.lock) {
			if (this.layoutManager == null || !this.layoutManager.isCurrentLayoutActive()) {
				Log2.tag("XFA:DisplayManager")
					.debug("ExecuteActionEvent: layout not running");
				return;
			}

			// The flag is set before the try and the reset is posted after the catch, so a failing
			// action still releases the debounce. Actions that arrive inside the window are
			// dropped, not queued.
			if (!this.actionInProgress) {
				this.actionInProgress = true;

				try {
					EventSource action = event.action;

					switch (action.actionType) {
						case "next":
							if (action.target.equals("screen")) {
								// This action applies to this Layout/Overlay
								new Handler().post(this.layoutManager.overlayRetry);
							} else {
								// This action applies to a Widget, lets delegate to the layout
								this.layoutManager.forwardScroll(action.targetId);
							}
							break;

						case "previous":
							if (action.target.equals("screen")) {
								this.layoutManager.showPreviousLayout();
							} else {
								// This action applies to a Widget, lets delegate to the layout
								this.layoutManager.forwardClick(action.targetId);
							}

							break;

						case "navToLayout":
						case "navLayout": {
							FileManager filemgr = FileManager.getInstance(this.player.getApplicationContext());
							String layoutCode = action.layoutCode;

							// Look up the layout id for this code
							int layoutId = 0;
							// Layout codes are looked up in filemgr.fileErrors. A missing code, or
							// a null value that fails unboxing, leaves layoutId at 0 and the
							// layout is not changed.
							Hashtable lookup = filemgr.fileErrors;
							try {
								if (lookup.containsKey(layoutCode)) {
									layoutId = (Integer) lookup.get(layoutCode);
								}
							} catch (NullPointerException ignored) {
							}

							if (layoutId != 0) {
								this.layoutManager.changeLayoutTo(layoutId);
							} else {
								Log2.tag("XFA:DisplayManager")
									.debug("ExecuteActionEvent: layout code %s not found",
										action.layoutCode
									);
							}
							break;
						}

						// The current layout is checked first. Otherwise only the first overlay
						// whose drawer holds the widget acts.
						case "navWidget": {
							// This action applies to a Widget on the current layout
							if (!this.layoutManager.hasWidget(action.widgetId)) {
								// Check all of the overlays
								for (WidgetHitTester overlay : this.overlays) {
									int widgetId = action.widgetId;
									RegionPlayer drawer = overlay.drawer;

									if (drawer != null && drawer.findMediaById(widgetId) != null) {
										// We found the widget on this overlay
										if (action.target.equals("screen")) {
											overlay.executeShellCommand(action.widgetId);
										} else {
											overlay.showWidget(
												action.targetId,
												action.widgetId
											);
										}

										break;
									}
								}
							} else if (action.target.equals("screen")) {
								// This action applies to this Layout/Overlay
								this.layoutManager.forwardKeyPress(action.widgetId);
							} else {
								// This action applies to a Widget, lets delegate to the layout
								this.layoutManager.forwardMotion(
									action.targetId,
									action.widgetId
								);
							}

							break;
						}

						// An unknown command code makes findCommand throw NoSuchElementException,
						// which the outer catch logs.
						case "command":
							if (action.target.equals("screen")) {
								ErrorReporter2.submitCommand(new ShellProcess(
									this.player.getApplicationContext(),
									1,
									XmdsConfig.findCommand(action.commandCode)
								));
							} else {
								Log2.tag("XFA:DisplayManager")
									.debug("ExecuteActionEvent: command actions must be targeted to the screen");
							}

							break;
						default:
							Log2.tag("XFA:DisplayManager")
								.debug("ExecuteActionEvent: unknown action type %s", action.actionType);
					}
				} catch (Exception e) {
					Log2.tag("XFA:DisplayManager")
						.error("ExecuteActionEvent: exception = %s", e.getMessage());
				}

				// Debounce these actions by only performing one until 1.5 seconds has expired
				new Handler().postDelayed(
					new BackgroundTask(this, 3),
					1500L
				);
			} else {
				Log2.tag("XFA:DisplayManager")
					.debug("ExecuteActionEvent: prior action still being handled.");
			}
		}
	}

	/**
	 * A widget has received some data - pass it to the current layout and any overlays
	 * @param event the event
	 */
	public void onEventMainThread(WidgetDataAvailableEvent event) {
		Log2.tag("XFA:DisplayManager")
			.debug("WidgetDataAvailableEvent: %s", event.key);

		// Pass on to the current layout
		String key = event.key;
		// currentLayout is notified under the layout lock. Overlays are notified without it.
		synchronized (this.layoutManager.lock) {
			WidgetHitTester currentLayout = this.layoutManager.currentLayout;
			if (currentLayout != null && currentLayout.isVisible()) {
				this.layoutManager.currentLayout.notifyWidgets(key);
			}
		}

		// And to any listening overlays
		for (WidgetHitTester overlay : this.overlays) {
			overlay.notifyWidgets(event.key);
		}
	}

	/**
	 * Check on the heart beat, re-schedule if required and log the view state
	 * @param event the interlock event
	 */
	public void onEventAsync(HeartBeatInterlockEvent event) {
		// Has the last HeartBeat been missed?
		if (this.lastHeartBeat != null
			&& new LocalDateTime().minusMillis(HeartBeatReceiver.interval).minusMinutes(5).isAfter(this.lastHeartBeat)) {
			Log2.tag("XFA:DisplayManager")
				.info("HeartBeatInterlockEvent: We have missed our heart beat, try to restart that.");

			// Store a Fault
			Fault fault = new Fault(1005, "Heartbeat missed. Android alarm missed.");
			fault.setKey("HeartBeatInterlockEvent");
			FaultManager.store(fault);

			EventBus.getDefault().post(new HeartBeatEvent());

			HeartBeatReceiver.scheduleAlarm(
				this.player.getApplicationContext(),
				300000
			);
		}

		// View state check
		androidx.emoji2.text.Scene scene = this.sceneManager;
		ViewGroup layout = scene.root;
		JSONObject state = new JSONObject();
		JSONArray views = new JSONArray();
		int orphans = 0;
		try {
			for (int index = 0; index < layout.getChildCount(); index++) {
				View childAt = layout.getChildAt(index);
				JSONObject view = new JSONObject();
				view.put("id", childAt.getTag());
				view.put("view", layout.indexOfChild(childAt));
				// A view with a null tag throws here. The catch keeps whatever was collected, and
				// it is still logged below.
				if (scene.isOrphan(childAt.getTag().toString())) {
					orphans++;
					view.put("orphaned", true);
				}
				views.put(view);
			}
			state.put("prior", scene.priorInstanceId);
			state.put("current", scene.currentInstanceId);
			state.put("next", scene.nextInstanceId);
			// These counts are logged alongside the child view total so that mismatches are
			// visible.
			state.put("countOverlays", scene.overlayInstanceIds.size());
			state.put("countDataConnectors", scene.dataConnectorIds.size());
			state.put("count", layout.getChildCount());
			state.put("orphans", orphans);
			state.put("views", views);
		} catch (Exception e) {
			Log2.tag("XFA:Scene").verbose("logState: %s", e.getMessage());
		}
		// The state is logged even after a failure, with the fields gathered so far.
		Log2.tag("XFA:Scene").verbose("logState: %s", state.toString());
	}

	/**
	 * Update the list of Data Connectors
	 * @param event the update event
	 */
	public void onEventMainThread(ScheduleDataConnectorUpdateEvent event) {
		Log2.tag("XFA:DisplayManager")
			.verbose(
				"ScheduleDataConnectorUpdateEvent: there are %s data connectors currently",
				this.dataConnectors.size()
			);

		ArrayList required = event.dataConnectors;
		this.sceneManager.dataConnectorIds.clear();

		// Which of the currently running data connectors are no longer required
		Iterator<DataConnector> iterator = this.dataConnectors.iterator();
		while (iterator.hasNext()) {
			DataConnector connector = iterator.next();
			// Membership uses DataConnector.equals, so a connector equal to a required one keeps
			// running with its existing WebView.
			if (!required.contains(connector)) {
				Log2.tag("XFA:DisplayManager")
					.verbose(
						"ScheduleDataConnectorUpdateEvent: removing data connector %s which is no longer scheduled",
						connector.describe()
					);

				// stop
				Log2.tag("DataConnector").verbose("stop: %s", connector.describe());
				WebView webView = connector.webView;
				if (webView != null) {
					try {
						try {
							// Teardown order is pause, clear, blank page on API < 28, detach from
							// the scene, then destroy. The finally block nulls webView even when a
							// step fails.
							webView.onPause();
							connector.webView.removeAllViews();
							connector.webView.destroyDrawingCache();
						} catch (Exception e) {
							Log2.tag("DataConnector")
								.error("stop: %s, clear resources error: %s", connector.describe(), e.getMessage());
						}

						if (Build.VERSION.SDK_INT < 28) {
							connector.webView.loadUrl("about:blank");
						}
						View view = connector.webView;
						view.setTag(connector.randomID + "_dataConnector");
						this.sceneManager.root.removeView(view);
						connector.webView.destroy();
					} catch (Exception e) {
						Log2.tag("DataConnector")
							.error("stop: %s, error: %s", connector.describe(), e.getMessage());
					} finally {
						connector.webView = null;
					}
				}

				// Removal goes through the iterator because the loop is still walking
				// dataConnectors.
				iterator.remove();
			} else {
				this.sceneManager.dataConnectorIds.add(Integer.valueOf(connector.randomID));
			}
		}

		// Which of the required ones are new
		for (DataConnector connector : (ArrayList<DataConnector>) event.dataConnectors) {
			if (!this.dataConnectors.contains(connector)) {
				Log2.tag("XFA:DisplayManager")
					.verbose(
						"ScheduleDataConnectorUpdateEvent: new data connector %s",
						connector.describe()
					);

				this.dataConnectors.add(connector);
				int connectorId = connector.randomID;
				this.sceneManager.dataConnectorIds.add(Integer.valueOf(connectorId));

				// A connector that already has a WebView is tracked but not started or attached
				// again.
				if (connector.webView != null) {
					continue;
				}

				Log2.tag("XFA:DisplayManager")
					.verbose(
						"ScheduleDataConnectorUpdateEvent: starting data connector %s",
						connector.describe()
					);

				// Start this one in a hidden web view
				Context context = this.player.getApplicationContext();
				Log2.tag("DataConnector").verbose("start: %s, dataSetId: %s", connectorId, connector.dataSetId);
				connector.webView = new WebView(context);
				WebSettings settings = connector.webView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setAllowFileAccess(true);
				connector.webView.setWebChromeClient(new ConsoleChromeClient(connector, 0));
				connector.webView.setWebViewClient(new PageClient(connector, 0));
				// The WebView is 1x1 pixel at -2,-2, so it stays attached but off-screen.
				connector.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, -2, -2));
				// Page scripts reach DataConnectorInterface through the global name "Android".
				connector.webView.addJavascriptInterface(new DataConnectorInterface(), "Android");
				// The page comes from the embedded web server and relies on data_connector.html
				// being copied in the constructor.
				connector.webView.loadUrl(XmdsConfig.getLocalServerUrl() + "data_connector.html?js=" + android.net.Uri.encode(connector.js));

				View view = connector.webView;
				view.setTag(connectorId + "_dataConnector");
				this.sceneManager.root.addView(view);
			}
		}

		Log2.tag("XFA:DisplayManager")
			.verbose(
				"ScheduleDataConnectorUpdateEvent: there are %s data connectors after event",
				this.dataConnectors.size()
			);
	}

	/**
	 * Stat Recording
	 * @param event the stat record playback event
	 */
	public void onEventAsync(PlaybackStateChangedEvent event) {
		// Record in the stats
		if (this.statManager != null) {
			try {
				// DailyValueCache.LOCK serializes every cache and count update from concurrent
				// async events.
				synchronized (DailyValueCache.LOCK) {
					Log2.tag("XFA:StatManager")
						.verbose(
							"playbackStateChangedEvent: %s. key: %s",
							event.type,
							event.key
						);

					// End events close the open record with the same key. An end without a
					// matching start is only logged.
					if (event.type.equals("layout_end") || event.type.equals("widget_end")) {
						// Pull from the current cache item and close off.
						if (this.statManager.cache.containsKey(event.key)) {
							StatTask item = (StatTask) this.statManager.cache.get(event.key);
							// toTime is set before any of the duration reads below.
							item.toTime = event.time;

							// Remove from cache.
							this.statManager.cache.remove(event.key);

							// Record the current geolocation (if there is one) against the engagement
							if (XmdsConfig.isRecordGeoLocationOnProofOfPlay && GeoManager.hasLocation) {
								Location lastLocation = GeoManager.lastLocation;
								item.appendLocation(lastLocation.getLatitude() + "," + lastLocation.getLongitude());

								// Set the end stat on all engagements that start with LOCATION
								int duration = item.getDurationSeconds();
								// The duration is stored in each entry's kind field.
								for (LocationEntry entry : (ArrayList<LocationEntry>) item.engagements) {
									if (entry.text.startsWith("LOCATION")) {
										entry.kind = duration;
									}
								}
							}

							// Set the end stat on all engagements that start with CRITERIA
							int duration = item.getDurationSeconds();
							for (LocationEntry entry : (ArrayList<LocationEntry>) item.engagements) {
								if (entry.text.startsWith("CRITERIA|")) {
									entry.kind = duration;
								}
							}

							// Add any finishing criteria that have been set
							for (String criteria : (ArrayList<String>) event.criteria) {
								int criteriaDuration = item.getDurationSeconds();
								LocationEntry entry = new LocationEntry();
								entry.text = criteria;
								entry.kind = criteriaDuration;
								entry.order = 1;
								item.engagements.add(entry);
							}

							// With record false the item is discarded. With stats disabled it is
							// built but never submitted.
							if (event.record) {
								StatTask record = new StatTask(item);
								if (XmdsConfig.statsEnabled) {
									(record.lock = ErrorReporter2.instance).executor.execute(record);
								}
							}
						} else {
							Log2.tag("XFA:StatManager")
								.debug(
									"Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s",
									event.type,
									event.layoutId,
									event.widgetId
								);
						}

						// Keep track of the number of times this layout has been completed
						if (event.type.equals("layout_end")) {
							if (this.statManager.resetDate.isBefore(new LocalDateTime().withMillisOfDay(0))) {
								this.statManager.counts.clear();
							}

							int scheduleId = event.scheduleId;
							HashMap counts = this.statManager.counts;
							int count;
							// A missing or null count starts at 0. The third layout_end for a
							// schedule stores 3.
							if (counts.containsKey(scheduleId)) {
								try {
									count = (Integer) counts.get(scheduleId);
								} catch (NullPointerException e) {
									count = 0;
								}
							} else {
								count = 0;
							}
							counts.put(scheduleId, count + 1);
							// resetDate is refreshed after every layout completion.
							this.statManager.resetDate = new LocalDateTime();

							// Request a schedule update once the allowed plays have been reached
							if (event.maxPlays > 0 && this.statManager.getCount(event.scheduleId) >= event.maxPlays) {
								EventBus.getDefault().post(new ScheduleUpdateEvent());
							}
						}
					} else if (event.type.equals("layout_start")) {
						// A start with a key already in the cache replaces the earlier, unclosed
						// record.
						StatTask item = new StatTask(
							this.statManager.context,
							event.scheduleId,
							event.layoutId
						);
						item.fromTime = event.time;

						CriteriaManager.getInstance().addExpiredTo(item);

						// Last location
						if (XmdsConfig.isRecordGeoLocationOnProofOfPlay && GeoManager.hasLocation) {
							LocationEntry engagement = LocationEntry.fromLocation(GeoManager.lastLocation);
							item.engagements.add(engagement);
						}

						// Add this item to the cache
						this.statManager.cache.put(event.key, item);
					} else if (event.type.equals("widget_start")) {
						StatTask item = new StatTask(
							this.statManager.context,
							event.scheduleId,
							event.layoutId,
							event.widgetId
						);
						item.fromTime = event.time;

						CriteriaManager.getInstance().addExpiredTo(item);

						// Last location
						if (XmdsConfig.isRecordGeoLocationOnProofOfPlay && GeoManager.hasLocation) {
							LocationEntry engagement = LocationEntry.fromLocation(GeoManager.lastLocation);
							item.engagements.add(engagement);
						}

						// Add this item to the cache
						this.statManager.cache.put(event.key, item);
					} else {
						Log2.tag("XFA:StatManager")
							.debug("Unknown record type: %s", event.type);
					}
				}
			} catch (Exception e) {
				Log2.tag("XFA:StatManager")
					.error("Error processing playback state change: e = %s", e.getMessage());
			}
		}
	}

	/**
	 * Show the information screen
	 * @param event the info screen event
	 */
	public void onEventMainThread(ShowInfoScreenEvent event) {
		Log2.tag("XFA:DisplayManager").verbose("ShowInfoScreenEvent");
		Player player = this.player;
		if (player != null) {
			int time = event.seconds;
			// A second request while the info screen is shown is ignored. The hide is posted
			// `seconds` later, and a value of 0 hides it on the next loop.
			if (player.infoScreenShown) {
				Log2.tag("XFA:Player").verbose("showInfoScreen: already shown");
				return;
			}

			player.toggleInfoScreen();

			// Hide it again after the requested number of seconds
			new Handler().postDelayed(new InfoScreenListener(player, 1), time * 1000L);
		}
	}

	/**
	 * Event-based prefetch
	 * @param event the prefetch event
	 */
	public void onEventAsync(AdspacePrefetchEvent event) {
		if (this.adspaceExchangeManager != null) {
			this.adspaceExchangeManager.prefetch();
		}
	}
}
