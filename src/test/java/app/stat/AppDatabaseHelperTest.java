/*
 * One row goes into each of the adspaceex and stat tables, then onUpgrade runs first from version
 * 7 to 8 and then from 8 to 9. The row counts show that the first step keeps both rows and the
 * second empties both tables.
 */
package app.stat;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {
	@Test
	public void keepsAdspaceRowsOnlyOnTheSevenToEightUpgrade() {
		AppDatabaseHelper helper = AppDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getDatabase();
		ContentValues row = new ContentValues();
		row.put("url", "http://127.0.0.1/impression");
		db.insert("adspaceex", null, row);
		ContentValues stat = new ContentValues();
		stat.put("type", "layout");
		db.insert("stat", null, stat);

		// The 7 to 8 step leaves both the adspaceex row and the stat row in place.
		helper.onUpgrade(db, 7, 8);
		assertEquals(1, count(db, "adspaceex"));
		assertEquals(1, count(db, "stat"));

		// The 8 to 9 step leaves both tables empty.
		helper.onUpgrade(db, 8, 9);
		assertEquals(0, count(db, "adspaceex"));
		assertEquals(0, count(db, "stat"));
	}

	private static long count(SQLiteDatabase db, String table) {
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}
}
