/*
 * Drives the Player activity against a local CMS stub and checks what each options-menu item or
 * key opens. configure starts a fresh stub for each test and writes its address, the server key
 * and a hardware key into the default preferences. player() then builds the Player, and each test
 * clicks menu items or sends keys. The results are read back either through next(), which reports
 * the activity or action that was started, or from the latest dialog shown. The status test first
 * runs one XMDS collection by hand, so the status dialog reflects registration and file state. The
 * stub is stopped after each test.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import cmsstub.Cms;
import com.signage.lab.R;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import testing.ProgramTest;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsService;

/** The Player's options menu, each item behind the settings password when one is set. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest extends ProgramTest {
	private Cms cms;
	private Application app;

	@Before
	public void configure() throws Exception {
		// Log output is printed only when the lab.showLog system property is true; a null stream
		// keeps Robolectric from printing the log.
		ShadowLog.stream = Boolean.getBoolean("lab.showLog") ? System.out : null;
		Path dir = Files.createTempDirectory("cms");
		// Port 0 lets the stub choose a free port, and url() reports it. The stub's key must match
		// the serverKey preference written below.
		this.cms = Cms.start(0, Files.createDirectories(dir.resolve("content")), dir.resolve("out"), "KEY");
		this.app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("serverAddress", this.cms.url())
				.putString("serverKey", "KEY").putString("hardwareKey", "HW1").commit();
	}

	@After
	public void stopCms() {
		this.cms.stop();
	}

	/**
	 * Builds a Player with the given settings password. The installed package is given version 4.1
	 * with code 410, the password is committed, and XmdsConfig reloads the preferences before the
	 * activity is built, so the Player sees them. An empty password lets menu items open without
	 * the password dialog.
	 */
	private Player player(String password) throws Exception {
		// a version of the installed package other than the manifest's 1.0
		PackageInfo installed = shadowOf(this.app.getPackageManager()).getInternalMutablePackageInfo(this.app.getPackageName());
		installed.versionName = "4.1";
		installed.versionCode = 410;
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("settingsPassword", password).commit();
		XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
		Player player = Robolectric.buildActivity(Player.class).setup().get();
		// Drains work posted during start-up before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Empties the queue of activities started during start-up, so that next() in a test sees
		// only what its own menu click or key started.
		while (shadowOf(this.app).getNextStartedActivity() != null) {
		}
		return player;
	}

	/**
	 * Returns the class name of the next started activity, or the intent's action when the intent
	 * has no component, or null when nothing was started.
	 */
	private String next() {
		Intent intent = shadowOf(this.app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		Player player = player("");
		shadowOf(player).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), next());
		shadowOf(player).clickMenuItem(R.id.connectWizard);
		assertEquals(ConfigActivity.class.getName(), next());
		shadowOf(player).clickMenuItem(R.id.licence_check);
		assertEquals(LicenceCheckActivity.class.getName(), next());
		shadowOf(player).clickMenuItem(R.id.system_menu);
		// The system menu item starts an intent with no component, so next() reports its action
		// instead of a class name.
		assertEquals(android.provider.Settings.ACTION_SETTINGS, next());
	}

	@Test
	public void statusAndAboutShowTheirTexts() throws Exception {
		Player player = player("");
		// one collection from the CMS, as its alarm starts it
		this.app.sendBroadcast(new Intent(this.app, XmdsServiceReceiver.class));
		Intent service = null;
		for (int i = 0; i < 300 && service == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			service = shadowOf(this.app).getNextStartedService();
		}
		// Robolectric records started services but does not run them, so the test builds
		// XmdsService itself and hands it the same intent.
		Robolectric.buildService(XmdsService.class, service).create().get().onHandleIntent(service);

		shadowOf(player).clickMenuItem(R.id.status);
		shadowOf(Looper.getMainLooper()).idle();
		String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoscreen_text)).getText().toString();
		assertTrue(status, status.startsWith("CMS: " + this.cms.url() + "\nDisplay: "));
		// The version line reads "4" while versionName is "4.1".
		assertTrue(status, status.contains("\nHardware key: HW1\nVersion: 4\n"));
		// the collection registered the display and fetched the schedule and required files
		assertTrue(status, status.contains("\nXMR: Display is active"));
		// The schedule line and the required-files line both expect the same up-to-date string
		// resource.
		assertTrue(status, status.contains("\nSchedule: " + player.getString(R.string.cms_status_schedule_utd)
				+ "\nRequired files: " + player.getString(R.string.cms_status_schedule_utd)));
		// the status menu item again closes it
		shadowOf(player).clickMenuItem(R.id.status);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(player).clickMenuItem(R.id.about);
		shadowOf(Looper.getMainLooper()).idle();
		String about = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aboutscreen_dialog_header)).getText().toString();
		// The header is the app name, the version as the status shows it ("4"), and R followed by
		// versionCode 410.
		assertEquals(player.getString(R.string.app_name) + " 4 R410", about);

		shadowOf(player).clickMenuItem(R.id.hide_nav);
		// The immersive flag is masked out, so the check covers only low profile and hidden
		// navigation, whether or not immersive is also set.
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
				player.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/**
	 * Sends a down event and then an up event for the key to either the Player or a Dialog. It
	 * returns true if either dispatch reported the event as handled. The non-short-circuit | makes
	 * sure the up event is sent even when the down event was handled.
	 */
	private static boolean key(Object target, int code) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
		if (target instanceof Player) {
			return ((Player) target).dispatchKeyEvent(down) | ((Player) target).dispatchKeyEvent(up);
		}
		return ((Dialog) target).dispatchKeyEvent(down) | ((Dialog) target).dispatchKeyEvent(up);
	}

	@Test
	public void keysOpenScreensAndCloseTheStatus() throws Exception {
		Player player = player("");
		assertTrue(key(player, KeyEvent.KEYCODE_S));
		assertEquals(SettingsActivity.class.getName(), next());
		assertTrue(key(player, KeyEvent.KEYCODE_C));
		assertEquals(ConfigActivity.class.getName(), next());

		// I opens the status and, on the status, closes it; back closes it too
		key(player, KeyEvent.KEYCODE_I);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog status = ShadowDialog.getLatestDialog();
		// The Player's infoScreenShown flag and the dialog's own showing state must agree.
		assertTrue(player.infoScreenShown && status.isShowing());
		key(status, KeyEvent.KEYCODE_I);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.infoScreenShown || status.isShowing());
		key(player, KeyEvent.KEYCODE_I);
		shadowOf(Looper.getMainLooper()).idle();
		status = ShadowDialog.getLatestDialog();
		key(status, KeyEvent.KEYCODE_BACK);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.infoScreenShown || status.isShowing());

		// the centre key shows the action bar
		player.getSupportActionBar().hide();
		// Idles one second, so that the hide completes before the centre key is sent; the second
		// idle below lets the show complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(key(player, KeyEvent.KEYCODE_DPAD_CENTER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(player.getSupportActionBar().isShowing());
	}

	@Test
	public void passwordGuardsTheMenu() throws Exception {
		Player player = player("secret");
		shadowOf(player).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		// With a password set, the click only opens the password dialog and starts nothing yet.
		assertNull(next());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.settings_password)).setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(next());

		// A wrong password starts nothing and leaves no dialog to retry, so the item is clicked
		// again to get a new one.
		shadowOf(player).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.settings_password)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), next());
	}
}
