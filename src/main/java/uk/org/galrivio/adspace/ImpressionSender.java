/*
 * Reports one ad impression by filling placeholders in a URL template and requesting the result.
 * If the request fails with an IOException the filled URL is queued in the adspaceex table and run
 * stops; otherwise run sends one batch from that queue. dispatchBatch claims up to 50 unclaimed
 * rows by stamping them with this instance's random batchId, sends and deletes them one by one,
 * and on error puts its remaining rows back so a later sender retries them. The constructors
 * differ only in which timestamps and locations are available.
 */
package uk.org.galrivio.adspace;

import org.joda.time.format.ISODateTimeFormat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.stat.AppDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;
import uk.org.galrivio.xmds.LicenceState;

public final class ImpressionSender implements Runnable
{
    public final Context context;
    public final String urlTemplate;
    public final LocalDateTime startTime;
    public final LocalDateTime impressionTime;
    public final Location location;
    public final Location startLocation;
    /**
     * True only for the first constructor; it skips the [DURATION] and [ACTUAL_IMP] substitution
     * in run.
     */
    public final boolean isStartImpression;

    /**
     * Ranges over 20 to 619, since nextInt(600) gives 0 to 599, so it is never 0, the value that
     * marks a queued row as unclaimed.
     */
    public final int batchId = new Random().nextInt(600) + 20;

    public ImpressionSender(Context context, String urlTemplate,
        LocalDateTime startTime)
    {
        this.context = context;
        this.urlTemplate = urlTemplate;
        this.startTime = startTime;
        // A start impression uses its start time for every timestamp placeholder.
        this.impressionTime = startTime;
        this.location = null;
        this.startLocation = null;
        this.isStartImpression = true;
    }

    public ImpressionSender(Context context, String urlTemplate,
        LocalDateTime startTime, LocalDateTime impressionTime)
    {
        this.context = context;
        this.urlTemplate = urlTemplate;
        this.startTime = startTime;
        this.impressionTime = impressionTime;
        this.location = null;
        this.startLocation = null;
        this.isStartImpression = false;
    }

    public ImpressionSender(Context context, String urlTemplate,
        LocalDateTime startTime, LocalDateTime impressionTime,
        Location location, Location startLocation)
    {
        this.context = context;
        this.urlTemplate = urlTemplate;
        this.startTime = startTime;
        this.impressionTime = impressionTime;
        this.location = location;
        this.startLocation = startLocation;
        this.isStartImpression = false;
    }

    /**
     * Only an IOException signals failure: a non-2xx reply is logged and treated as done, so run
     * neither queues it nor skips the batch. The body is closed to release the connection.
     */
    public static void sendUrl(String url) throws IOException
    {
        OkHttpClient httpClient = LicenceState.httpClient.newBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();
        Response response = httpClient.newCall(new Request.Builder().
            url(url).build()).execute();

        if (!response.isSuccessful())
        {
            LogForest tag = Log2.tag("ImpressionDispatch");
            tag.error("Failed to report impression. Error code: " + response.code());
        }

        if (response.body() != null)
        {
            response.body().close();
        }

    }

    // Claims up to 50 queued impressions for this batch and sends them.
    public final void dispatchBatch()
    {
        ContentValues values = new ContentValues();
        values.put("processing", this.batchId);
        ArrayList selectionArgs = new ArrayList();
        selectionArgs.add("50");
        SQLiteDatabase database = AppDatabaseHelper.getInstance(this.context).getDatabase();
        // In one statement, claims the 50 lowest ids whose processing is null or 0 by stamping
        // them with batchId; the limit is passed as a bound argument.
        int updated = database.update("adspaceex", values, "_id IN (SELECT " +
            "_id FROM adspaceex WHERE ifnull(processing, 0) = 0 " +
            " ORDER BY _id LIMIT ?)", (String[]) selectionArgs.toArray(new
                String[0]));

        // Zero means the queue is empty or every row is already claimed by another batch.
        if (updated <= 0)
        {
            LogForest tag = Log2.tag("ImpressionDispatch");
            tag.verbose("run %s. No impressions to dispatch", this.batchId);
        }
        else
        {
            try
            {
                // Reads back only this batch's rows, oldest first.
                try (Cursor c = database.rawQuery("SELECT url, _id FROM adspaceex" +
                    " WHERE processing = ? ORDER BY _id ASC", new
                        String[]{"" + this.batchId}))
                {
                    c.moveToFirst();

                    for (; !c.isAfterLast(); c.moveToNext())
                    {
                        int impressionId = c.getInt(c.getColumnIndex("_id"));
                        String impressionUrl = c.getString(c.getColumnIndex("url"));
                        ImpressionSender.sendUrl(impressionUrl);
                        // Each row is deleted right after its send, so if the 31st of 50 sends
                        // throws, 30 rows are already gone and only the other 20 are reset below.
                        database.delete("adspaceex", "_id = ?", new
                            String[]{"" + impressionId});
                    }
                }
            }
            catch (Exception e)
            {
                try
                {
                    ContentValues resetValues = new ContentValues();
                    resetValues.put("processing", 0);
                    // Returns this batch's unsent rows to the unclaimed state so a later sender
                    // picks them up.
                    database.update("adspaceex", resetValues, "processing = ?", new
                        String[]{"" + this.batchId});
                }
                catch (Exception e1)
                {
                    LogForest tag1 = Log2.tag("ImpressionDispatch");
                    tag1.error("Exception setting processing flag to 0 on errored impressions: %s", e1.getMessage());
                }

            }
        }

    }

