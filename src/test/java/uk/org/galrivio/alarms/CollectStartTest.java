/*
 * Starts a stub CMS that saves the requests it receives under a temporary folder. The test
 * configures the program, launches its launcher activity with alarms auto-scheduled and advances
 * the clock so the collect alarm starts XmdsService. It then runs that service until the CMS has a
 * record of display HW1. After that, an external screenshot broadcast and a ScreenShotReceiver
 * broadcast should each leave one SubmitScreenShot file.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import cmsstub.Cms;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import uk.org.galrivio.xmds.CollectCycleTest;
import uk.org.galrivio.xmds.XmdsService;

/** From the program's start, once configured: the collect alarm starts XmdsService, which registers. */
@RunWith(RobolectricTestRunner.class)
public class CollectStartTest {
	/**
	 * Walks the whole output tree and counts the saved screenshot submissions; the try closes the
	 * directory stream.
	 */
	private static long shots(Path out) throws Exception {
		try (java.util.stream.Stream<Path> s = Files.walk(out)) {
			return s.filter(f -> f.toString().endsWith("-SubmitScreenShot.jpg")).count();
		}
	}

	@Test
	public void collectAlarmStartsTheCycleAndScreenshotsGoToTheCms() throws Exception {
		Path out = Files.createTempDirectory("cmsout");
		Cms cms = Cms.start(0, CollectCycleTest.content(), out, "KEY");
		try {
			Application app = RuntimeEnvironment.getApplication();
			CollectCycleTest.configure(app, cms.url(), "KEY");
			ShadowAlarmManager.setAutoSchedule(true);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Launches whichever activity the manifest names as the launcher, as the system would.
			Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
			// Advancing 301 seconds with auto-scheduling on fires every alarm due within that
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
			Intent started = null;
			for (int i = 0; i < 300 && started == null; i++) {
				Thread.sleep(100);
				// Drains the started-services queue until it yields XmdsService or runs empty,
				// discarding other services; the outer loop retries every 100 ms.
				while ((started = shadowOf(app).getNextStartedService()) != null && !started.getComponent().getClassName().equals(XmdsService.class.getName())) {
				}
			}
			assertNotNull(started);
			Robolectric.buildService(XmdsService.class, started).create().startCommand(0, 1);
			for (int i = 0; i < 300 && cms.display("HW1") == null; i++) Thread.sleep(100);
			assertEquals("android", cms.display("HW1").get("clientType"));

			// A real PNG file in the cache directory, passed by file Uri as an external app would
			// pass it.
			File shot = new File(app.getCacheDir(), "shot.png");
			try (FileOutputStream o = new FileOutputStream(shot)) {
				Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			app.sendBroadcast(new Intent(app, ExternalScreenShotReceiver.class).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shot)));
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 300 && !CollectCycleTest.saved(out, "SubmitScreenShot"); i++) Thread.sleep(100);
			assertTrue(CollectCycleTest.saved(out, "SubmitScreenShot"));

			app.sendBroadcast(new Intent(app, ScreenShotReceiver.class));
			shadowOf(Looper.getMainLooper()).idle();
			// Two files in all: one from the external screenshot and one from ScreenShotReceiver's
			// own capture.
			for (int i = 0; i < 300 && shots(out) < 2; i++) Thread.sleep(100);
			assertEquals(2, shots(out));
		} finally {
			cms.stop();
		}
	}
}
