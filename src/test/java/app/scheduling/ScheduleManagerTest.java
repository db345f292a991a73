/*
 * Each test writes a schedule.xml and a set of library files through load, builds a
 * ScheduleManager that reads them, and checks the layout ids its resolve and select methods
 * return. The first test calls resolveActiveSchedules three times on one manager, changing
 * criteria values and the GeoManager location in between. The later tests pass the active list on
 * to resolveNormalAndInterrupts and to the static selectOverlays and selectSyncEvents. Because ids
 * keeps list order, every assertion also checks the order of the results.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;
import uk.org.galrivio.adspace.AdspaceExchangeManager;

/** ScheduleManager's rules on a schedule.xml as the CMS sends it, with the layouts in the library. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest extends ProgramTest {
	/**
	 * The window runs from well in the past to well in the future, so any layout given it is in
	 * date range whenever the test runs before the window ends.
	 */
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each library name becomes both a file in the files directory and a checksum entry in
	 * FileManager. A layout whose file is not passed here, such as 8 in the first test, is left
	 * out of the active list.
	 */
	private ScheduleManager load(String body, String... library) throws Exception {
		FileManager files = FileManager.getInstance(context);
		for (String name : library) {
			// The file's content is only its own name; the tests rely on the file existing and on
			// its checksum entry, not on what it holds.
			Files.writeString(new File(context.getFilesDir(), name).toPath(), name);
			files.putChecksum(name, "x");
		}
		Files.writeString(new File(context.getFilesDir(), "schedule.xml").toPath(), "<schedule>" + body + "</schedule>");
		ScheduleManager manager = new ScheduleManager(context, new AdspaceExchangeManager(context), new DailyValueCache(context), null);
		// The schedule is read here, before any resolve call a test makes on the returned manager.
		manager.loadFromFile();
		return manager;
	}

	/**
	 * Order is kept, so a List.of comparison also checks the manager's ordering.
	 */
	private static List<Integer> ids(List<ScheduleItem> items) {
		return items.stream().map(i -> i.layoutId).collect(Collectors.toList());
	}

	@Test
	public void datesFilesCriteriaAndGeofencesDecideWhatIsActive() throws Exception {
		ScheduleManager m = load("<default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"0\" scheduleid=\"12\"/>"
			+ "<layout file=\"3\" fromdt=\"2000-01-01 00:00:00\" todt=\"2001-01-01 00:00:00\" priority=\"0\" scheduleid=\"13\"/>"
			+ "<layout file=\"4\" fromdt=\"2098-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\" priority=\"0\" scheduleid=\"14\"/>"
			+ "<layout file=\"5\" " + NOW + " priority=\"0\" scheduleid=\"15\" dependents=\"missing.png\"/>"
			+ "<layout file=\"6\" " + NOW + " priority=\"0\" scheduleid=\"16\"><criteria metric=\"mood\" condition=\"eq\" type=\"custom\">happy</criteria></layout>"
			+ "<layout file=\"7\" " + NOW + " priority=\"0\" scheduleid=\"17\" isGeoAware=\"1\" geoLocation='{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]]}}'/>"
			+ "<layout file=\"8\" " + NOW + " priority=\"0\" scheduleid=\"18\"/>",
			"1.xlf", "2.xlf", "3.xlf", "4.xlf", "5.xlf", "6.xlf", "7.xlf");
		// Layout 3's window has ended and 4's has not begun. Layout 5 depends on missing.png,
		// which is not in the library. Layout 6's mood criterion has no stored value, 7 is
		// geo-aware with no location yet, and 8 has no file. That leaves the default 1 and layout
		// 2.
		assertEquals(List.of(1, 2), ids(m.resolveActiveSchedules()));

		// The second argument is a lifetime in seconds: the 600 in ScheduleRulesTest gives a next
		// check about ten minutes on.
		CriteriaManager.getInstance().putValue("mood", 60, "happy");
		Location here = new Location("gps");
		here.setLatitude(5);
		here.setLongitude(5);
		// The point (5, 5) lies inside the 0 to 10 square polygon of layout 7, so both geo-aware
		// and criteria layouts now pass.
		GeoManager.lastLocation = here;
		GeoManager.hasLocation = true;
		assertEquals(List.of(1, 2, 6, 7), ids(m.resolveActiveSchedules()));

		CriteriaManager.getInstance().putValue("mood", 60, "sad");
		// A latitude of 50 falls outside the square, and "sad" fails the eq "happy" criterion, so
		// 6 and 7 drop out again.
		here.setLatitude(50);
		assertEquals(List.of(1, 2), ids(m.resolveActiveSchedules()));
	}

	@Test
	public void highestPriorityWinsAndOverlaysAndSyncEventsAreApart() throws Exception {
		ScheduleManager m = load("<default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"1\" scheduleid=\"12\"/>"
			+ "<layout file=\"3\" " + NOW + " priority=\"2\" scheduleid=\"13\"/>"
			+ "<layout file=\"4\" " + NOW + " priority=\"2\" scheduleid=\"14\"/>"
			+ "<layout file=\"5\" " + NOW + " priority=\"0\" scheduleid=\"15\" syncEvent=\"1\"/>"
			+ "<overlays><overlay file=\"6\" " + NOW + " priority=\"0\" scheduleid=\"16\"/></overlays>",
			"1.xlf", "2.xlf", "3.xlf", "4.xlf", "5.xlf", "6.xlf");
		ArrayList<ScheduleItem> active = m.resolveActiveSchedules();
		// Layouts 3 and 4 share the top priority 2, so layout 2 (priority 1) and the default are
		// not played. The sync event 5 and the overlay 6 are kept out of the normal cycle.
		assertEquals(List.of(3, 4), ids(m.resolveNormalAndInterrupts(active, null)));
		assertEquals(List.of(6), ids(ScheduleManager.selectOverlays(active)));
		assertEquals(List.of(5), ids(ScheduleManager.selectSyncEvents(active)));
	}

	@Test
	public void shareOfVoiceInterleavesInterruptsWithTheNormalCycle() throws Exception {
		ScheduleManager m = load("<default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"0\" scheduleid=\"12\" duration=\"600\"/>"
			+ "<layout file=\"3\" " + NOW + " priority=\"0\" scheduleid=\"13\" shareOfVoice=\"1200\" duration=\"600\"/>",
			"1.xlf", "2.xlf", "3.xlf");
		// With a duration of 600 s, a share of 1200 s gives 1200 / 600 = 2 plays of layout 3.
		List<Integer> cycle = ids(m.resolveNormalAndInterrupts(m.resolveActiveSchedules(), null));
		// an hour: 1200 s of the interrupt (2 plays of 600 s) and 2400 s of the normal layout
		assertEquals(2, cycle.stream().filter(i -> i == 3).count());
		// The remaining 2400 s at 600 s each gives at least 2400 / 600 = 4 plays of layout 2.
		assertTrue(cycle.stream().filter(i -> i == 2).count() >= 4);
	}

	@Test
	public void commandsActionsAndDependantsAreRead() throws Exception {
		ScheduleManager m = load("<default file=\"1\"/>"
			+ "<command code=\"reboot\" date=\"2030-01-01 10:00:00\"/>"
			+ "<command code=\"never\" date=\"2030-01-01 10:00:00\"><criteria metric=\"unset\" condition=\"eq\" type=\"custom\">x</criteria></command>"
			+ "<actions><action " + NOW + " priority=\"1\" scheduleid=\"20\" actionType=\"navLayout\" triggerCode=\"go\" layoutCode=\"L2\" commandCode=\"\"/></actions>"
			+ "<dependants><file>font.ttf</file><file>style.css</file></dependants>",
			"1.xlf");
		// The "never" command carries a criterion on a metric that has no stored value, so only
		// "reboot" is kept; its code is read into label.
		assertEquals(1, m.commands.size());
		assertEquals("reboot", m.commands.get(0).label);
		// The action is read even though its commandCode is empty.
		assertEquals(1, m.actions.size());
		// The dependants are kept in the order of their file elements.
		assertEquals(List.of("font.ttf", "style.css"), m.globalDependants);
	}
}