    @Override
    public final void run()
    {
        try
        {
            String url = this.urlTemplate;

            // Replaced with milliseconds since the epoch, taken from impressionTime in the default
            // time zone.
            if (this.urlTemplate.contains("[UNIX_TIMESTAMP]"))
            {
                url = this.urlTemplate.replace("[UNIX_TIMESTAMP]",
                    this.impressionTime.toDate().getTime() + "");
            }

            if (url.contains("[TIMESTAMP]"))
            {
                // Formatted as local yyyy-MM-dd'T'HH:mm:ss with no zone.
                url = url.replace("[TIMESTAMP]", this.impressionTime.toString(ISODateTimeFormat.dateHourMinuteSecond()));
            }

            if (!this.isStartImpression)
            {
                // Whole seconds between start and impression, e.g. 10:00:00 to 10:00:15 gives 15;
                // a start impression leaves this placeholder untouched.
                if (this.startTime != null && url.contains("[DURATION]"))
                {
                    url = url.replace("[DURATION]", Seconds.secondsBetween(this.startTime,
                        this.impressionTime).getSeconds() +
                        "");
                }

                url = url.replace("[ACTUAL_IMP]", "");
            }

            // Location placeholders are filled only when a location was passed, which only the
            // third constructor does; otherwise they remain literally in the URL.
            if (this.location != null)
            {
                url = url.replace("[LAT]", this.location.getLatitude() + "").
                    replace("[LNG]", this.location.getLongitude() + "");
            }

            if (this.startLocation != null)
            {
                url = url.replace("[LAT_START]", this.startLocation.getLatitude() +
                    "").replace("[LNG_START]", this.startLocation.getLongitude() +
                        "");
            }

            try
            {
                LogForest tag = Log2.tag("ImpressionDispatch");
                tag.verbose("run: %s", url);
                ImpressionSender.sendUrl(url);
            }
            catch (IOException sendError)
            {
                LogForest tag = Log2.tag("ImpressionDispatch");
                Object[] args = new Object[] {this.urlTemplate, sendError.getMessage()};
                tag.debug("run: %s. e = %s", args);

                // Queue the impression so a later batch can send it.
                try
                {
                    ContentValues queued = new ContentValues();
                    // The filled URL, not the template, is stored, so a later batch reports the
                    // original timestamps.
                    queued.put("url", url);
                    AppDatabaseHelper.getInstance(this.context).getWritableDatabase().insert("adspaceex", null, queued);
                }
                catch (Exception queueError)
                {
                    LogForest queueTag = Log2.tag("ImpressionDispatch");
                    Object[] queueArgs = new Object[] {url};
                    queueTag.error("Error queuing impression URL: %s", queueArgs);
                }

                // A failed send skips the batch, so queued impressions are only retried after a
                // send succeeds.
                return;
            }

            try
            {
                this.dispatchBatch();
            }
            catch (Exception batchError)
            {
                LogForest tag = Log2.tag("ImpressionDispatch");
                Object[] args = new Object[] {this.batchId};
                tag.error("run: %s. batch send failed.", args);
            }

        }
        catch (Exception e)
        {
            LogForest tag = Log2.tag("ImpressionDispatch");
            Object[] args = new Object[] {e.getMessage()};
            tag.error("run: unknown error. e = %s", args);
        }

    }
}
