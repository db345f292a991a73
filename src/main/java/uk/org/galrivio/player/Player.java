/*
 * Runs the full-screen player screen. onCreate loads preferences into XmdsConfig. onStart then
 * either opens the configuration wizard, when no server address is set, or schedules the
 * background alarms, builds a DisplayManager and a ContentSyncer, and starts playback. Touch and
 * key presses go first to the display manager's running interactive actions, then to action bar
 * handling and the shortcut keys. Input shows the action bar and system bars, and periodicTask,
 * posted on the shared handler each time the activity resumes, hides them again. The lifecycle
 * methods acquire and release the wake lock, the network receiver, the device controller and the
 * database connection in pairs.
 */
package uk.org.galrivio.player;

import de.greenrobot.event.EventBus;
import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import com.google.common.base.Strings;
import com.signage.lab.R;

import app.dataconnector.EventSource;

import app.device.DeviceUtils;
import app.device.MemoryInfo;

import events.MemoryCriticalEvent;

import app.geometry.HitArea;

import app.scheduling.AboutDialogFragment;
import scheduling.ActionRunnable;
import app.scheduling.BitmapCache;
import app.scheduling.DisplayManager;
import app.scheduling.FileManager;
import app.scheduling.InfoScreenDialog;
import app.scheduling.InfoScreenListener;
import app.scheduling.LayoutController;
import app.scheduling.WidgetHitTester;
import app.scheduling.ScreenCallback;
import app.scheduling.SettingsPasswordDialog;
import app.scheduling.SystemUiVisibilityListener;

import org.joda.time.format.DateTimeFormatter;

import app.stat.AppDatabaseHelper;
import app.stat.LogWriter;

import sync.ContentSyncer;

import java.util.ArrayList;

