/*
 * Runs one full collect cycle and checks what it leaves behind. It builds a content folder, serves
 * it from a local Cms, stores the server address, key and hardware key, and seeds one fault and
 * one stats record. It then runs XmdsService once and waits until its executors are quiet.
 * Afterwards it checks that the display was registered and that the schedule and every file
 * arrived byte for byte. It also checks that the last saved MediaInventory, NotifyStatus,
 * ReportFaults, SubmitLog and SubmitStats requests carry the expected content.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.scheduling.CriteriaManager;
import app.scheduling.FileManager;
import app.stat.StatTask;
import cmsstub.Cms;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.xml.sax.InputSource;
import uk.org.galrivio.log.FaultManager;

/** One collect cycle of XmdsService against the CMS stand-in, files by GetFile/GetDependency chunks. */
@RunWith(RobolectricTestRunner.class)
public class CollectCycleTest {
	/** A content folder: a layout, a widget, a resource, weather, a dependency and two media (one over a chunk). */
	public static Path content() throws Exception {
		Path content = Files.createTempDirectory("cms");
		for (String f : new String[] {"1.xlf", "widget-5.json", "resource-1_r1_m2.html", "weather.json", "dependencies/bundle.js"}) {
			Files.createDirectories(content.resolve(f).getParent());
			Files.copy(Paths.get("src/test/resources/cms", f), content.resolve(f));
		}
		// Seed 1 makes the random bytes the same on every run, and b.png is the first 2000 of
		// them.
		byte[] media = new byte[1_100_000];
		new Random(1).nextBytes(media);
		Files.write(content.resolve("a.png"), media);
		Files.write(content.resolve("b.png"), Arrays.copyOf(media, 2000));
		return content;
	}

	/** What ConfigurePlayerReceiver or the wizard stores; the device's free space for the files. */
	public static void configure(Application app, String url, String key) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", url)
				.putString("serverKey", key).putString("hardwareKey", "HW1").commit();
		XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(app), app, true);
		// Registers 1<<20 blocks with 1<<19 free and available, so the device reports room for the
		// downloads.
		ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
	}

	public static void runCycle() throws Exception {
		Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent());
		// Returns only after ten polls in a row, about a second, find no active or queued task on
		// any of the three executors. A task may queue follow-up work after a short gap, so a
		// single idle poll is not enough; any busy poll sets the count back to 0.
		for (int idle = 0; idle < 10; ) {
			Thread.sleep(100);
			int busy = 0;
			for (ThreadPoolExecutor e : new ThreadPoolExecutor[] {ErrorReporter2.instance.xmdsExecutor, ErrorReporter2.instance.fileExecutor, ErrorReporter2.instance.dbExecutor}) {
				busy += e.getActiveCount() + e.getQueue().size();
			}
			idle = busy == 0 ? idle + 1 : 0;
		}
	}

	public static String last(Path out, String method) throws Exception {
		try (Stream<Path> s = Files.walk(out)) {
			// Matches names containing "-METHOD.", sorts the paths and keeps the greatest one, or
			// returns null when none match.
			Path p = s.filter(f -> f.getFileName().toString().contains("-" + method + ".")).sorted().reduce((a, b) -> b).orElse(null);
			return p == null ? null : Files.readString(p);
		}
	}

	/**
	 * True if any file anywhere under out matches "-METHOD.".
	 */
	public static boolean saved(Path out, String method) throws Exception {
		try (Stream<Path> s = Files.walk(out)) {
			return s.anyMatch(f -> f.getFileName().toString().contains("-" + method + "."));
		}
	}

	@Test
	public void collectFetchesScheduleAndFilesAndReports() throws Exception {
		Path content = content(), out = Files.createTempDirectory("cmsout");
		Cms cms = Cms.start(0, content, out, "KEY");
		try {
			cms.mediaOverHttp = false;
			Application app = RuntimeEnvironment.getApplication();
			configure(app, cms.url(), "KEY");
			// Gives ReportFaults something to send; its text is checked in the last assertions.
			FaultManager.add("video", 5, 600, "cannot play");
			// The 3 passed here is the scheduleid="3" that SubmitStats must carry. Run
			// synchronously over a window ending a minute ago, so the record exists before the
			// cycle starts.
			StatTask stat = new StatTask(app, 3, 1);
			stat.fromTime = new LocalDateTime().minusMinutes(2);
			stat.toTime = new LocalDateTime().minusMinutes(1);
			stat.lock = ErrorReporter2.instance;
			stat.run();
			runCycle();

			assertEquals("1", cms.display("HW1").get("clientVersion"));
			assertTrue(Files.readString(FileManager.getFile(app, "schedule.xml").toPath()).contains("default file=\"1\""));
			assertArrayEquals(Files.readAllBytes(content.resolve("1.xlf")), Files.readAllBytes(FileManager.getFile(app, "1.xlf").toPath()));
			assertArrayEquals(Files.readAllBytes(content.resolve("a.png")), Files.readAllBytes(FileManager.getFile(app, "a.png").toPath()));
			assertArrayEquals(Files.readAllBytes(content.resolve("b.png")), Files.readAllBytes(FileManager.getFile(app, "b.png").toPath()));
			// The dependency is stored under its base name, without the dependencies/ folder.
			assertArrayEquals(Files.readAllBytes(content.resolve("dependencies/bundle.js")), Files.readAllBytes(FileManager.getFile(app, "bundle.js").toPath()));
			// The widget- and resource- prefixes of the served names are dropped on the device,
			// e.g. widget-5.json becomes 5.json.
			assertEquals(Files.readString(content.resolve("widget-5.json")), Files.readString(FileManager.getFile(app, "5.json").toPath()));
			assertEquals(Files.readString(content.resolve("resource-1_r1_m2.html")), Files.readString(FileManager.getFile(app, "1_r1_m2.html").toPath()));
			assertEquals("files", DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(last(out, "MediaInventory")))).getDocumentElement().getNodeName());
			// Splitting on the marker gives one more piece than there are matches, so this expects
			// exactly five complete="1" entries.
			assertEquals(5, last(out, "MediaInventory").split("complete=\"1\"").length - 1);
			assertTrue(last(out, "NotifyStatus").contains("\"packageName\":\"com.signage.lab\""));
			assertTrue(last(out, "ReportFaults").contains("cannot play"));
			assertTrue(last(out, "SubmitLog").contains("<trace"));
			assertTrue(last(out, "SubmitStats").contains("scheduleid=\"3\""));
			assertTrue(((java.util.Map<?, ?>) CriteriaManager.getInstance().storage).containsKey("temperature"));
		} finally {
			// Stops the server even when an assertion fails.
			cms.stop();
		}
	}
}
