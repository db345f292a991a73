package uk.org.galrivio.adspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.adspace.AdspaceExchangeTest.await;
import static uk.org.galrivio.adspace.AdspaceExchangeTest.png;

import adexchange.AdExchange;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import app.scheduling.FileManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.CmsPlayer;
import uk.org.galrivio.alarms.AdspaceExchangeReceiver;

/**
 * The ad-space settings come with the CMS's register reply; the daily refresh then fetches the ads
 * from the exchange that reply names and downloads their creatives.
 */
@RunWith(RobolectricTestRunner.class)
public class AdspaceRegisterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CmsPlayer host;

	@Test
	public void registerReplyNamesTheExchangeTheDailyRefreshFetchesFrom() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Path creatives = tmp.newFolder().toPath();
		Files.write(creatives.resolve("c1.png"), png());
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			// The settings given here are the ones the CMS puts in its register reply.
			host = new CmsPlayer("adspace", 0, Map.of("setting.isAdspaceEnabled", "true", "setting.adspaceExchangeUrl", exchange.url("/ads")), "1.xlf", "red.png");
			// the daily alarm the program set, fired as the system does when it falls due
			shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.filter(a -> a.operation != null && AdspaceExchangeReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				.findFirst().get().operation.send();
			// Delivers the broadcast on the main looper, which starts the refresh.
			shadowOf(Looper.getMainLooper()).idle();
			// The refresh and download run off the main thread, so poll for the stored creative.
			await(() -> FileManager.getInstance(app).isFileValid(app, "axe_c1"));
			// The first request goes to the exchange the reply named.
			assertEquals("GET /ads", exchange.hits().get(0));
		}
	}

	/**
	 * Stops the CMS and player even when the test fails; the host is null if its construction
	 * threw.
	 */
	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
