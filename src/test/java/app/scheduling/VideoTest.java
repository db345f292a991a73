package app.scheduling;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;
import uk.org.galrivio.log.FaultManager;

/**
 * A video widget: the player hands the file to its video engine, which Robolectric cannot decode.
 * The program's own error path runs to its end: the file is recorded as a fault, the layout holding
 * it no longer passes its "can run" test, and the splash screen plays instead.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private CmsPlayer host;

	@Test
	public void undecodableVideoIsFaultedAndTheSplashPlays() throws Exception {
		host = new CmsPlayer("video", "1.xlf", "clip.mp4");
		// The fault is recorded first. Only then does the layout fail its "can run" test.
		assertTrue(host.runUntil(() -> FaultManager.isActive("clip.mp4")));
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			// isVisible makes the wait end on the splash actually shown, not merely chosen.
			return layout != null && layout.layoutId == 0 && layout.isVisible();
		}));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
