/*
 * Drives one player through three action triggers in turn and reads region 1's current widget
 * through current() after each. Every step blocks until the expected media id shows before the
 * next trigger is sent. Between steps the test also waits for displayManager.actionInProgress to
 * clear, so a new trigger goes in only when no action is being handled.
 */
package app.scheduling;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import de.greenrobot.event.EventBus;
import events.WebHookTriggerActionEvent;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * The layout's actions, each on its trigger: a webhook (as the CMS's push channel posts it) moves
 * region 1 to its next widget, the key "A" to the next again, a touch anywhere back to the previous.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	private CmsPlayer host;

	/**
	 * Returns "" until layout 1 is current and its first region has media, so the runUntil
	 * predicates keep polling during startup instead of failing on null.
	 */
	private String current() {
		WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
		if (layout == null || layout.layoutId != 1) return "";
		RegionPlayer region = (RegionPlayer) layout.regions.get(0);
		return region.getCurrentMedia() == null ? "" : region.getCurrentMedia().mediaId;
	}

	@Test
	public void webhookKeyAndTouchMoveTheRegion() throws Exception {
		// Touch is switched on through the setting map; the final touch step depends on it.
		host = new CmsPlayer("actions", 0, Map.of("setting.isTouchEnabled", "true"), "1.xlf", "red.png");
		assertTrue(host.runUntil(() -> current().equals("11")));

		EventBus.getDefault().post(new WebHookTriggerActionEvent("skip", 0));
		assertTrue(host.runUntil(() -> current().equals("12")));
		// The result is not asserted; this only waits for the action to finish.
		host.runUntil(() -> !host.player.displayManager.actionInProgress);

		// Down and up are both sent, making one full press of "A".
		host.player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		host.player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertTrue(host.runUntil(() -> current().equals("13")));
		host.runUntil(() -> !host.player.displayManager.actionInProgress);

		// A single ACTION_DOWN at (10, 10), with downTime and eventTime both t and metaState 0.
		long t = SystemClock.uptimeMillis();
		host.player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(host.runUntil(() -> current().equals("12")));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
