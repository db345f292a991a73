/*
 * Builds a location entry from an Android Location, with text "LOCATION:latitude,longitude", kind
 * 0 and order 1. StatTask appends further points to such text.
 */
package app.stat;

import android.location.Location;

public final class LocationEntry {
	public String text;
	public int kind;
	public int order;

	public static LocationEntry fromLocation(Location location) {
		LocationEntry entry = new LocationEntry();

		double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		String coordinates = latitude + "," + longitude;

		entry.text = "LOCATION:" + coordinates;
		entry.kind = 0;
		entry.order = 1;

		return entry;
	}
}