import org.joda.time.DateTime;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public class Player extends AppCompatActivity implements ScreenCallback
{
	public static final int BASE_FLAG = 0;
	/**
	 * Set to true only in onResume, when refreshIntervalMs is 0. In action bar modes 0 and 2 it
	 * makes setUiVisibility hide the action bar even when asked to show it. No code in this class
	 * sets it back to false.
	 */
	public boolean forceUiHidden = false;
	public DisplayManager displayManager;
	public NetworkReceiver networkReceiver;
	public ContentSyncer contentSyncer;
	/**
	 * Counts onTrimMemory calls below TRIM_MEMORY_COMPLETE. It goes back to 0 once it passes 10,
	 * at which point a fault is recorded.
	 */
	public int lowMemoryReports = 0;
	/**
	 * Kept in step with infoScreenDialog by toggleInfoScreen, which reads both before deciding
	 * whether to hide or show.
	 */
	public boolean infoScreenShown = false;
	public InfoScreenDialog infoScreenDialog;
	public PowerManager.WakeLock wakeLock;
	/**
	 * Delay in milliseconds before periodicTask hides the interface. onStart recomputes it, and
	 * onResume treats 0 as a request to hide the interface straight away.
	 */
	public int refreshIntervalMs = 1000;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, so posted
	 * tasks run on the UI thread.
	 */
	public final Handler handler = new Handler();
	/**
	 * Hides both the action bar and the system bars. It does not re-post itself, so it runs at
	 * most once for each post made in onResume, and onPause removes it.
	 */
	public final Runnable periodicTask = () -> this.setUiVisibility(false, false);

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Every item handled here returns true. Settings, the wizard, the licence check and the
		// system menu all go straight through when settingsPassword is empty. Otherwise they show
		// SettingsPasswordDialog, with menuChoice recording which item was picked.
		if (id == R.id.settings) {
			this.requestSettings(id);
		} else if (id == R.id.connectWizard) {
			this.requestConnectWizard(id);
		} else if (id == R.id.status) {
			this.toggleInfoScreen();
		} else if (id == R.id.about) {
			new AboutDialogFragment(0).show(getFragmentManager(), "AboutScreenDialog");
		} else if (id == R.id.licence_check) {
			if (XmdsConfig.settingsPassword.isEmpty()) {
				startActivity(new Intent(this.getApplicationContext(), LicenceCheckActivity.class));
			} else {
				SettingsPasswordDialog dialogFragment = new SettingsPasswordDialog(0);
				dialogFragment.menuChoice = id;
				dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else if (id == R.id.hide_nav) {
			this.setUiVisibility(false, false);
		} else if (id == R.id.system_menu) {
			if (XmdsConfig.settingsPassword.isEmpty()) {
				// Before leaving for the system settings, the heart beat alarm is rescheduled with
				// 900000, not the 300000 used in onStart.
				HeartBeatReceiver.scheduleAlarm(this.getApplicationContext(), 900000);
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
			} else {
				SettingsPasswordDialog dialogFragment = new SettingsPasswordDialog(0);
				dialogFragment.menuChoice = id;
				dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else {
			// Ids not handled here go to the superclass so that its default menu handling still
			// applies.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Also called by the S shortcut key with R.id.settings, so the password dialog's menuChoice is
	 * the same as when the menu item is used.
	 */
	public final void requestSettings(int id)
	{
		if (XmdsConfig.settingsPassword.isEmpty()) {
			startActivity(new Intent(this.getApplicationContext(), SettingsActivity.class));
		} else {
			SettingsPasswordDialog dialogFragment = new SettingsPasswordDialog(0);
			dialogFragment.menuChoice = id;
			dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	public final void requestConnectWizard(int id)
	{
		if (XmdsConfig.settingsPassword.isEmpty()) {
			startActivity(new Intent(this.getApplicationContext(), ConfigActivity.class));
		} else {
			SettingsPasswordDialog dialogFragment = new SettingsPasswordDialog(0);
			dialogFragment.menuChoice = id;
			dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	public final void toggleInfoScreen()
	{
		Log2.tag("XFA:Player").verbose("toggleInfoScreen: toggle info screen");
		// Hides only when the flag says shown and the dialog still exists and has not been
		// dismissed. If the flag is true but the dialog was dismissed some other way, a fresh
		// dialog is built, so a stale flag never blocks showing it.
		if (infoScreenShown && (infoScreenDialog != null && !infoScreenDialog.dismissed)) {
			infoScreenDialog.dismiss();
			infoScreenDialog = null;
			infoScreenShown = false;
			return;
		}
		// otherwise, go ahead and show it
		infoScreenDialog = new InfoScreenDialog();
		// contentSyncer is still null when onStart took the wizard path because the server address
		// was empty.
		infoScreenDialog.infoStatus = contentSyncer;
		infoScreenDialog.onDismissCallback = new InfoScreenListener(this, 0);
		infoScreenDialog.show(getFragmentManager(), "InfoScreenDialog");
		infoScreenShown = true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		Log2.tag("XFA:Player").verbose("onCreate");

		// Window features must be requested before setContentView is called below.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		final ActionBar bar = this.getSupportActionBar();
		if (bar != null) {
			// set the action bar icon
			bar.setIcon(R.drawable.icon);
			// show the home element of the action bar
			// Clears bit 2 of the display options and then sets it, so it is on whatever its
			// previous value was.
			bar.setDisplayShowHomeEnabled(true);
		}

		this.setContentView(R.layout.main);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running. Because it is not reference counted, the
		// acquire made on every onResume is undone by a single release.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");
		wakeLock.setReferenceCounted(false);

		// Keeps the screen on and hides the status bar for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// set up an on system ui visibility change listener
		final View layout = this.findViewById(R.id.main_layout);
		// The listener receives this activity so that it can react when the system bars change
		// visibility.
		layout.setOnSystemUiVisibilityChangeListener(
			new SystemUiVisibilityListener(this)
		);

		// set default preferences when the player load for the first time
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// work out if we're on a tv or not
		DeviceUtils.wasChecked = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
		                           || getPackageManager().hasSystemFeature("android.software.leanback");

		// load all settings
		final android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// onStart and setUiVisibility read these XmdsConfig values. SettingsActivity repeats this
		// call with true after the user edits preferences.
		XmdsConfig.loadSettings(prefs, getApplicationContext(), false);

		// load the fault manager
		FaultManager.load(getApplicationContext());

		// The superclass onCreate runs only after the window, the wake lock and the settings are
		// set up.
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onStart()
	{
		Log2.tag("XFA:Player").verbose("onStart");
		// refreshIntervalMs is then derived from actionBarDisplayDuration in seconds, with a floor
		// of 5 unless the value is 0 or below. For example, 3 gives max(3, 5) * 1000 = 5000, 20
		// gives 20000, and 0 gives 0, which onResume treats as hiding at once.
		super.onStart();

		// set the refresh interval from configuration, at least 5 seconds unless it is switched off
		this.refreshIntervalMs = (XmdsConfig.actionBarDisplayDuration > 0
				? Math.max(XmdsConfig.actionBarDisplayDuration, 5)
				: XmdsConfig.actionBarDisplayDuration) * 1000;

		// set screen orientation based on the config
		switch (XmdsConfig.orientation) {
			// UNSPECIFIED leaves the orientation alone. Any value not listed, landscape included,
			// falls to the default and locks landscape.
			case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			default:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}


		// register for network connectivity changes
		if (networkReceiver == null) {
			// Guarded by the null check so that repeated onStart calls register only one receiver.
			// It is registered on the application context, and onDestroy unregisters it the same
			// way.
			this.networkReceiver = new NetworkReceiver();
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			this.getApplicationContext().registerReceiver(networkReceiver, intentFilter);
		}

		// turn off ADB
		if (DeviceUtils.canRunShell() && !XmdsConfig.preventDisableAdb) {
			// Runs only when DeviceUtils.canRunShell() is true and preventDisableAdb is off. A
			// failure is logged and start-up carries on.
			try {
				DeviceAdmin.runShell(this.getApplicationContext(), "settings put global adb_enabled 0");
			} catch (Exception e) {
				Log2.tag("XFA:Player").error("onStart: unable to turn of ADB, e = %s", e.getMessage());
			}
		}

		// check that we are configured first
		if (Strings.isNullOrEmpty(XmdsConfig.serverAddress)) {
			// fire off the wizard activity
			this.startActivity(new Intent(this, ConfigActivity.class));
		} else {
			// schedule a heart beat
			HeartBeatReceiver.scheduleAlarm(this.getApplicationContext(), 300000);
			// schedule the XMDS service receiver
			XmdsServiceReceiver.configureAlarm(this.getApplicationContext());
			// schedule the licence check
			LicenceServiceReceiver.scheduleAlarm(this.getApplicationContext(), 60);
			// create the display manager
			displayManager = new DisplayManager(this);
			// create our content syncer
			contentSyncer = new ContentSyncer(this.getApplicationContext(), displayManager);

			// optional licence date check
			if (XmdsConfig.checkDateTimeOnStart) {
				// This branch runs only when a server address is set. With no address, only the
				// wizard is launched, and displayManager and contentSyncer stay null; the null
				// checks in the input, resume and stop handlers cover that case. Any exception
				// from the date check is swallowed.
				try {
					LicenceState.assertSensibleDateTime(this.getApplicationContext());
				} catch (Exception e) {
				}
			}

			// try reporting the application has started
			Log2.tag("XFA:Player").debug("onStart: Application started at %s", new DateTime());
			ErrorReporter2.report(new LogWriter(this.getApplicationContext(),
				"App Start",
				"both",
				null,
				"Application started"
			), true);

			// did we start up quickly (within 10 minutes of the system booting)
			if (SystemClock.uptimeMillis() < 10 * 60 * 1000) {
				// uptimeMillis counts from boot, so the limit is 10 * 60 * 1000 = 600000 ms. An
				// app started 5 minutes after boot sends both the start report and this one.
				ErrorReporter2.report(new LogWriter(this.getApplicationContext(),
					"Power Cycle",
					"both",
					null,
					"Assumed power cycle, app started on boot"
				), true);
			}

			// A failed storage check is only logged; start-up continues.
			try {
				getApplicationContext();
				// check that we can write to storage, need to do that onStart
				FileManager.isStorageWritable();
			} catch (Exception e) {
				Log2.tag("XFA:Player").error("onStart: storage not available, e: %s", e.getMessage());
			}

			// do we have a display name?
			if (Strings.isNullOrEmpty(XmdsConfig.defaultDisplayName)) {
				// When the device info still needs loading, LoadingActivity is opened and onStart
				// returns before displayManager.start(). onResume starts the display manager
				// later, because it is not yet running.
				if (DeviceUtils.getDeviceInfo(this.getApplicationContext()).needsLoading()) {
					this.startActivity(new Intent(this, LoadingActivity.class));
					return;
				}
				// set the display name to the device name
				XmdsConfig.setDefaultDisplayName(this.getApplicationContext(),
					DeviceUtils.getDeviceInfo(this.getApplicationContext()).getName()
				);
			}

			// start our display manager
			try {
				// Start failures are logged rather than rethrown, so the activity stays up without
				// playback.
				displayManager.start();
			} catch (Exception e) {
				Log2.tag("XFA:Player").error("onStart: Unable to start display manager, e: %s", e.getMessage());
			}
		}
	}

	/**
	 * Request for user interface visibility change
	 *
	 * @param visible       The user interface should be visible
	 * @param isActionBarOnly The user interface visibility change is an action bar request
	 */
	public final void setUiVisibility(final boolean visible, final boolean isActionBarOnly)
	{
		Log2.tag("XFA:Player").verbose("setUiVisibility: desired = %s, isActionBarOnly = %s", visible, isActionBarOnly);

		final ActionBar actionBar = this.getSupportActionBar();

		// setup the action bar
		if (actionBar != null) {
			final DateTimeFormatter metrics = XmdsConfig.dateTimeFormat;
			// Mode 1, and any mode other than 0 and 2, simply follows the visible argument. Modes
			// 0 and 2 do the same unless forceUiHidden is set, in which case the bar is always
			// hidden.
			if (XmdsConfig.actionBarMode == 1) {
				if (visible) {
					// make sure the action bar is visible
					if (!actionBar.isShowing()) {
						actionBar.show();
					}
				} else {
					// hide the action bar
					if (actionBar.isShowing()) {
						actionBar.hide();
					}
				}
			}
			else if (XmdsConfig.actionBarMode == 0 || XmdsConfig.actionBarMode == 2) {
				if (forceUiHidden) {
					// hide the action bar
					if (actionBar.isShowing()) {
						actionBar.hide();
					}
				}
				else {
					if (visible) {
						// make sure the action bar is visible
						if (!actionBar.isShowing()) {
							actionBar.show();
						}
					} else {
						// hide the action bar
						if (actionBar.isShowing()) {
							actionBar.hide();
						}
					}
				}
			} else {
				if (visible) {
					// make sure the action bar is visible
					if (!actionBar.isShowing()) {
						actionBar.show();
					}
				} else {
					// hide the action bar
					if (actionBar.isShowing()) {
						actionBar.hide();
					}
				}
			}
		}

		// visibility for system UI?
		if (!isActionBarOnly) {
			// do we hide or not?
			int flags = 0;
			// flags stays 0 when the interface should be visible, which clears every flag and
			// brings the bars back. Hiding sets low profile and hide navigation, and adds
			// immersive when touch is enabled, so a swipe brings the bars back without tapping.
			// When isActionBarOnly is true, as for the D-pad centre key, this whole block is
			// skipped.
			if (!visible) {
				// immersive mode adds the immersive flag
				flags = XmdsConfig.isTouchEnabled
				        ? View.SYSTEM_UI_FLAG_LOW_PROFILE
				          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				          | View.SYSTEM_UI_FLAG_IMMERSIVE
				        : View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			Log2.tag("XFA:Player").verbose("setUiVisibility: calling setSystemUiVisibility with %s", flags);
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}

	@SuppressLint("InlineApi")
	@Override
	public final boolean dispatchTouchEvent(MotionEvent event)
	{
		// Only ACTION_DOWN is examined. Moves and ups go straight to the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// do we have any configured touch events?
			if (displayManager != null && displayManager.running) {

				if (XmdsConfig.isTouchEnabled) {
					final DisplayManager manager = displayManager;
					final LayoutController layout = manager.layoutManager;
					final ArrayList<WidgetHitTester> overlays = manager.overlays;

					// Skips action matching when there are no action triggers, no overlays and no
					// active layout.
					if (manager.actionTriggers.size() <= 0 && overlays.size() <= 0 && (layout == null || !layout.isCurrentLayoutActive())) {
						Log2.tag("XFA:DisplayManager").debug("handleTouchEvent: Ignored as no running Layout");
					} else {
						// Running widgets are scanned in order, and the first touch action whose
						// area and widget both match wins.
						for (EventSource action : (ArrayList<EventSource>) manager.getRunningWidgets()) {
							if (!action.triggerType.equals("touch")) {
								continue;
							}

							final float x = event.getX();
							final float y = event.getY();
							final HitArea hitArea = action.bounds;

							// an empty hit area matches the whole screen
							if (hitArea != null && (hitArea.width == 0 && hitArea.height == 0 || hitArea.contains(x, y))) {
								// A null bounds never matches. Actions whose source is not a
								// widget fire on the hit area alone.
								if (action.source.equalsIgnoreCase("widget")) {
									final int widgetId = action.widgetId;

									// the touch must also land on the widget in the layout or an overlay
									if (layout == null || layout.currentLayout == null || !layout.currentLayout.isWidgetAt("" + widgetId, x, y)) {
										boolean hit = false;
										for (WidgetHitTester overlay : overlays) {
											if (overlay.isWidgetAt("" + widgetId, x, y)) {
												hit = true;
												break;
											}
										}
										if (!hit) {
											continue;
										}
									}
								}

								// The action runs 20 ms later on a new Handler, with 1 marking a
								// touch (key presses use 2). The event still reaches the
								// superclass, but the method returns before setUiVisibility, so a
								// matched touch does not bring up the interface.
								new Handler().postDelayed(new ActionRunnable(action, 1), 20);
								return super.dispatchTouchEvent(event);
							}
						}
					}
				}
			}

			// In mode 2 with an action bar intent configured, a tap is broadcast to that intent
			// instead of showing the interface. If sending throws, the error is reported and the
			// code falls through to setUiVisibility.
			final int tapsMode = XmdsConfig.actionBarMode;
			final DateTimeFormatter metrics = XmdsConfig.dateTimeFormat;

			// should we tell some other app to deal with the event?
			if (tapsMode == 2 && !Strings.isNullOrEmpty(XmdsConfig.actionBarIntent)) {
				// fire off the broadcast intent
				try {
					sendBroadcast(XmdsConfig.getActionBarIntent());
					return super.dispatchTouchEvent(event);
				} catch (Exception e) {
					ErrorReporter2.report(new LogWriter(this.getApplicationContext(),
						1,
						"onSystemUiVisibilityChange",
						"Unable to dispatch action bar intent. E = " + e.getMessage()
					), true);
				}
			}

			// turn the interface on
			setUiVisibility(true, false);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Handles key presses for the action bar, interactive actions and the shortcut keys
	 *
	 * @param event The KeyEvent
	 * @return a boolean
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlineApi")
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-down events are handled; ups pass through unchanged.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}
		Log2.tag("XFA:Player").verbose("dispatchKeyEvent: %s (key down)", event.getKeyCode());
		// if the key press was center, show the action bar unless it is already showing
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			// are we showing the action bar?
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				final int actionBarHeight = actionBar.getHeight();
				// If the bar is already fully showing, the centre key goes to the superclass so
				// the bar can take focus. Fully showing means its height is 0 (not laid out yet)
				// or its hide offset is below its height, for example offset 0 with height 56.
				// Otherwise the key only shows the action bar and is consumed.
				if (actionBar.isShowing() && (actionBarHeight == 0 || actionBar.getHideOffset() < actionBarHeight)) {
					return super.dispatchKeyEvent(event);
				}
			}
			setUiVisibility(true, true);
			return true;
		}

		// let any interactive actions handle the key press
		final DisplayManager manager = displayManager;
		if (manager != null && manager.running) {
			final int keyCode = event.getKeyCode();

			// The same guard as for touches: matching is skipped when nothing interactive is
			// running.
			if (manager.actionTriggers.isEmpty() && manager.overlays.isEmpty()
					&& (manager.layoutManager == null || !manager.layoutManager.isCurrentLayoutActive())) {
				Log2.tag("XFA:DisplayManager").debug("handleOnKeyUpEvent: Ignored as no running Layout");
			} else {
				for (EventSource action : (ArrayList<EventSource>) manager.getRunningWidgets()) {
					if (!action.triggerType.equals("keyPress")) {
						continue;
					}

					// map the configured key name onto an android key code
					int actionKeyCode;
					// Names with no mapping get -1, which no real key code equals, so those
					// actions never fire.
					switch (action.triggerCode) {
						case "Backspace": actionKeyCode = KeyEvent.KEYCODE_BACK; break;
						case "Numpad0": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_0; break;
						case "Numpad1": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_1; break;
						case "Numpad2": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_2; break;
						case "Numpad3": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_3; break;
						case "Numpad4": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_4; break;
						case "Numpad5": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_5; break;
						case "Numpad6": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_6; break;
						case "Numpad7": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_7; break;
						case "Numpad8": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_8; break;
						case "Numpad9": actionKeyCode = KeyEvent.KEYCODE_NUMPAD_9; break;
						case "KeyA": actionKeyCode = KeyEvent.KEYCODE_A; break;
						case "KeyB": actionKeyCode = KeyEvent.KEYCODE_B; break;
						case "KeyC": actionKeyCode = KeyEvent.KEYCODE_C; break;
						case "KeyD": actionKeyCode = KeyEvent.KEYCODE_D; break;
						case "KeyE": actionKeyCode = KeyEvent.KEYCODE_E; break;
						case "KeyF": actionKeyCode = KeyEvent.KEYCODE_F; break;
						case "KeyG": actionKeyCode = KeyEvent.KEYCODE_G; break;
						case "KeyH": actionKeyCode = KeyEvent.KEYCODE_H; break;
						case "KeyI": actionKeyCode = KeyEvent.KEYCODE_I; break;
						case "KeyJ": actionKeyCode = KeyEvent.KEYCODE_J; break;
						case "KeyK": actionKeyCode = KeyEvent.KEYCODE_K; break;
						case "KeyL": actionKeyCode = KeyEvent.KEYCODE_L; break;
						case "KeyM": actionKeyCode = KeyEvent.KEYCODE_M; break;
						case "KeyN": actionKeyCode = KeyEvent.KEYCODE_N; break;
						case "KeyO": actionKeyCode = KeyEvent.KEYCODE_O; break;
						case "KeyP": actionKeyCode = KeyEvent.KEYCODE_P; break;
						case "KeyQ": actionKeyCode = KeyEvent.KEYCODE_Q; break;
						case "KeyR": actionKeyCode = KeyEvent.KEYCODE_R; break;
						case "KeyS": actionKeyCode = KeyEvent.KEYCODE_S; break;
						case "KeyT": actionKeyCode = KeyEvent.KEYCODE_T; break;
						case "KeyU": actionKeyCode = KeyEvent.KEYCODE_U; break;
						case "KeyV": actionKeyCode = KeyEvent.KEYCODE_V; break;
						case "KeyW": actionKeyCode = KeyEvent.KEYCODE_W; break;
						case "KeyX": actionKeyCode = KeyEvent.KEYCODE_X; break;
						case "KeyY": actionKeyCode = KeyEvent.KEYCODE_Y; break;
						case "KeyZ": actionKeyCode = KeyEvent.KEYCODE_Z; break;
						case "Enter": actionKeyCode = KeyEvent.KEYCODE_ENTER; break;
						case "Delete": actionKeyCode = KeyEvent.KEYCODE_DEL; break;
						case "Digit0": actionKeyCode = KeyEvent.KEYCODE_0; break;
						case "Digit1": actionKeyCode = KeyEvent.KEYCODE_1; break;
						case "Digit2": actionKeyCode = KeyEvent.KEYCODE_2; break;
						case "Digit3": actionKeyCode = KeyEvent.KEYCODE_3; break;
						case "Digit4": actionKeyCode = KeyEvent.KEYCODE_4; break;
						case "Digit5": actionKeyCode = KeyEvent.KEYCODE_5; break;
						case "Digit6": actionKeyCode = KeyEvent.KEYCODE_6; break;
						case "Digit7": actionKeyCode = KeyEvent.KEYCODE_7; break;
						case "Digit8": actionKeyCode = KeyEvent.KEYCODE_8; break;
						case "Digit9": actionKeyCode = KeyEvent.KEYCODE_9; break;
						default: actionKeyCode = -1; break;
					}

					if (actionKeyCode != keyCode) {
						continue;
					}

					// we have handled this keypress
					new Handler().postDelayed(new ActionRunnable(action, 2), 20);
					Log2.tag("XFA:Player").verbose("dispatchKeyEvent: handled by an interactive action");
					return true;
				}
			}
		}

		// process the standard shortcuts
		switch (event.getKeyCode()) {
			// Reached only when no interactive action consumed the key. The D-pad centre key was
			// already handled above.
			case KeyEvent.KEYCODE_I:
				this.toggleInfoScreen();
				return true;
			case KeyEvent.KEYCODE_C:
				this.requestConnectWizard(R.id.connectWizard);
				return true;
			case KeyEvent.KEYCODE_S:
				this.requestSettings(R.id.settings);
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onResume()
	{
		Log2.tag("XFA:Player").verbose("onResume");
		super.onResume();

		// grab the wake lock
		wakeLock.acquire();

		// onPause releases the wake lock acquired just above.
		Xibo.markActive();

		// A 0 interval hides the interface immediately and sets forceUiHidden. periodicTask is
		// still posted, after 60000 ms. Otherwise the hide happens once after refreshIntervalMs,
		// for example 5000 ms.
		if (refreshIntervalMs == 0) {
			// hide the UI right now
			this.forceUiHidden = true;
			this.setUiVisibility(false, false);
			Xibo.markActive();
			handler.postDelayed(periodicTask, 60000);
		} else {
			handler.postDelayed(periodicTask, refreshIntervalMs);
		}

		// start the display manager if it isn't running
		try {
			// displayManager is null when the server address is empty; otherwise it is started
			// here if onStart returned early or an earlier start failed.
			if (displayManager != null) {
				if (!displayManager.running) {
					displayManager.start();
				}
			}
		} catch (Exception e) {
			Log2.tag("XFA:Player").error("onResume: Unable to start display manager, e: %s", e.getMessage());
		}
	}

	@Override
	public final void onPause()
	{
		Log2.tag("XFA:Player").verbose("onPause");
		// release our wake lock
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Clears the shared lastActivity field; SettingsActivity's onPause does the same.
		Xibo.lastActivity = null;
		// remove callbacks for periodic task
		handler.removeCallbacks(periodicTask);
		// periodicTask was removed just above, so it cannot fire while the activity is paused;
		// onResume posts it again.
		super.onPause();
	}

	@Override
	public final void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		// The background levels UI_HIDDEN (20), BACKGROUND (40) and MODERATE (60) are all
		// numerically above RUNNING_LOW (10), so they also empty the bitmap cache. Any failure
		// while evicting is ignored.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			try {
				BitmapCache.instance.cache.evictAll();
			} catch (Exception e) {
			}
		}

		// At COMPLETE, fault 1002 is recorded and a MemoryCriticalEvent is posted on the default
		// EventBus. lowMemoryReports is left untouched.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
			Log2.tag("XFA:Player").error("onTrimMemory: level %s", level);
			// record a fault
			FaultManager.add(
				"onLowMemory",
				1002,
				60,
				"Memory critical - reverting to splash screen"
			);
			EventBus.getDefault().post(new MemoryCriticalEvent());
		} else {
			if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
				Log2.tag("XFA:Player").error("onTrimMemory: level %s", level);
			}

			// keep track of the number of occasions memory gets low
			if (++lowMemoryReports > 10) {
				final MemoryInfo memoryInfo = MemoryInfo.read(this.getApplicationContext());
				Log2.tag("XFA:Player").debug(
						"onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s",
						level,
						memoryInfo.total,
						memoryInfo.used,
						memoryInfo.deviceTotal,
						memoryInfo.deviceFree
				);
				lowMemoryReports = 0;
				FaultManager.add(
					"onTrimMemory",
					1001,
					300,
					"10 reports of low memory, current free memory is " + memoryInfo.deviceFree
				);
			} else {
				Log2.tag("XFA:Player").verbose("onTrimMemory: level %s", level);
			}
		}
	}


	@Override
	public final void onStop() {
		Log2.tag("XFA:Player").verbose("onStop");

		try {
			// stop our display manager
			if (displayManager != null) {
				// The stopped instance is not reused, because onStart builds a new DisplayManager
				// and ContentSyncer on every start when a server address is set.
				displayManager.stop();
			}
		} catch (Exception e) {
			// A failure to stop is reported rather than rethrown, so super.onStop still runs.
			ErrorReporter2.report(new LogWriter(
				this.getApplicationContext(),
				"XFA:Player",
				"Error stopping Display Manager"
			), true);
		}
		super.onStop();
	}


	@Override
	public final void onDestroy()
	{
		Log2.tag("XFA:Player").verbose("onDestroy");

		// release our wake lock
		if (wakeLock != null && wakeLock.isHeld()) {
			// An exception while releasing is ignored so that the remaining cleanup still runs.
			try {
				wakeLock.release();
			} catch (Exception ignored) {
			}
		}

		// unregister any broadcast receiver that we currently have registered
		if (networkReceiver != null) {
			// Unregisters from the same application context used in onStart. Setting the field to
			// null lets a later onStart register again.
			this.getApplicationContext().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		// The class lock is held while the shared controller is disconnected and cleared, so the
		// check and the clear happen together for other code locking DeviceUtils.class.
		synchronized (DeviceUtils.class) {
			if (DeviceUtils.controller != null) {
				DeviceUtils.controller.disconnect();
				DeviceUtils.controller = null;
			}
		}

		// close the database connection
		try {
			final AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(this.getApplicationContext());
			// Closing and clearing happen under the helper's lock. The field is set to null
			// whether or not the database was open.
			synchronized (databaseHelper) {
				final SQLiteDatabase database = databaseHelper.database;
				if (database != null && database.isOpen()) {
					databaseHelper.database.close();
				}
				databaseHelper.database = null;
			}
		} catch (Exception ignored) {
		}

		super.onDestroy();
	}
}
