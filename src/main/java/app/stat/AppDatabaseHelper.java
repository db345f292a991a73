/*
 * Opens and versions the app's SQLite database. A single helper per process is created through
 * double-checked locking, and it holds one lazily opened writable connection. The stat, log,
 * history, sync and adspaceex tables are created on first open. A version change either adds one
 * table or drops and rebuilds the others.
 */
package app.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AppDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * volatile is needed for the double-checked locking in getInstance, so that other threads
	 * never see a half-built helper.
	 */
	public static volatile AppDatabaseHelper instance;
	public SQLiteDatabase database;

	public AppDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public static AppDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (AppDatabaseHelper.class) {
				if (instance == null) {
					// The application context is used so that the process-wide helper does not
					// hold on to the caller's context; the schema version is 9.
					instance = new AppDatabaseHelper(context.getApplicationContext(), "XiboForAndroid.db", null, 9);
				}
			}
		}

		return instance;
	}

	/**
	 * synchronized so that two first callers cannot both open a connection; later calls return the
	 * cached one.
	 */
	public final synchronized SQLiteDatabase getDatabase() {
		if (this.database == null) {
			this.database = this.getWritableDatabase();
		}

		return this.database;
	}

	public final void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Write-ahead logging is switched on only for writable connections.
		if (!db.isReadOnly()) db.enableWriteAheadLogging();
	}

	public final void onCreate(SQLiteDatabase db) {
		// stat and log lack IF NOT EXISTS, so this must run only on an empty database or after
		// those tables are dropped, as onUpgrade does.
		db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY,fromdt DATETIME,todt DATETIME,type TEXT,layoutid INTEGER,mediaid TEXT,scheduleid INTEGER,tag TEXT,engagements TEXT,processing INTEGER )");
		db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, dt DATETIME,cat TEXT,method TEXT,message TEXT,event_type TEXT,alert_type TEXT,ref TEXT,processing INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY, installdt DATETIME,apklocation TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY, service TEXT UNIQUE,ipaddress TEXT,key TEXT,time INTEGER,lastaccessed INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS adspaceex (_id INTEGER PRIMARY KEY, url TEXT,processing INTEGER )");
	}

	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.onUpgrade(db, oldVersion, newVersion);
	}

	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a step from 7 to 8 keeps data. Any other change, including downgrades routed here,
		// drops stat, log, sync and adspaceex and recreates them. The history table is never
		// dropped, and its IF NOT EXISTS leaves it intact.
		if (oldVersion == 7 && newVersion == 8) {
			db.execSQL("CREATE TABLE IF NOT EXISTS adspaceex (_id INTEGER PRIMARY KEY, url TEXT,processing INTEGER )");
		} else {
			db.execSQL("DROP TABLE IF EXISTS stat");
			db.execSQL("DROP TABLE IF EXISTS log");
			db.execSQL("DROP TABLE IF EXISTS sync");
			db.execSQL("DROP TABLE IF EXISTS adspaceex");
			this.onCreate(db);
		}
	}
}
