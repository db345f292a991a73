/*
 * Runs a player against a stub CMS whose settings name the local exchange. It first waits for the
 * creative to be stored, then runs a collect cycle and waits until the schedule plays the ad spot
 * and an impression reaches the exchange.
 */
package uk.org.galrivio.adspace;

import static org.junit.Assert.assertTrue;
import static uk.org.galrivio.adspace.AdspaceExchangeTest.png;

import adexchange.AdExchange;
import android.content.Intent;
import app.scheduling.FileManager;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import player.video.ImageElement;
import testing.CmsPlayer;
import uk.org.galrivio.xmds.XmdsService;

/**
 * With the exchange's ads fetched, the schedule's rotation takes the ad spot: the whole screen
 * plays the ad's creative and its impression reaches the exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class AdspaceSpotTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CmsPlayer host;

	@Test
	public void scheduleAdSpotPlaysTheCreativeAndReportsItsImpression() throws Exception {
		Path creatives = tmp.newFolder().toPath();
		Files.write(creatives.resolve("c1.png"), png());
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			exchange.durationSeconds = 2;
			host = new CmsPlayer("adspace", 0, Map.of("setting.isAdspaceEnabled", "true", "setting.adspaceExchangeUrl", exchange.url("/ads")), "schedule.xml", "1.xlf", "red.png");
			// the first schedule check has the ads fetched; the next collect's check takes the spot
			assertTrue(host.runUntil(() -> FileManager.getInstance(host.player).isFileValid(host.player, "axe_c1")));
			// onHandleIntent is called directly, so a whole collect cycle runs on the test thread;
			// its schedule check can now take the spot, because the creative is already valid.
			Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent());
			assertTrue(host.runUntil(() -> {
				WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
				// The spot shows as the current layout with a hidden config, whose first region
				// plays an image.
				return layout != null && layout.config.hidden && ((RegionPlayer) layout.regions.get(0)).getCurrentMedia() instanceof ImageElement;
			}));
			assertTrue(host.runUntil(() -> !exchange.hits("/imp").isEmpty()));
			System.out.println("exchange hits: " + exchange.hits());
			// Here d may have several digits, unlike the single-widget play test.
			assertTrue(exchange.hits("/imp").get(0).matches("GET /imp\\?ad=c1&t=\\d+&d=\\d+"));
		}
	}

	@After
	public void stop() {
		// Runs after each test, even a failed one, so the stub CMS does not outlive it.
		if (host != null) host.stop();
	}
}
