package app.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import uk.org.galrivio.xmds.ErrorReporter2;

public final class CleanupTask implements Runnable {
	public final int mode;
	public final Context context;
	public ErrorReporter2 lock;

	// 0 means delete the log table, any other value the stat table
	public CleanupTask(Context context, int mode) {
		this.mode = mode;
		this.context = context;
	}

	/**
	 * Errors are swallowed, so a failed delete leaves the rows in place with no log entry.
	 */
	public final void run() {
		Thread.currentThread();
		// only waits until the lock is free
		synchronized (this.lock) {}
		try {
			AppDatabaseHelper helper = AppDatabaseHelper.getInstance(this.context);
			SQLiteDatabase database = helper.getWritableDatabase();
			switch (mode) {
				case 0: {
					database.execSQL("DELETE FROM log");
					break;
				}

				default: {
					database.execSQL("DELETE FROM stat");
				}
			}
		} catch (Exception e) {
		}
	}
}
