/*
 * Records one layout or media play as a row in the stat table, then, under a shared lock, decides
 * whether to queue StatsDispatcher to upload a batch. Callers set fromTime, toTime, tag and lock
 * before running. If either time is null, nothing is written or sent. Engagements such as location
 * entries are stored as JSON.
 */
package app.stat;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import org.joda.time.format.DateTimeFormatter;

import com.google.gson.Gson;

import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.StatsDispatcher;

public final class StatTask implements Runnable {
	/**
	 * A lock separate from LogWriter's, shared by every StatTask, so that stat and log batching do
	 * not block each other.
	 */
	public static final Object sendLock = new Object();
	public ArrayList<LocationEntry> engagements;
	public String mediaId;
	public String tag;
	public ErrorReporter2 lock;
	public Context context;
	public String type;
	public int scheduleId;
	public int layoutId;
	public int attempts = 0;
	public int failures = 0;
	public LocalDateTime fromTime;
	public LocalDateTime toTime;

	/**
	 * The copy shares the same engagements list, so appendLocation on one task changes both. lock
	 * is not copied, and attempts and failures start at zero.
	 */
	public StatTask(StatTask other) {
		this.context = other.context;
		this.type = other.type;
		this.scheduleId = other.scheduleId;
		this.layoutId = other.layoutId;
		this.mediaId = other.mediaId;
		this.tag = other.tag;
		this.fromTime = other.fromTime;
		this.toTime = other.toTime;
		this.engagements = other.engagements;
	}

	public StatTask(Context context, int scheduleId, int layoutId) {
		this.context = context;
		this.type = "layout";
		this.scheduleId = scheduleId;
		this.layoutId = layoutId;
		this.engagements = new ArrayList();
	}

	public StatTask(Context context, int scheduleId, int layoutId, String mediaId) {
		this.context = context;
		this.type = "media";
		this.scheduleId = scheduleId;
		this.layoutId = layoutId;
		this.mediaId = mediaId;
		this.engagements = new ArrayList();
	}

	public final void appendLocation(String location) {
		// Each entry whose text starts with LOCATION gets "|" plus the new point;
		// "LOCATION:1.0,2.0" with "3,4" becomes "LOCATION:1.0,2.0|3,4". With no such entry,
		// nothing changes.
		for (LocationEntry entry : (ArrayList<LocationEntry>) this.engagements) {
			if (entry.text.startsWith("LOCATION")) {
				entry.text = entry.text + "|" + location;
			}
		}
	}

	public final int getDurationSeconds() {
		LocalDateTime from = this.fromTime;
		if (from != null) {
			LocalDateTime to = this.toTime;
			if (to != null) {
				int seconds = Seconds.secondsBetween(from, to).getSeconds();
				// A toTime earlier than fromTime gives a negative span, which is clamped to 0.
				return Math.max(0, seconds);
			}
		}

		return 0;
	}

	public final void run() {
		DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		Thread.currentThread();
		// only waits until the lock is free
		synchronized (this.lock) {}
		if (this.fromTime != null) {
			if (this.toTime != null) {

				try {
					ContentValues values = new ContentValues();
					values.put("type", this.type);
					values.put("fromdt", formatter.print(this.fromTime));
					values.put("todt", formatter.print(this.toTime));
					values.put("scheduleid", this.scheduleId);
					values.put("layoutid", this.layoutId);
					values.put("mediaid", this.mediaId);
					ArrayList list = this.engagements;
					String json;
					// An empty list is stored as "" rather than "[]".
					if (list.size() > 0) {
						json = new Gson().toJson(list);
					} else {
						json = "";
					}

					values.put("engagements", json);
					values.put("tag", this.tag);
					AppDatabaseHelper helper = AppDatabaseHelper.getInstance(this.context);
					helper.getWritableDatabase().insert("stat", null, values);
				} catch (Exception e) {
					Log.e("Stat", "Unable to write to stat database", e);
				}

				try {
					synchronized (StatTask.sendLock) {
						LocalDateTime lastSend = StatStatus.getLastSendTime();
						// Same throttle as the log path: check only if the last send was more than
						// 60 seconds ago.
						if (lastSend.isBefore(new LocalDateTime().minusSeconds(60))) {
							long total = StatStatus.getTotalReady(this.context);
							if (total >= 500L || total > 0L && StatStatus.getLastSendTime().isBefore(new LocalDateTime().minusMinutes(5))) {
								// The second argument is true when 500 or more rows are ready,
								// matching the threshold above.
								StatsDispatcher sender = new StatsDispatcher(this.context, total >= 500L);
								ErrorReporter2 reporter = ErrorReporter2.instance;
								if (Xibo.isEnabled()) {
									reporter = ErrorReporter2.instance;
									reporter.executor.execute(sender);
								}

								// Setting cachedTime makes getLastSendTime return now, which
								// blocks another check for 60 seconds even if dispatch was
								// skipped.
								StatStatus.cachedTime = new LocalDateTime();
							}
						}
					}
				} catch (Exception e) {
					Log.e("Stat", "Unable to send batch of stats", e);
				}
			}
		}
	}

	public StatTask() {
	}
}
