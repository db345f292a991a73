/*
 * Robolectric tests start LoadingActivity and check the hardware key it leaves in the static
 * XmdsConfig.hardwareKey and, in one test, in the default shared preferences under "hardwareKey".
 * Each test first sets that static field to control whether the activity has to find a key. The
 * input is ANDROID_ID in secure settings. When it is null, a UUID-shaped key appears only after at
 * least five seconds.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testing.ProgramTest;
import uk.org.galrivio.xmds.XmdsConfig;

/** The loading screen waits for the device's serial number and keeps it as the hardware key. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest extends ProgramTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private LoadingActivity runUntilClosed() throws InterruptedException {
		return waitUntilClosed(Robolectric.buildActivity(LoadingActivity.class).setup().get());
	}

	/**
	 * Polls up to 300 times. Each pass advances the main looper by 100 ms and also sleeps 100 ms
	 * of real time, so the wait gives up after about 30 seconds and the assert fails.
	 */
	private LoadingActivity waitUntilClosed(LoadingActivity activity) throws InterruptedException {
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void serialNumberBecomesTheHardwareKey() throws Exception {
		// The field is static and outlives each test, so it is reset to null to make the activity
		// look for a key.
		XmdsConfig.hardwareKey = null;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		runUntilClosed();
		assertEquals("5e1f0a2b3c4d5e6f", XmdsConfig.hardwareKey);
		assertEquals("5e1f0a2b3c4d5e6f", PreferenceManager.getDefaultSharedPreferences(app).getString("hardwareKey", null));
	}

	@Test
	public void returningToTheScreenKeepsWaitingForTheSerial() throws Exception {
		XmdsConfig.hardwareKey = null;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// The activity is stopped while ANDROID_ID is null. The ID is set only before restart, so
		// the key must be picked up after the restart.
		ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup().stop();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		waitUntilClosed(controller.restart().get());
		assertEquals("5e1f0a2b3c4d5e6f", XmdsConfig.hardwareKey);
	}

	@Test
	public void withoutASerialAnInstallationIdIsUsedAfterSixTries() throws Exception {
		XmdsConfig.hardwareKey = null;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		long start = System.currentTimeMillis();
		runUntilClosed();
		assertTrue(System.currentTimeMillis() - start >= 5000);
		// The key is passed as the failure message so a wrong value shows up in the report.
		assertTrue(XmdsConfig.hardwareKey, XmdsConfig.hardwareKey.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}

	@Test
	public void keySetAlreadyClosesAtOnce() throws Exception {
		XmdsConfig.hardwareKey = "HW1";
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		// Only create() runs, with no waiting, so the activity must already be finishing during
		// onCreate and must leave the preset key alone.
		assertTrue(Robolectric.buildActivity(LoadingActivity.class).create().get().isFinishing());
		assertEquals("HW1", XmdsConfig.hardwareKey);
	}
}
