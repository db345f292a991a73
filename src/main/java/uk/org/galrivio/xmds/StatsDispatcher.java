/*
 * Sends pending rows of the local stat table to the CMS as one XML log document. sendStats claims
 * a batch by stamping a random processing tag on unclaimed rows, then reads those rows back. It
 * writes one stat element per row, or merges the rows into hourly or daily buckets, as
 * XmdsConfig.aggregationLevel chooses: "individual", "daily", or anything else for hourly. It
 * hands the XML to CmsReporter and then deletes the claimed rows; if anything throws, it resets
 * their tag to 0 so a later run can claim them again. run calls sendStats once, or three times
 * when repeating.
 */
package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.quavalor.CommonUtils;
import app.reporting.CmsReporter;
import app.stat.AppDatabaseHelper;
import app.stat.LogWriter;
import app.stat.StatStatus;
import app.stat.StatTask;
import app.stat.LocationEntry;
import org.joda.time.format.DateTimeFormatter;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public final class StatsDispatcher implements Runnable {

    public final Context context;
    /**
     * Used both to parse the stored fromdt and todt text and to format the cutoff argument, so the
     * stored text must match this pattern or parsing throws.
     */
    public final DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    // Random marker used to claim stat rows for this run
    public final int processingTag = new Random().nextInt(600) + 20;
    /**
     * When true, run sends three batches instead of one, and larger batch limits apply in
     * individual and hourly modes.
     */
    public final boolean repeating;

    public StatsDispatcher(Context context) {
        this.context = context;
        this.repeating = false;
    }

    public StatsDispatcher(Context context, boolean repeating) {
        this.context = context;
        this.repeating = repeating;
    }

    /**
     * Claiming works in a single UPDATE: the subquery picks up to limit unclaimed ids, and the
     * update writes processingTag into them. Later steps select by that tag, so they see only this
     * batch.
     */
    public final void sendStats() {
        // When the player is unlicensed, nothing is claimed or sent, and the rows stay in the
        // table.
        boolean licensed = LicenceState.isLicensed(context);

        try {
            if (licensed) {
                ContentValues tag = new ContentValues();
                tag.put("processing", processingTag);

                String aggregationLevel = XmdsConfig.aggregationLevel;
                String limit = "50";
                String whereClause = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";

                ArrayList<String> whereClauses = new ArrayList<>();

                // Individual mode adds no time filter and claims up to 50 rows, or 300 when
                // repeating.
                if (aggregationLevel.equalsIgnoreCase("individual")) {
                    if (repeating) {
                        limit = "300";
                    }
                } else {
                    boolean isDaily = aggregationLevel.equalsIgnoreCase("daily");

                    // Only stats ending before the cutoff are claimed, so a bucket that is still
                    // filling is left for a later run.
                    whereClause += " AND todt < ? ";

                    if (isDaily) {
                        // The daily cutoff is today's midnight; at 14:35 only stats ending before
                        // 00:00:00 today qualify.
                        DateTime date = new DateTime().withTimeAtStartOfDay();
                        whereClauses.add(date.toString(dateFormat));
                        limit = "86400";
                    } else {
                        // The hourly cutoff is the top of the current hour: 14:35:12 becomes
                        // 14:00:00. Leftover milliseconds vanish when the date is formatted with
                        // the pattern.
                        limit = (repeating) ? "86400" : "3600";

                        DateTime date = new DateTime();
                        date = date.withMillis(date.getChronology().minuteOfHour().set(date.getMillis(), 0));
                        date = date.withMillis(date.getChronology().secondOfMinute().set(date.getMillis(), 0));
                        whereClauses.add(date.toString(dateFormat));
                    }
                }

                // The arguments must follow the placeholder order: the cutoff, when present,
                // first, then the limit, both bound as strings.
                whereClause += " ORDER BY _id LIMIT ?)";
                whereClauses.add(limit);

                AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context);
                SQLiteDatabase dbInstance = dbHelper.getDatabase();
                // The update returns the number of rows claimed; with zero, nothing is queried or
                // sent.
                int updatedCount = dbInstance.update("stat", tag, whereClause, whereClauses.toArray(new String[0]));

                if (updatedCount > 0) {
                    String whereProcessCheck = "processing = ?";
                    String[] whereProcessArgs = new String[]{processingTag + ""};

                    StringBuilder result = new StringBuilder();
                    result.append("<log>");

                    // Both append methods loop until isAfterLast, so they stop on their own at the
                    // end of the claimed rows.
                    try (Cursor cursor = dbInstance.rawQuery("SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag FROM stat WHERE " + whereProcessCheck + " ORDER BY fromdt ASC", whereProcessArgs)) {
                        cursor.moveToFirst();

                        if (aggregationLevel.equalsIgnoreCase("individual")) {
                            appendRawStats(result, cursor);
                        } else {
                            appendAggregatedStats(result, cursor, aggregationLevel.equalsIgnoreCase("daily"));
                        }
                    }

                    result.append("</log>");

                    // The rows are deleted only after send returns without throwing. If it throws,
                    // control jumps to the catch block, which releases the claim instead.
                    CmsReporter.getInstance(context).send(result.toString());
                    dbInstance.delete("stat", whereProcessCheck, whereProcessArgs);
                    // Records the time of this successful send.
                    StatStatus.cachedTime = new LocalDateTime();
                }
            }
        } catch (Exception e) {
            // Logs the failure, then clears processing back to 0 on this run's rows so that the
            // claim query can select them again.
            ErrorReporter2.dispatchLog(new LogWriter(context, 1, "XFA:StatsDispatch", CommonUtils.appendExceptionMessage(e, new StringBuilder("send: "))), true);
            try {
                ContentValues tag = new ContentValues();
                tag.put("processing", 0);

                String whereClause = "processing = ?";
                String[] whereArgs = new String[]{processingTag + ""};
                AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context);
                SQLiteDatabase dbInstance = dbHelper.getDatabase();
                // Any error while releasing the claim is ignored so that it cannot escape
                // sendStats.
                dbInstance.update("stat", tag, whereClause, whereArgs);
            } catch (Exception inner) {
                // nothing to do here
            }
        }
    }

    /**
     * Merges the claimed rows into one StatTask per key, built from type, schedule, tag, media and
     * bucket. For each key, attempts becomes the output count and failures the summed duration in
     * seconds: three 60-second plays in one bucket give count 3 and duration 180. Engagements are
     * merged by text.
     */
    public final void appendAggregatedStats(StringBuilder result, Cursor cursor, boolean isDaily) {
        // Transform the results into aggregate stats
        Map<String, StatTask> aggregateStats = new HashMap<>();

        // Aggregate the raw stats into the required from/to buckets
        while (!cursor.isAfterLast()) {
            String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDt = cursor.getString(cursor.getColumnIndex("todt"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleid"));
            int layoutId = cursor.getInt(cursor.getColumnIndex("layoutid"));
            String mediaId = cursor.getString(cursor.getColumnIndex("mediaid"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String engagementJson = cursor.getString(cursor.getColumnIndex("engagements"));

            LocalDateTime from = dateFormat.parseLocalDateTime(fromDt);
            LocalDateTime to = dateFormat.parseLocalDateTime(toDt);
            // The duration in whole seconds: a stat from 10:15:00 to 10:17:30 gives 150.
            int duration = Seconds.secondsBetween(from, to).getSeconds();

            // We need to adjust our from/to values depending on whether we
            // are building hourly or daily aggregation
            LocalDateTime aggregateFrom;
            LocalDateTime aggregateTo;

            if (isDaily) {
                // Get from date, stripped back to midnight (00:00)
                // and to date as the same but plus 1 day
                aggregateFrom = from.withTime(0, 0, 0, 0);
                aggregateTo = from.plusDays(1).withTime(0, 0, 0, 0);
            } else {
                // Aggregate hourly
                // Strip the from date back to the hour
                aggregateFrom = from.withMinuteOfHour(0).withSecondOfMinute(0);
                aggregateTo = from.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0);
            }

            // Depending on where the record ends, use the bucket boundaries instead of the raw from/to
            if (!to.isAfter(aggregateTo)) {
                from = aggregateFrom;
                to = aggregateTo;
            }

            // Get the key for the aggregation
            String key = type + scheduleId + tag + mediaId + this.dateFormat.print(from) + this.dateFormat.print(to);

            // Look up the aggregate in our hash table
            StatTask statLog = aggregateStats.containsKey(key) ? aggregateStats.get(key) : null;

            if (statLog == null) {
                // Layout and media rows use the StatTask constructors. Any other type is assembled
                // by hand as an event with its tag and an empty engagement list.
                if (type.equals("layout")) {
                    statLog = new StatTask(context, scheduleId, layoutId);
                } else if (type.equals("media")) {
                    statLog = new StatTask(context, scheduleId, layoutId, mediaId);
                } else {
                    statLog = new StatTask();
                    statLog.attempts = 0;
                    statLog.failures = 0;
                    statLog.context = context;
                    statLog.type = "event";
                    statLog.tag = tag;
                    statLog.engagements = new ArrayList<>();
                }

                statLog.fromTime = from;
                statLog.toTime = to;

                // Store in the aggregates Hash Table
                aggregateStats.put(key, statLog);
            }

            // attempts and failures are reused as counters: the output writes attempts as count
            // and failures as duration.
            statLog.attempts++;
            statLog.failures += duration;

            // Process the engagements
            if (!Strings.isNullOrEmpty(engagementJson)) {
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    ArrayList<LocationEntry> engagements = (ArrayList<LocationEntry>) gson.fromJson(engagementJson, new LogEntryListToken().getType());

                    // Look for them in our aggregates
                    for (LocationEntry engagement : engagements) {
                        boolean found = false;

                        // The inner loop does not break, so every existing entry with equal text
                        // gets the sums. Entries with new text are added as the parsed objects,
                        // and later rows then add into them.
                        for (LocationEntry newEngagement : statLog.engagements) {
                            if (newEngagement.text.equals(engagement.text)) {
                                newEngagement.kind += engagement.kind;
                                newEngagement.order += engagement.order;
                                found = true;
                            }
                        }

                        if (!found) {
                            statLog.engagements.add(engagement);
                        }
                    }
                } catch (Exception exception) {
                    ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StatsDispatch", CommonUtils.appendExceptionMessage(exception, new StringBuilder("Error processing engagements: "))), true);
                }
            }

            // Next record
            cursor.moveToNext();
        }

        // Now aggregate the stat records into a single
        // string so they can be added to the result
        for (Map.Entry<String, StatTask> stringStatTaskEntry : aggregateStats.entrySet()) {
            StatTask stat = stringStatTaskEntry.getValue();

            DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            // Form an XML from the task
            StringBuilder engagementsBuilder = new StringBuilder();

            engagementsBuilder.append("<engagements>");

            for (LocationEntry engagement2 : stat.engagements) {
                // Generate the engagement nodes
                engagementsBuilder.append("<engagement tag=\"" + engagement2.text
                        + "\" count=\"" + engagement2.order
                        + "\" duration=\"" + engagement2.kind
                        + "\"></engagement>"
                );
            }

            engagementsBuilder.append("</engagements>");

            StringBuilder fromDt = new StringBuilder();
            fromDt.append("<stat type=\"").append(stat.type)
            .append("\" fromdt=\"");

            fromDt.append(formatter.print(stat.fromTime))
            .append("\" todt=\"");

            fromDt.append(formatter.print(stat.toTime))
            .append("\" layoutid=\"").append(stat.layoutId)
            .append("\" scheduleid=\"").append(stat.scheduleId)
            .append("\" mediaid=\"").append(stat.mediaId)
            .append("\" tag=\"").append(stat.tag)
            .append("\" duration=\"").append(stat.failures)
            .append("\" count=\"").append(stat.attempts).append("\" >");

            // The engagements block is written only when the merged list is non-empty.
            appendStats(result, fromDt.toString(), engagementsBuilder.toString(), stat.engagements.size());
        }

        aggregateStats.clear();
    }

    /**
     * Writes one stat element per row, with count fixed at 1. The duration is computed from fromdt
     * and todt, while the stored date text is copied unchanged.
     */
    public final void appendRawStats(StringBuilder result, Cursor cursor) {
        while (!cursor.isAfterLast()) {
            StringBuilder engagementResult = new StringBuilder();
            boolean hasEngagement = false;

            // Get the Engagements (where present)
            try {
                String mediaEngagements = cursor.getString(cursor.getColumnIndex("engagements"));

                if (!Strings.isNullOrEmpty(mediaEngagements)) {

                    engagementResult.append("<engagements>");

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    ArrayList<LocationEntry> engagements = (ArrayList<LocationEntry>) gson.fromJson(mediaEngagements, new CacheEntryListToken().getType());

                    for (LocationEntry engagement : engagements) {
                        // Generate the engagement nodes
                        engagementResult.append("<engagement tag=\"" + engagement.text
                                + "\" count=\"" + engagement.order
                                + "\" duration=\"" + engagement.kind
                                + "\"></engagement>"
                        );
                    }

                    engagementResult.append("</engagements>");

                    // The flag is set only after the whole block is built. If parsing throws
                    // partway through, the partial text is built but then dropped by appendStats.
                    hasEngagement = true;
                }
            } catch (Exception e) {
                ErrorReporter2.dispatchLog(new LogWriter(context, 1, "XFA:StatsDispatch", CommonUtils.appendExceptionMessage(e, new StringBuilder("Error processing engagements: "))), true);
            }

            String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDt = cursor.getString(cursor.getColumnIndex("todt"));

            // Get an accurate from/to date
            LocalDateTime from = this.dateFormat.parseLocalDateTime(fromDt);
            LocalDateTime to = this.dateFormat.parseLocalDateTime(toDt);
            int duration = Seconds.secondsBetween(from, to).getSeconds();

            StringBuilder fromDt2 = new StringBuilder();

            fromDt2.append("<stat type=\"").append(cursor.getString(cursor.getColumnIndex("type")))
                    .append("\" fromdt=\"").append(fromDt)
                    .append("\" todt=\"").append(toDt)
                    .append("\" layoutid=\"").append(cursor.getInt(cursor.getColumnIndex("layoutid")))
                    .append("\" scheduleid=\"").append(cursor.getInt(cursor.getColumnIndex("scheduleid")))
                    .append("\" mediaid=\"").append(cursor.getString(cursor.getColumnIndex("mediaid")))
                    .append("\" tag=\"").append(cursor.getString(cursor.getColumnIndex("tag")))

                    // Duration of the stat in seconds between from and to
                    .append("\" duration=\"").append(duration)
                    .append("\" count=\"1\">");

            appendStats(result, fromDt2.toString(), engagementResult.toString(), (hasEngagement) ? 1 : 0);

            cursor.moveToNext();
        }
    }

    /**
     * Wraps one stat opening tag with the optional engagements block and the closing tag,
     * appending the result to the shared output.
     */
    private void appendStats(StringBuilder result, String stat, String engagementsResult, int numEngagements) {
        StringBuilder log = new StringBuilder();

        log.append(stat);

        if (numEngagements > 0) {
            log.append(engagementsResult);
        }

        log
            .append("</stat>")
        ;

        result.append(log.toString());
    }

    /**
     * Any Throwable is caught and logged, so a failure never propagates to the thread running this
     * task.
     */
    @Override
    public final void run() {
        try {
            if (new LocalDateTime().minusYears(1).isAfter(new LocalDateTime())) {
                // We have been told to back-off until some point in the future
                // Don't schedule the task again
                ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StatsDispatch", "run: XMDS has told us to back-off until " + new LocalDateTime().minusYears(1).toString(dateFormat)), true);

                return;
            }

            // Three attempts, each followed by a 10-second sleep, take about 30 seconds plus send
            // time. sendStats catches its own exceptions, so a failed attempt does not end the
            // loop.
            if (repeating) {
                // How many times should we do this?
                int counter = 3;

                // Continue to reprocess records that haven't yet been processed yet
                while (counter > 0) {
                    try {
                        sendStats();

                        // Sleep between attempts
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // An interrupt stops the remaining attempts at once.
                        return;
                    }

                    // Decrement counter
                    counter--;
                }
            } else {
                sendStats();
            }
        } catch (Throwable t) {
            Log.e("XFA:StatsDispatch", "run: unhandled error, worker preserved: " + t.getMessage());
        }
    }
}
