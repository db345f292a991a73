/*
 * Checks that DeviceUtils.init picks a controller class from the manufacturer, brand and model
 * that Robolectric reports. It also checks that each controller drives its vendor's interface: a
 * bound service, a local HTTP box, or broadcast intents. Each test sets the build fields, runs
 * init, then drains the main looper so pending binds complete. It then calls the controller and
 * inspects what the service object, box or shadow application recorded. Calls whose effects land
 * on other threads are awaited by polling.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import aminostub.AminoBox;
import amino.AminoDevice;
import android.graphics.Bitmap;
import app.amazon.AmazonDeviceController;
import cmsstub.Cms;
import app.quavalor.QuavalorManager;
import device.control.QuavalorDeviceService;
import devicestub.ManagementService;
import devicestub.PanelService;
import devicestub.RdmService;
import hisense.HisenseDevice;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import testing.ProgramTest;
import uk.org.galrivio.xmds.CollectCycleTest;

/** Each vendor's controller, as DeviceUtils.init picks it at the program's start, against the vendor's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VendorControllerTest extends ProgramTest {
	private Application app;

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
		// Clearing these static fields keeps a controller or manager built by an earlier test from
		// carrying over into this one.
		DeviceUtils.controller = null;
		QuavalorManager.instance = null;
	}

	private DeviceBase start(String manufacturer, String brand, String model) {
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setBrand(brand);
		ShadowBuild.setModel(model);
		DeviceUtils.init(this.app);
		// Idling the main looper runs posted work, such as service connection callbacks, before
		// the controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return DeviceUtils.getController(this.app);
	}

	private void install(Intent intent, String pkg, String cls, IBinder binder) {
		// Robolectric then answers bindService for a matching intent with this binder under the
		// given component, so the controller talks to the test's object.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(pkg, cls), binder);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 seconds, and returns quietly on timeout; the
		// assertion after each call reports the failure.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void managementServiceControlsScreenMuteAndReboot() throws Exception {
		ManagementService service = new ManagementService();
		install(new Intent().setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService"),
				"com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService", service);
		DeviceBase device = start("Amazon", "Amazon", "AFKLNK");

		assertTrue(device instanceof AmazonDeviceController);
		assertEquals("DSN-0001", device.getSerialNumber());
		assertEquals("02:00:00:00:00:01", device.getMacAddress());
		device.screenOff();
		// screenOff and setMute take effect on another thread, so the test polls first; reboot is
		// checked straight after the call.
		waitFor(() -> !service.displayOn);
		assertFalse(service.displayOn);
		device.setMute(true);
		waitFor(() -> service.muted);
		assertTrue(service.muted);
		device.reboot();
		assertEquals(1, service.reboots);
	}

	@Test
	public void managementServiceScreenshotGoesToTheCms() throws Exception {
		Path out = java.nio.file.Files.createTempDirectory("cmsout");
		// The CMS server takes a free port and writes what it receives under out, in a folder
		// named for the authorised hardware key.
		Cms cms = Cms.start(0, CollectCycleTest.content(), out, "KEY");
		try {
			CollectCycleTest.configure(this.app, cms.url(), "KEY");
			cms.authorise("HW1");
			ManagementService service = new ManagementService();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// This small JPEG becomes the screen image the service returns when the controller
			// asks for a capture.
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
			service.screen = jpeg.toByteArray();
			install(new Intent().setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService"),
					"com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService", service);

			assertTrue(start("Amazon", "Amazon", "AFKLNK").takeScreenshot());
			File sent = new File(out.toFile(), "HW1");
			// Waits until exactly one submitted screenshot file appears before checking that it
			// was saved.
			waitFor(() -> sent.list((d, n) -> n.endsWith("-SubmitScreenShot.jpg")) != null && sent.list((d, n) -> n.endsWith("-SubmitScreenShot.jpg")).length == 1);
			assertTrue(CollectCycleTest.saved(out, "SubmitScreenShot"));
			assertTrue(service.calls.contains(14));
		} finally {
			cms.stop();
		}
	}

	@Test
	public void boxServiceTakesTheMute() throws Exception {
		// AminoDevice.BASE_URL names port 80: a taken port fails the test here
		AminoBox box = AminoBox.start(80);
		try {
			DeviceBase device = start("Amino", "Amino", "X");
			assertTrue(device instanceof AminoDevice);
			device.setMute(true);
			waitFor(() -> box.muted);
			assertTrue(box.muted);
			assertEquals("POST /system/audio/mute {\"mute\":true}", box.requests.get(0));
		} finally {
			// Stopping in finally frees port 80 even when an assertion fails.
			box.stop();
		}
	}

	@Test
	public void unboundManagementServiceFailsEachCall() {
		DeviceBase device = start("Amazon", "Amazon", "AFKLNK");

		// With no service installed the bind never succeeds, and each query returns null instead
		// of throwing.
		assertNull(device.getSerialNumber());
		assertNull(device.getIpAddress());
	}

	@Test
	public void panelServiceControlsScreenInputInstallAndTime() throws Exception {
		PanelService service = new PanelService();
		install(new Intent().setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"),
				"com.xbh.sdk.demo", "com.android.server.hisense.HisenseService", service);
		DeviceBase device = start("Hisense", "Hisense", "DM65");

		assertTrue(device instanceof HisenseDevice);
		assertEquals("PANEL-0001", device.getSerialNumber());
		assertEquals("Android", device.getCurrentInputSource());
		// The input source is read from the service on each call, so changing service.input
		// changes the next answer; a code with no name, such as 7, reads as Unknown.
		service.input = 1282;
		assertEquals("HDMI2", device.getCurrentInputSource());
		service.input = 7;
		assertEquals("Unknown", device.getCurrentInputSource());
		device.screenOff();
		assertTrue(service.screenOff);
		device.setMute(true);
		assertTrue(service.muted);
		device.setTime(new LocalDateTime(2026, 3, 4, 5, 6, 7));
		// The date and time go over as separate arrays: the year lands in date[0] and the seconds
		// in time[2].
		assertEquals(2026, service.date[0]);
		assertEquals(7, service.time[2]);
		assertTrue(device.takeScreenshot());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "screen.jpg").isFile());
		File apk = File.createTempFile("update", ".apk");
		device.installApk(apk, true);
		// The panel is expected to install under the test app's own package name.
		assertEquals(this.app.getPackageName(), service.installed);
		device.reboot();
		assertEquals(1, service.reboots);
	}

	@Test(expected = Exception.class)
	public void panelRefusesMissingApk() throws Exception {
		install(new Intent().setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"),
				"com.xbh.sdk.demo", "com.android.server.hisense.HisenseService", new PanelService());
		// A path that does not exist must make installApk throw.
		start("Hisense", "Hisense", "DM65").installApk(new File("/nonexistent/update.apk"), true);
	}

	@Test
	public void rdmServiceControlsScreenRebootAndTimeZone() {
		RdmService service = new RdmService();
		// This service is matched by action and package rather than by class name.
		Intent bind = new Intent("com.quavalor.shadow.ACTION_QUAVALOR_SERVICE").setPackage("com.quavalor.shadow");
		install(bind, "com.quavalor.shadow", "com.quavalor.shadow.QuavalorService", service);
		DeviceBase device = start("Quavalor", "Quavalor", "DN83");

		assertTrue(device instanceof QuavalorDeviceService);
		assertEquals("RDM-0001", device.getSerialNumber());
		device.screenOff();
		assertEquals(54, service.lastCommand);
		device.screenOn();
		assertEquals(4, service.lastCommand);
		device.setTimeZone("Europe/London");
		assertEquals("Europe/London", service.timeZone);
		device.reboot();
		assertEquals(1, service.reboots);
	}

	@Test
	public void broadcastVendorsSendTheirCommands() {
		DeviceBase vestel = start("Vestel", "Vestel", "X");
		vestel.setMute(true);
		vestel.screenOff();
		vestel.reboot();
		List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
		// Broadcasts are listed in the order sent, so indexes 0 to 2 belong to the mute,
		// screen-off and reboot calls.
		assertEquals("SETMUTE true", sent.get(0).getStringExtra("command"));
		assertEquals("TON", sent.get(1).getStringExtra("command"));
		assertEquals("RST", sent.get(2).getStringExtra("command"));

		// Clearing the cached controller lets init pick another vendor within the same test; its
		// reboot broadcast is expected last.
		DeviceUtils.controller = null;
		start("Sony", "Sony", "X").reboot();
		assertEquals("com.sony.dtv.b2b.intent.action.REBOOT", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void systemUpdaterGetsTheCopiedApk() throws Exception {
		File apk = File.createTempFile("update", ".apk");
		java.nio.file.Files.write(apk.toPath(), new byte[] {1, 2, 3});
		start("TPV", "Philips", "X").installApk(apk, true);
		List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
		// The copy runs on a new thread started by installApk, so the test waits for the broadcast
		// before reading it.
		waitFor(() -> !sent.isEmpty());

		Intent update = sent.get(0);
		assertEquals("php.intent.action.UPDATE_APK", update.getAction());
		// The file named in the intent must hold the three bytes written above.
		assertEquals(3, new File(update.getStringExtra("filePath")).length());
		assertEquals("uk.org.galrivio.player.Player", update.getStringExtra("activityName"));
	}
}
