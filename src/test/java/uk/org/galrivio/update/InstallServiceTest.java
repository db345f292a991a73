/*
 * Runs InstallService by hand on intents carrying an APK path and version code 99999, then reads
 * its static installMessage and what the PanelService stub recorded. setUp clears
 * DeviceUtils.controller and installMessage, both static, so nothing carries over between tests.
 * The first test binds the stub to the device service intent and sets the Build brand and model
 * before DeviceUtils.init, so a device installer exists. The refusal test runs with no installer.
 * The last test sends the device-admin enabled broadcast and polls the app's log database for its
 * entry.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import app.device.DeviceUtils;
import app.stat.AppDatabaseHelper;
import devicestub.PanelService;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import testing.ProgramTest;
import uk.org.galrivio.device.DeviceAdmin;

/** The update install through the device's installer (the panel stand-in), and the device-admin receiver. */
@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest extends ProgramTest {
	private Application app;

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
		DeviceUtils.controller = null;
		InstallService.installMessage = "";
		// the version the build gives the package (the test manifest has none)
		shadowOf(this.app.getPackageManager()).getInternalMutablePackageInfo(this.app.getPackageName()).versionName = "4.0";
	}

	private static void install(String location) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallService.class)
				.putExtra("apkLocation", location).putExtra("apkVersionCode", 99999);
		// handleIntent runs the service's work on the test thread, so installMessage is final when
		// this returns.
		Robolectric.buildIntentService(InstallService.class, intent).create().handleIntent();
	}

	@Test
	public void updateIsInstalledOnceThroughTheDeviceInstaller() throws Exception {
		PanelService panel = new PanelService();
		// Any bindService call for this intent connects to the stub.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"),
				new ComponentName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"), panel);
		ShadowBuild.setBrand("Hisense");
		ShadowBuild.setModel("DM65");
		DeviceUtils.init(this.app);
		// Idling delivers the bind connection, which is posted to the main looper, before the
		// first install.
		shadowOf(Looper.getMainLooper()).idle();
		File apk = File.createTempFile("player", ".apk");

		install(apk.getPath());
		assertEquals(this.app.getPackageName(), panel.installed);
		assertTrue(InstallService.installMessage.endsWith("Installed " + apk.getName()));

		// Clearing the stub's record and installing the same file again must not reach the
		// installer; the service answers "APK already installed" instead.
		panel.installed = null;
		install(apk.getPath());
		assertNull(panel.installed);
		assertTrue(InstallService.installMessage.endsWith("APK already installed"));
	}

	@Test
	public void refusedUpdatesSayWhy() throws Exception {
		// The refusals run in order: an empty path, a missing file, and then an existing file
		// while the controller cleared in setUp stays null.
		install("");
		assertTrue(InstallService.installMessage.endsWith("The Player has not provided an APK file to install."));
		install("/nonexistent/player.apk");
		assertTrue(InstallService.installMessage.endsWith("Provided APK does not exist"));
		install(File.createTempFile("player", ".apk").getPath());
		assertTrue(InstallService.installMessage.endsWith("No device installer"));
	}

	@Test
	public void deviceAdminEnabledIsLogged() throws Exception {
		// Sets the log level before the broadcast; the receiver's message is expected to be
		// written to the log table at this level.
		uk.org.galrivio.xmds.XmdsConfig.logLevel = "audit";
		this.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(DeviceAdmin.getComponentName(this.app)));
		shadowOf(Looper.getMainLooper()).idle();

		int found = 0;
		// Polls up to 300 times at 50 ms, because the write can land after the broadcast has been
		// handled. Exactly one matching row is expected.
		for (int i = 0; i < 300 && found == 0; i++) {
			Thread.sleep(50);
			try (Cursor logged = AppDatabaseHelper.getInstance(this.app).getDatabase().query("log", new String[] {"method"},
					"message = ?", new String[] {"onEnabled: Device admin mode enabled."}, null, null, null)) {
				found = logged.getCount();
			}
		}
		assertEquals(1, found);
	}
}
