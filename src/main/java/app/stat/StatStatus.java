/*
 * Counts stat rows for StatTask's batching decision and tracks when stats were last sent. The
 * last-send time lives in a static field and reads as one year ago until it is set, so the first
 * check treats it as stale.
 */
package app.stat;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.xmds.XmdsConfig;


public abstract class StatStatus {
	public static final DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	public static LocalDateTime cachedTime;

	public static LocalDateTime getLastSendTime() {
		if (cachedTime == null) {
			LocalDateTime now = new LocalDateTime();
			cachedTime = now.minusYears(1);
		}

		return cachedTime;
	}

	public static long getTotalReady(Context context) {
		// "individual" counts every row. "daily" counts rows ending before midnight today. Any
		// other level uses the current hour, so 14:37:22 gives a cutoff of 14:00:00.
		String period = XmdsConfig.aggregationLevel;
		if (period.equalsIgnoreCase("individual")) {
			return getTotalRecorded(context);
		} else {
			DateTime cutoff;
			if (period.equalsIgnoreCase("daily")) {
				cutoff = new DateTime().withTimeAtStartOfDay();
			} else {
				DateTime now = new DateTime();
				DateTime adjusted = now.withMinuteOfHour(0);
				cutoff = adjusted.withSecondOfMinute(0);
			}

			// The cutoff is formatted with the same pattern as the stored todt text, so comparing
			// the strings orders them by time.
			String[] args = new String[]{cutoff.toString(dateFormatter)};

			try {
				AppDatabaseHelper helper = AppDatabaseHelper.getInstance(context);
				SQLiteDatabase database = helper.getDatabase();
				return DatabaseUtils.queryNumEntries(database, "stat", "todt < ?", args);
			} catch (Exception e) {
				Log.e("StatStatus", "getTotalReady: failed to count, returning 0", e);
				// Failures count as zero, so callers simply skip sending.
				return 0L;
			}
		}
	}

	public static long getTotalRecorded(Context context) {
		long total;
		try {
			AppDatabaseHelper helper = AppDatabaseHelper.getInstance(context);
			SQLiteDatabase database = helper.getDatabase();
			total = DatabaseUtils.queryNumEntries(database, "stat");
		} catch (Exception e) {
			Log.e("StatStatus", "getTotalRecorded: failed to count, returning 0", e);
			total = 0L;
		}

		return total;
	}
}
