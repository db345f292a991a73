/*
 * Describes one schedulable layout file with its priority, date window, timeout and location
 * rules. The two factories build always-on default items valid from today's midnight for one year.
 * getTimeout resolves a missing timeout from known durations, and isWithinGeofence checks the last
 * location. A cached string key drives equals and hashCode.
 */
package app.scheduling;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.Hashtable;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

import app.geo.GeofenceChecker;

public final class ScheduleItem {
	public int layoutId;
	public String layoutName = null;
	public int priority;
	public String fileName = null;
	public ArrayList<String> fileList = null;
	public int tag = 0;
	public int sequence = 0;
	public boolean hasTimeout;
	public int timeout = 0;
    public int startOffset;
    public boolean useCache;
	public boolean alwaysOn;
	public LocalDateTime fromDate;
	public LocalDateTime toDate;
	public boolean enabledFlag;
	public String geoKey = "0";
	public String geofence = "";
	public boolean requiresLocation;
	public boolean lastInside = true;
	public Point lastPoint;
	public int count = 0;
	public boolean dirty = false;
	public boolean hidden = false;
	public boolean paused = false;
	public String label = "";
	public final ArrayList subItems = new ArrayList<>();
	public int index = 0;
	public final ArrayList<CriteriaRule> mediaItems = new ArrayList<>();
	public boolean isDefault = false;
	public int retries = 0;

    public String cacheKey = null;

	public ScheduleItem() { }

	public static ScheduleItem forLayout(int id) {
		ScheduleItem item = new ScheduleItem();

		item.layoutName = "layout";
		item.layoutId = id;
		item.priority = 0;
		// For id 7 the file is "7.xlf".
		item.fileName = id + ".xlf";
		item.hasTimeout = false;
		item.useCache = false;
		item.startOffset = 0;
		item.alwaysOn = true;
		item.enabledFlag = true;
		item.timeout = 10;
		item.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
		item.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
		item.isDefault = true;

		return item;
	}

	public static ScheduleItem forSplash() {
		ScheduleItem item = new ScheduleItem();

		item.layoutName = "splash";
		item.layoutId = 0;
		item.priority = 0;
		item.fileName = "0.xlf";
		item.hasTimeout = false;
		item.useCache = false;
		item.startOffset = 0;
		item.alwaysOn = true;
		item.enabledFlag = true;
		item.timeout = 10;
		item.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
		item.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
		item.isDefault = true;

		return item;
	}

	public final int getTimeout(Context context) {
		// A timeout of zero or less means none was set; the resolved value is written back so
		// later calls skip the lookup.
		if (timeout <= 0) {
			Hashtable durations = FileManager.getInstance(context).fileStates;
			int value;

			// Fall back to 60 when no duration is known for this layout
			try {
				// The lookup uses the boxed layout id. A missing key, a null map or a null stored
				// value all give 60, so layout 12 with no entry times out after 60.
				if (durations.containsKey(layoutId))
					value = (Integer) durations.get(layoutId);
				else
					value = 60;
			} catch (NullPointerException e) {
				value = 60;
			}

			timeout = value;
		}

		return timeout;
	}

	public final boolean isWithinGeofence() throws JSONException {
		// Items with no location requirement always pass; those that need one fail while no
		// location is known.
		if (!requiresLocation)
			return true;

		if (!GeoManager.hasLocation)
			return false;

		Point point = new Point(GeoManager.lastLocation.getLatitude(), GeoManager.lastLocation.getLongitude(), GeoManager.lastLocation.getAltitude());

		// The geofence test reruns only when the position differs from the last one checked;
		// otherwise the cached answer is returned.
		if (lastPoint == null || !lastPoint.equals(point)) {
			lastInside = GeofenceChecker.isInside(point, geofence);
			lastPoint = point;
		}

		return lastInside;
	}

	/**
	 * Is this item scheduled
	 */
	public final boolean isScheduled() {
		// A positive sequence marks the item as scheduled, and the factory items keep zero.
		return sequence > 0;
	}

	/**
	 * Is this the default
	 */
	public final boolean isDefaultItem() {
		return isDefault;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof ScheduleItem))
			return false;

        return ((ScheduleItem) o).getKey().equals(getKey());
    }

    @Override
    public final int hashCode() {
        return getKey().hashCode();
    }

    public final String getKey() {
        if (cacheKey == null) {
            // The key is built once and cached, so fields changed after the first call do not
            // change the key, equals or hashCode. Priority 1, layout id 7, always on, sequence 0
            // and geo key "0" give "1layout7true", then both dates, then "0_0".
            cacheKey = priority + layoutName + layoutId + alwaysOn + fromDate + toDate + sequence + "_" + geoKey;

            // When useCache is set the tag is appended, so items that differ only in tag get
            // distinct keys.
            if (useCache)
                cacheKey = cacheKey + "_" + tag;
        }

        return cacheKey;
    }
}
