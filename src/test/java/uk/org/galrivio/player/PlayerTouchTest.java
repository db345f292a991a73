/*
 * Plays a layout from a CMS stub seeded with 1.xlf and red.png, and watches the media id in the
 * first region of layout 1. The Player is built with touch enabled. One XMDS collection is then
 * run by hand, and runUntil advances the main looper until the wanted media appears. A tap at
 * (1500, 500) must leave media 11 playing, and a tap at (100, 100) must move the region on to
 * media 12.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;
import cmsstub.Cms;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import uk.org.galrivio.xmds.XmdsService;

/**
 * A touch on the widget that a region's action names (WidgetHitTester.isWidgetAt) moves the region
 * on; a touch outside it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTouchTest {
	private Cms cms;

	@Test
	public void touchOnTheNamedWidgetFiresTheAction() throws Exception {
		ShadowLog.stream = Boolean.getBoolean("lab.showLog") ? System.out : null;
		Application app = RuntimeEnvironment.getApplication();
		Path content = Files.createTempDirectory("content");
		for (String name : new String[] {"1.xlf", "red.png"}) {
			Files.copy(Paths.get("src/test/resources/touch", name), content.resolve(name));
		}
		this.cms = Cms.start(0, content, Files.createTempDirectory("cms"), "KEY");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", this.cms.url())
				.putString("serverKey", "KEY").putString("hardwareKey", "HW1").putBoolean("isTouchEnabled", true).commit();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		// Gives the files directory nonzero block counts, so a free-space query there does not
		// report zero.
		ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
		Player player = Robolectric.buildActivity(Player.class).setup().get();
		// Runs one collection synchronously; an empty intent is enough for onHandleIntent here.
		Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent());

		assertTrue(runUntil(() -> "11".equals(media(player))));
		touch(player, 1500, 500);
		// Waits for a change away from 11 that should not come. The result is ignored and runUntil
		// simply runs out its 400 rounds, about 8 s of real sleep and 40 s of looper time, before
		// the assertion below.
		runUntil(() -> !"11".equals(media(player)));
		assertEquals("11", media(player));
		touch(player, 100, 100);
		assertTrue(runUntil(() -> "12".equals(media(player))));
	}

	/**
	 * Returns the current media id of region 0, or null while layout 1 is not current or the
	 * region has no media yet.
	 */
	private static String media(Player player) {
		WidgetHitTester layout = player.displayManager.layoutManager.currentLayout;
		if (layout == null || layout.layoutId != 1 || ((RegionPlayer) layout.regions.get(0)).getCurrentMedia() == null) {
			return null;
		}
		return ((RegionPlayer) layout.regions.get(0)).getCurrentMedia().mediaId;
	}

	/**
	 * Sends a down event and an up event with the same time and position, which makes a tap.
	 */
	private static void touch(Player player, float x, float y) {
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Runs up to 400 rounds. Each round advances the main looper clock by 100 ms and sleeps 20 ms
	 * of real time for background threads. It returns the condition as checked at the end.
	 */
	private static boolean runUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	@After
	public void stop() {
		this.cms.stop();
	}
}
