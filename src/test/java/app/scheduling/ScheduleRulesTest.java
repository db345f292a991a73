/*
 * The tests cover three parts of the scheduling code. CriteriaManager's conditions are checked
 * through single custom rules. ScheduleManager.latestValidTo is checked on hand-built items.
 * GeoManager.onLocationChanged is fed a series of fixes while this test, registered on the
 * EventBus, counts the ScheduleUpdateEvents it posts. The criteria values live in the
 * CriteriaManager singleton and the locations in static GeoManager fields, so each step builds on
 * the state the previous step left.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import de.greenrobot.event.EventBus;
import events.ScheduleUpdateEvent;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;

/** The rules the schedule jobs rest on: criteria conditions, the time of the next check, and which location fixes move the schedule. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest extends ProgramTest {
	/**
	 * Filled by onEvent only while the test is registered, which only the location test does.
	 */
	private final List<ScheduleUpdateEvent> updates = new ArrayList<>();

	/**
	 * The EventBus delivers ScheduleUpdateEvent here because the method is named onEvent.
	 */
	public void onEvent(ScheduleUpdateEvent event) {
		updates.add(event);
	}

	/**
	 * The value is the schedule's side of the comparison and is tested against the value stored
	 * for the metric.
	 */
	private static boolean active(String metric, String condition, String value) {
		CriteriaRule rule = new CriteriaRule();
		rule.metric = metric;
		rule.condition = condition;
		rule.type = "custom";
		rule.value = value;
		return CriteriaManager.getInstance().isActive(rule);
	}

	@Test
	public void criteriaConditionsCompareTheStoredValue() {
		CriteriaManager.getInstance().putValue("count", 60, "5");
		CriteriaManager.getInstance().putValue("word", 60, "ab");
		// A lifetime of -1 stores the value as already expired, so "set" fails for "gone" below.
		CriteriaManager.getInstance().putValue("gone", -1, "ab");
		assertTrue(active("word", "eq", "ab") && !active("word", "neq", "ab"));
		// With 5 stored: 5 > 4, 5 >= 5 and 5 <= 5 all hold.
		assertTrue(active("count", "gt", "4") && active("count", "gte", "5") && active("count", "lte", "5"));
		assertFalse(active("count", "lt", "5") || active("count", "gt", "5"));
		// text never passes a numeric condition
		assertFalse(active("word", "gt", "1"));
		// the schedule's value contains the stored one
		assertTrue(active("word", "contains", "xaby") && !active("word", "ncontains", "xaby"));
		// The set condition passes on a stored, unexpired value whatever the rule's value is.
		assertTrue(active("word", "set", ""));
		// Each case fails: "missing" was never stored, "gone" has expired, and "like" is not a
		// condition the manager accepts.
		assertFalse(active("missing", "set", "") || active("gone", "set", "") || active("word", "like", "ab"));
	}

	private static ScheduleItem item(LocalDateTime from, LocalDateTime to, boolean enabled) {
		ScheduleItem item = new ScheduleItem();
		item.fromDate = from;
		item.toDate = to;
		item.enabledFlag = enabled;
		return item;
	}

	@Test
	public void nextCheckIsTheFirstStartEndOrCriterionExpiry() {
		LocalDateTime now = new LocalDateTime();
		ArrayList<ScheduleItem> items = new ArrayList<>();
		items.add(item(now.minusHours(1), now.plusHours(3), true));
		items.add(item(now.plusHours(2), now.plusHours(5), false));
		// The first item ends at +3 h. The disabled second item still counts with its start at +2
		// h, so +2 h is the earliest change.
		assertEquals(now.plusHours(2), ScheduleManager.latestValidTo(items));
		items.add(item(now.minusHours(1), now.plusHours(1), true));
		// The third item's end at +1 h now comes before the second item's start.
		assertEquals(now.plusHours(1), ScheduleManager.latestValidTo(items));

		CriteriaManager.getInstance().putValue("mood", 600, "happy");
		CriteriaRule rule = new CriteriaRule();
		rule.metric = "mood";
		// A rule on "mood", which expires 600 s from now, brings the next check to about now + 10
		// minutes. The assertion allows one minute either side.
		items.get(0).mediaItems.add(rule);
		LocalDateTime next = ScheduleManager.latestValidTo(items);
		assertTrue(next.isBefore(now.plusMinutes(11)) && next.isAfter(now.plusMinutes(9)));
	}

	private static Location fix(String provider, double latitude, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(5);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void betterFixesAreKeptAndOnlyAMoveReassessesTheSchedule() {
		// Registering makes the updates list count the events this GeoManager posts.
		EventBus.getDefault().register(this);
		GeoManager geo = new GeoManager(RuntimeEnvironment.getApplication());
		long t = System.currentTimeMillis();
		Location first = fix(LocationManager.GPS_PROVIDER, 5, t, 10);
		geo.onLocationChanged(first);
		// The first fix becomes the schedule's location and triggers one reassessment.
		assertSame(first, GeoManager.scheduleLocation);
		assertEquals(1, updates.size());

		// 20 m on, a minute later: the fix is kept, the schedule's location is not moved
		Location near = fix(LocationManager.GPS_PROVIDER, 5.0002, t + 60_000, 10);
		geo.onLocationChanged(near);
		assertSame(near, GeoManager.lastLocation);
		assertSame(first, GeoManager.scheduleLocation);
		// older by 3 minutes, far less accurate, or less accurate from another provider: dropped
		geo.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 6, t - 120_000, 10));
		geo.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 6, t + 90_000, 500));
		geo.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 6, t + 90_000, 60));
		// All three fixes above were dropped, so the last kept fix is still near and no further
		// update has been posted.
		assertSame(near, GeoManager.lastLocation);
		assertEquals(1, updates.size());

		// a kilometre on: the schedule is reassessed there
		Location moved = fix(LocationManager.NETWORK_PROVIDER, 5.01, t + 100_000, 5);
		geo.onLocationChanged(moved);
		assertSame(moved, GeoManager.scheduleLocation);
		assertEquals(2, updates.size());
	}
}
