/*
 * Tests the ad-space exchange path against a local AdExchange server that serves the files of a
 * temporary creatives folder and records each request as a "METHOD path" string. The tests cover
 * fetching the ad list, following wrapped ads, downloading creatives into FileManager storage
 * under names such as axe_c1, offering them through AdspaceExchangeManager and ScheduleManager,
 * reporting error codes, and queueing impressions that fail to send. Tests that fetch ads first
 * store the server's /ads URL with setExchange, then construct the manager. Much of the work runs
 * on other threads, so results are polled with await.
 */
package uk.org.galrivio.adspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adexchange.AdExchange;
import android.app.Application;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.scheduling.FileManager;
import app.scheduling.ScheduleItem;
import app.scheduling.ScheduleManager;
import app.stat.AppDatabaseHelper;
import exceptions.NoAdAvailableException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import testing.ProgramTest;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

@RunWith(RobolectricTestRunner.class)
public class AdspaceExchangeTest extends ProgramTest {
	/**
	 * A new folder per test, so creatives and their files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Files written here are served by name: c1.png is reached as /inline/c1.png and
	 * /creative/c1.png, and is stored locally as axe_c1.
	 */
	private Path creatives;

	@Before
	public void setUp() throws Exception {
		creatives = tmp.newFolder().toPath();
		// A static, so it stays set for later tests in the same JVM.
		XmdsConfig.isAdspaceEnabled = true;
	}

