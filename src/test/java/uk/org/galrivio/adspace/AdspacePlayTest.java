/*
 * Plays the ssp widget end to end against a local AdExchange. sspWidget stores player settings
 * that name the exchange's /ads URL, starts the Player activity and fires the daily
 * AdspaceExchangeReceiver alarm the player set. Once the ad list has been fetched, and the
 * creative stored when asked for, it builds a one-region layout holding a single ssp media item
 * and waits until that widget has picked its ad. The test then plays the widget and expects an
 * impression request carrying the ad's name, a timestamp and a duration.
 */
package uk.org.galrivio.adspace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.adspace.AdspaceExchangeTest.await;
import static uk.org.galrivio.adspace.AdspaceExchangeTest.png;

import adexchange.AdExchange;
import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.scheduling.FileManager;
import app.geometry.HitArea;
import app.scheduling.RegionPlayer;
import app.scheduling.ScheduleItem;
import app.scheduling.WidgetHitTester;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import player.video.ImageElement;
import player.video.SspAdMedia;
import uk.org.galrivio.alarms.AdspaceExchangeReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsConfig;

@RunWith(RobolectricTestRunner.class)
public class AdspacePlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sspWidgetPlaysTheExchangesAdAndReportsItsImpression() throws Exception {
		// Setting the lab.showLog system property sends Robolectric's log output to standard
		// output.
		if (Boolean.getBoolean("lab.showLog")) {
			ShadowLog.stream = System.out;
		}
		Application app = RuntimeEnvironment.getApplication();
		Path creatives = tmp.newFolder().toPath();
		Files.write(creatives.resolve("c1.png"), png());
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			exchange.durationSeconds = 2;
			SspAdMedia ssp = sspWidget(app, exchange, true);
			assertTrue(ssp.ad instanceof ImageElement);
			assertTrue(ssp.ad.isReady());
			ssp.start(0);
			// Thirty steps advance the main looper by three seconds in all, past the ad's
			// two-second duration, while the real 50 ms sleeps let background threads run between
			// steps.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			ssp.stop();

			await(() -> !exchange.hits("/imp").isEmpty());
			System.out.println("exchange hits: " + exchange.hits());
			// The pattern allows a single digit for d, so the reported duration must be under ten
			// seconds.
			assertTrue(exchange.hits("/imp").get(0).matches("GET /imp\\?ad=c1&t=\\d+&d=\\d"));
		}
	}

	/** The ssp widget of a one-widget layout, prepared once the daily refresh has (or has not) stored a creative. */
	static SspAdMedia sspWidget(Application app, AdExchange exchange, boolean stored) throws Exception {
		// a configured player (no CMS answers), with the exchange settings its CMS register reply saves
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Nothing listens on port 1, so no CMS ever answers and only the stored settings configure
		// the player.
		prefs.edit().putString("serverAddress", "http://127.0.0.1:1").putString("serverKey", "KEY").putString("hardwareKey", "HW1")
			.putBoolean("isAdspaceEnabled", true).putString("adspaceExchangeUrl", exchange.url("/ads")).commit();
		// Loads the stored preferences into XmdsConfig's static settings before the Player
		// activity is built.
		XmdsConfig.loadSettings(prefs, app, true);
		Player player = Robolectric.buildActivity(Player.class).setup().get();

		// the daily alarm the program set, fired as the system does when it falls due
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Picks the alarm whose PendingIntent targets AdspaceExchangeReceiver; get throws if
		// building the Player scheduled no such alarm.
		alarms.getScheduledAlarms().stream()
			.filter(a -> a.operation != null && AdspaceExchangeReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
			.findFirst().get().operation.send();
		// Delivers the broadcast that send queued, so the receiver starts the refresh.
		shadowOf(Looper.getMainLooper()).idle();
		// When stored is false, only the /ads request is awaited, since no creative is expected.
		await(() -> exchange.hits().contains("GET /ads") && (!stored || FileManager.getInstance(app).isFileValid(app, "axe_c1")));

		// a layout of one ssp widget, built (and its widgets prepared) by the program's layout code
		Files.write(FileManager.getFile(app, "1.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\"><region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
			+ "<media id=\"5\" type=\"ssp\" render=\"native\" duration=\"5\"><options/><raw/></media></region></layout>").getBytes());
		// The layout file is written into FileManager storage under the name this item gives,
		// which constructFromFile then reads.
		ScheduleItem item = new ScheduleItem();
		item.fileName = "1.xlf";
		item.layoutId = 1;
		WidgetHitTester layout = new WidgetHitTester(player, new HitArea(0, 0, 1920, 1080), item, player.displayManager.sceneManager);
		layout.constructFromFile();
		// The layout has one region with one media item, so index 0 of each list is the ssp
		// widget.
		SspAdMedia ssp = (SspAdMedia) ((RegionPlayer) layout.regions.get(0)).mediaList.get(0);
		// The widget picks and prepares its ad asynchronously; callers rely on ad being set and
		// preparation over.
		await(() -> ssp.ad != null && !ssp.preparing);
		return ssp;
	}
}
