/*
 * Grants fine location and enables the GPS provider on Robolectric's LocationManager shadow before
 * the player starts. The schedule has a geo-aware layout 2 whose fence is the square from 0,0 to
 * 10,10 over default layout 1. Once the player has registered a GPS listener, simulated fixes are
 * fed in: (5, 5) lies inside the square and must bring layout 2, (50, 50) lies outside and must
 * return layout 1. Each fix is sent only while no schedule update is under way.
 */
package app.scheduling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.CmsPlayer;

/**
 * A geo-aware layout: the player starts its location updates; a fix inside the layout's fence
 * makes the layout play, a fix far outside stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;

	private int current() {
		WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
		return layout == null ? 0 : layout.layoutId;
	}

	/**
	 * Accuracy is fixed at 10 m, the wall-clock time comes from the caller, and the
	 * elapsed-realtime stamp is taken from SystemClock when the fix is built.
	 */
	private static Location fix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void fixInsideTheFencePlaysTheLayout() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GeoJSON polygon coordinates are [longitude, latitude] pairs, and the ring is closed by
		// repeating (0, 0). Because the square is symmetric, the fixes fall inside or outside
		// whichever axis is read first.
		host = new CmsPlayer("cycle", 0, Map.of("schedule.xml", "<schedule><default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"1\" scheduleid=\"6\" isGeoAware=\"1\" geoLocation='{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]]}}'/>"
			+ "</schedule>"), "1.xlf", "2.xlf", "red.png");
		assertTrue(host.runUntil(() -> current() == 1));
		// the player asks for updates 15 s after its start
		assertTrue(host.runUntil(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));

		// The second fix is stamped 180_000 ms (three minutes) after this, so the two fixes carry
		// distinct times.
		long now = System.currentTimeMillis();
		assertTrue(host.runUntil(() -> !host.player.displayManager.scheduleUpdating));
		shadowOf(locations).simulateLocation(fix(5, 5, now));
		assertTrue("inside " + current(), host.runUntil(() -> current() == 2));
		assertTrue(host.runUntil(() -> !host.player.displayManager.scheduleUpdating));
		// 50 lies outside 0..10 on both axes.
		shadowOf(locations).simulateLocation(fix(50, 50, now + 180_000));
		assertTrue("outside " + current(), host.runUntil(() -> current() == 1));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
