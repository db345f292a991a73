package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

import org.joda.time.LocalDateTime;

import app.stat.AppDatabaseHelper;
import app.stat.LogWriter;
import app.device.DeviceUtils;
import app.reporting.CmsReporter;
import uk.org.galrivio.player.Xibo;
import app.quavalor.CommonUtils;

/**
 * Sends queued log rows to the CMS in batches of at most 100, marking them with a processing flag
 * so they can be retried.
 */
public final class LogDispatcher implements Runnable {
    /* Repeat send means we like to get rid of dispatch logs from the database quick,
    so we'll send three times with 10 second gaps between sending.
    This is at the expense of CMS calls. */
    public boolean repeatSend;

    public Context context;

    /**
     * Get the Column Index for a given column name
     * @param c Cursor to search
     * @param columnName Name of the column we want
     * @return Index of the column
     * @throws Exception Column didn't exist
     */
    public static int getColumnIndexOrThrow(Cursor c, String columnName) throws Exception {
        // getColumnIndex returns -1 for a missing column; turning that into an exception lets the
        // row loop skip just that row.
        int returnValue = c.getColumnIndex(columnName);

        if (returnValue < 0)
            throw new Exception ("Invalid column");

        return returnValue;
    }

    public final void sendLogs() {

        // Prepare the database
        try {
            SQLiteDatabase db = AppDatabaseHelper.getInstance(this.context).getDatabase();

            // Are we over our log retention period
            if (XmdsConfig.maxLogAge != 0) {
                LocalDateTime comparison = new LocalDateTime().minusDays(XmdsConfig.maxLogAge);
                String[] whereArgs = {comparison.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())};
                int deleted = db.delete("log", "dt < ?", whereArgs);

                if (deleted > 0) {
                    // We should log this
                    LogWriter ll = new LogWriter(this.context, 2, "LogDispatch", "Deleted " + deleted + " logs older than " + comparison.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
                    ErrorReporter2.dispatchLog(ll, true);
                }
            }

            if (Xibo.isEnabled()) {
                // Mark up to 100 rows as processing, these are the ones we send
                ContentValues cv = new ContentValues();
                cv.put("processing", 1);
                String[] lockCriteria = {"100"};
                // Claims the 100 lowest ids; rows already marked from an earlier failed pass are
                // counted again.
                int updateCount = db.update("log", cv, "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", lockCriteria);

                // Nothing claimed means nothing to send, so the CMS is not called.
                if (updateCount <= 0) {
                    // No logs to send at all
                    return;
                }

                StringBuilder content = new StringBuilder();
                content.append("<log>");

                String[] columns = {"dt", "cat", "method", "event_type", "alert_type", "ref", "message"};
                String[] selectionArgs = {"1"};
                // Reads back by the flag rather than by id, so rows written after the claim are
                // left for the next pass.
                try (Cursor cursor = db.query("log", columns, "processing = ?", selectionArgs, null, null, "dt ASC")) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        try {
                            // Event rows carry event and alert types and a ref; all others carry a
                            // method. Values go into the XML unescaped.
                            if (cursor.getString(getColumnIndexOrThrow(cursor, "cat")).equalsIgnoreCase("event")) {
                                content.append("<trace date=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "dt")) + "\" category=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "cat")) + "\"><eventType>" + cursor.getString(getColumnIndexOrThrow(cursor, "event_type")) + "</eventType><alertType>" + cursor.getString(getColumnIndexOrThrow(cursor, "alert_type")) + "</alertType><ref>" + cursor.getString(getColumnIndexOrThrow(cursor, "ref")) + "</ref><message>" + cursor.getString(getColumnIndexOrThrow(cursor, "message")) + "</message></trace>");
                            } else {
                                content.append("<trace date=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "dt")) + "\" category=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "cat")) + "\"><method>" + cursor.getString(getColumnIndexOrThrow(cursor, "method")) + "</method><message>" + cursor.getString(getColumnIndexOrThrow(cursor, "message")) + "</message></trace>");
                            }
                        }
                        catch (Exception e) {
                            Log.w("XFA:LogDispatch", e.getMessage());
                        }
                    }
                }

                content.append("</log>");

                CmsReporter.getInstance(this.context).submitLog(content.toString());

                // We should have successfully done with the database, so remove entries we've processed
                db.delete("log", "processing = ?", selectionArgs);

                DeviceUtils.startTime = new LocalDateTime();
            }
        }
        catch (Exception e) {
            // Sending the logs to the CMS failed in some way
            // We should clear the processing flag, all records with processing = 1 will be sent again
            try {
                ContentValues cv = new ContentValues();
                cv.put("processing", 0);
                SQLiteDatabase db = AppDatabaseHelper.getInstance(this.context).getDatabase();
                String[] selectionArgs = {"1"};
                db.update("log", cv, "processing = ?", selectionArgs);
            }
            catch (Exception ignored) {}

            LogWriter ll = new LogWriter(this.context, 2, "LogDispatch", CommonUtils.appendExceptionMessage(e, new StringBuilder("Problem sending logs to CMS: ")));
            ErrorReporter2.dispatchLog(ll, true);
        }
    }

    @Override
    public final void run() {
        // Check to see if we're in a back off.
        try {
            LocalDateTime backOffUntil = new LocalDateTime().minusYears(1);

            if (backOffUntil.isAfter(new LocalDateTime())) {
                LogWriter ll = new LogWriter(this.context, 2, "XFA:LogDispatch", "run: XMDS has told us to back-off until " + org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(backOffUntil));
                ErrorReporter2.dispatchLog(ll, true);
                return;
            }

            // repeatSend drains up to 300 rows per run at the cost of extra CMS calls.
            int attempts = 1;
            if (this.repeatSend)
                attempts = 3;

            for (int i = 1; i <= attempts; i++) {
                this.sendLogs();

                // The sleep also follows the final attempt, so a repeat run lasts at least 30
                // seconds.
                if (attempts > 1) {
                    Thread.sleep(10000);
                }
            }
        }
        catch (InterruptedException ignored) {
        }
        catch (Throwable th) {
            Log.e("XFA:LogDispatch", "run: unhandled error, worker preserved: " + th.getMessage());
        }
    }
}
