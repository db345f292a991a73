package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import player.video.BasePlayer;
import player.video.ImageElement;
import testing.CmsPlayer;

/**
 * With nothing scheduled the splash layout plays; the splash screen replacement the CMS sets (a
 * file of the library it serves) takes the place of the built-in splash image as its background.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private CmsPlayer host;

	@Test
	public void splashPlaysTheReplacementImage() throws Exception {
		host = new CmsPlayer("splash", 0, Map.of("setting.splashScreenReplacement", "own.png"), "own.png");
		// A one-element array lets the lambda hand out the media it found.
		BasePlayer[] background = new BasePlayer[1];
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			// Layout id 0 is the splash layout. Any other layout keeps the wait going.
			if (layout == null || layout.layoutId != 0) return false;
			background[0] = ((RegionPlayer) layout.regions.get(0)).getCurrentMedia();
			return background[0] instanceof ImageElement && background[0].isDone();
		}));
		assertEquals("background", background[0].regionId);
		assertEquals("own.png", background[0].options.getOption("uri"));
		// A cached drawable shows the image was decoded, not only named.
		assertTrue(((ImageElement) background[0]).cachedDrawable != null);
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
