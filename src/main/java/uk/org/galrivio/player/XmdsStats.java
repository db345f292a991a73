package uk.org.galrivio.player;

import android.content.ContentValues;
import android.content.Context;

import app.stat.AppDatabaseHelper;

public final class XmdsStats {
	/**
	 * Stat rows claimed by a dispatcher of an earlier process keep its processing tag and would
	 * never be sent; clearing the tag queues them again.
	 */
	public static void resetOrphanedStats(Context context) {
		ContentValues values = new ContentValues();
		values.put("processing", 0);
		// The filter matches every nonzero tag, so rows already at 0 are left as they are.
		AppDatabaseHelper.getInstance(context).getDatabase().update("stat", values, "processing <> ?", new String[]{"0"});
	}
}