	@Test
	public void dailyAlarmFetchesUnwrapsAndDownloadsTheCreatives() throws Exception {
		byte[] png = png();
		Files.write(creatives.resolve("c1.png"), png);
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			// With wrap set, the expected hits show the ad list leading to a second fetch of
			// /inline/c1.png before the creative is checked with HEAD and then downloaded.
			exchange.wrap = true;
			setExchange(exchange);
			// Auto-scheduling makes alarms fire as the main looper's clock passes their trigger
			// time, so idling just over 24 hours runs the daily refresh alarm.
			ShadowAlarmManager.setAutoSchedule(true);
			AdspaceExchangeManager manager = new AdspaceExchangeManager(app);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24).plusSeconds(1));

			await(() -> FileManager.getInstance(app).isFileValid(app, "axe_c1"));
			assertEquals(Arrays.asList("GET /ads", "GET /inline/c1.png", "HEAD /creative/c1.png", "GET /creative/c1.png"), exchange.hits());
			assertArrayEquals(png, Files.readAllBytes(FileManager.getFile(app, "axe_c1").toPath()));
			assertEquals(15, manager.sov);
			AdCreative ad = manager.getCreative(null, 1920, 1080, false);
			assertEquals("ad-c1", ad.name);
			// the inline ad's impression URL and the wrapper's
			assertEquals(2, ad.childAds.size());
		}
	}

	@Test
	public void adSpotTakesTheShareOfVoiceOnceFetched() throws Exception {
		Files.write(creatives.resolve("c1.png"), png());
		Files.write(creatives.resolve("c2.mp4"), new byte[100]);
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			setExchange(exchange);
			AdspaceExchangeManager manager = new AdspaceExchangeManager(app);
			ScheduleManager schedule = new ScheduleManager(app, manager, null, null);

			// No ads have been fetched yet, so no spot is offered; the fetch started when these
			// objects were built finishes on another thread, which is why the next step polls.
			assertNull(schedule.resolveAdspaceSpot());
			await(() -> manager.sov > 0);
			ScheduleItem spot = schedule.resolveAdspaceSpot();
			assertEquals("axe", spot.fileName);
			assertEquals(30, spot.sequence);
			assertEquals(15, spot.timeout);
		}
	}

	@Test
	public void expiredAdsAndFailedWrappersReportTheirErrorCodes() throws Exception {
		// setExchange is not called here: the server only receives the error callbacks, whose
		// [ERRORCODE] macro the program fills in.
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			AdspaceExchangeManager manager = new AdspaceExchangeManager(app);
			AdCreative expired = new AdCreative();
			expired.expiryTime = new LocalDateTime().minusMinutes(1);
			expired.callbackUrls.add(exchange.url("/err?ad=expired&code=[ERRORCODE]"));
			manager.activeAds.add(expired);
			// The ad expired a minute ago, so it is refused, and 408 is reported to its callback
			// URL.
			assertThrows(NoAdAvailableException.class, () -> manager.getCreative(null, 1920, 1080, true));

			AdCreative wrapper = new AdCreative();
			wrapper.callbackUrls.add(exchange.url("/err?ad=wrapper&code=[ERRORCODE]"));
			// gone.png is absent from the creatives folder, so the wrapper yields no ads and 405
			// is reported to the wrapper's callback.
			assertTrue(manager.requestFromUrl(exchange.url("/inline/gone.png"), wrapper).isEmpty());

			await(() -> exchange.hits("/err").size() == 2);
			// containsAll, because the two reports are sent on other threads and may arrive in
			// either order.
			assertTrue(exchange.hits().containsAll(Arrays.asList("GET /err?ad=expired&code=408", "GET /err?ad=wrapper&code=405")));
		}
	}

	@Test
	public void partialCreativeIsResumedAndLongerOneFetchedAgain() throws Exception {
		byte[] png = png();
		Files.write(creatives.resolve("c1.png"), png);
		File file = FileManager.getFile(app, "axe_c1");
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			// The local file holds only the first 10 bytes, so the download resumes with a Range
			// request that starts at byte 10.
			Files.write(file.toPath(), Arrays.copyOf(png, 10));
			download(exchange);
			assertEquals(Arrays.asList("HEAD /creative/c1.png", "GET /creative/c1.png Range: bytes=10-"), exchange.hits());
			assertArrayEquals(png, Files.readAllBytes(file.toPath()));
			// the server's ETag is the checksum
			assertEquals(exchange.etag("c1.png"), FileManager.getInstance(app).checksums.get("axe_c1"));

			// A local file longer than the server's copy cannot be resumed, so the hits go HEAD,
			// GET with Range, HEAD, then a plain GET at index 3.
			Files.write(file.toPath(), Arrays.copyOf(png, png.length + 5));
			download(exchange);
			assertEquals("GET /creative/c1.png", exchange.hits().get(3));
			assertArrayEquals(png, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void creativeShortOfItsAnnouncedLengthIsDiscardedAndNoAdIsOffered() throws Exception {
		Files.write(creatives.resolve("c1.png"), png());
		try (AdExchange exchange = new AdExchange(0, creatives)) {
			// The server sends 5 bytes fewer than the length it announces.
			exchange.shortBy = 5;
			setExchange(exchange);
			AdspaceExchangeManager manager = new AdspaceExchangeManager(app);
			manager.refresh(true);
			// Waiting for the active downloads to empty as well ensures the short download has
			// finished before its file is checked.
			await(() -> exchange.hits().contains("GET /creative/c1.png") && CreativeDownloader.activeDownloads.isEmpty());
			assertFalse(FileManager.getFile(app, "axe_c1").exists());
			assertFalse(FileManager.getInstance(app).isFileValid(app, "axe_c1"));
			assertThrows(NoAdAvailableException.class, () -> manager.getCreative(null, 1920, 1080, false));
		}
	}

	@Test
	public void failedImpressionIsQueuedWithItsMacrosAndResentLater() throws Exception {
		int port;
		// Binding port 0 and closing the socket gives a port with nothing listening, so the first
		// impression send fails and is queued in the database.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		LocalDateTime start = new LocalDateTime(2026, 1, 1, 12, 0, 0);
		LocalDateTime end = start.plusSeconds(30);
		new ImpressionSender(app, "http://127.0.0.1:" + port + "/imp?t=[UNIX_TIMESTAMP]&d=[DURATION]", start, end).run();
		assertEquals(1, queued());

		try (AdExchange exchange = new AdExchange(port, creatives)) {
			new androidx.emoji2.text.ImpressionRetryTask(app, 1).run();
			await(() -> queued() == 0);
			// The macros are filled in from the stored ad: [UNIX_TIMESTAMP] with the end time in
			// milliseconds, and [DURATION] with 30, the seconds from start to end.
			assertEquals(Arrays.asList("GET /imp?t=" + end.toDate().getTime() + "&d=30"), exchange.hits());
		}
	}

	private void setExchange(AdExchange exchange) {
		// commit writes synchronously, so the URL is stored before the manager that reads it is
		// built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adspaceExchangeUrl", exchange.url("/ads")).commit();
	}

	private void download(AdExchange exchange) {
		// run is called on the test thread, so every hit it causes is recorded by the time
		// download returns.
		CreativeDownloader downloader = new CreativeDownloader(app, exchange.url("/creative/c1.png"), "axe_c1");
		downloader.lock = ErrorReporter2.instance;
		downloader.run();
	}

	private long queued() {
		// Counts the rows of the adspaceex table, where impressions that failed to send wait to be
		// retried.
		return DatabaseUtils.queryNumEntries(AppDatabaseHelper.getInstance(app).getDatabase(), "adspaceex");
	}

	static byte[] png() throws Exception {
		// An all-black 8 by 8 image, encoded as PNG, so each creative is a real decodable image.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 checks, 100 ms apart, which is about 30 seconds; the final assert re-evaluates
		// the condition so a timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
