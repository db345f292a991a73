/*
 * Stores one log message as a row in the log table when run, then decides, under a lock shared by
 * all writers, whether to hand a batch to LogDispatcher for upload. The constructor chosen sets
 * the category: audit or error by level, plain error, or an alert event carrying event type, alert
 * type and reference. Audit entries are kept only in verbose mode. The lock field must be set
 * before run.
 */
package app.stat;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import app.device.DeviceUtils;

import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LogDispatcher;
import uk.org.galrivio.xmds.XmdsConfig;

public final class LogWriter implements Runnable {
	/**
	 * Static and shared by every LogWriter, so only one thread at a time makes the send decision
	 * and updates the last-send time.
	 */
	public static final Object sendLock = new Object();
	public final Date created;
	public final String category;
	public final Context context;
	public final String method;
	public String message;
	public String eventType;
	public String alertType;
	public String ref;
	public ErrorReporter2 lock;

	public LogWriter(Context context, int level, String method, String message) {
		this.context = context;
		this.created = new Date();
		// Level 1 means error; every other level means audit.
		this.category = level == 1 ? "error" : "audit";
		this.method = method;
		this.message = message;
	}

	public LogWriter(Context context, String method, String message) {
		this.context = context;
		this.created = new Date();
		this.category = "error";
		this.method = method;
		this.message = message;
	}

	public LogWriter(Context context, String eventType, String alertType, String ref, String message) {
		this.context = context;
		this.created = new Date();
		this.category = "event";
		this.method = "alert";
		this.eventType = eventType;
		this.alertType = alertType;
		this.ref = ref;
		this.message = message;
	}

	public final void run() {
		Thread.currentThread();
		// only waits until the lock is free
		synchronized (this.lock) {}
		if (XmdsConfig.isLogVerbose() || !this.category.equals("audit")) {
			if (!Strings.isNullOrEmpty(this.message) && !Strings.isNullOrEmpty(this.category)) {
				// Escaping happens before storage, so the column holds escaped text; for example,
				// "a<b" is stored as "a&lt;b".
				this.message = XmlEscapers.xmlContentEscaper().escape(this.message);

				try {
					Locale locale = Locale.getDefault();
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
					ContentValues values = new ContentValues();
					values.put("dt", format.format(this.created));
					values.put("cat", this.category);
					values.put("method", this.method);
					values.put("message", this.message);
					values.put("event_type", this.eventType);
					values.put("alert_type", this.alertType);
					values.put("ref", this.ref);
					AppDatabaseHelper helper = AppDatabaseHelper.getInstance(this.context);
					helper.getWritableDatabase().insert("log", null, values);
				} catch (Exception e) {
					// A failed insert is only logged; the send check below still runs.
					Log.e("LogMessage", "Unable to write to log database", e);
				}

				try {
					synchronized (LogWriter.sendLock) {
						LocalDateTime lastSend = DeviceUtils.getStartTime();
						// Throttle: the row count is only checked if the last send time from
						// DeviceUtils is more than 60 seconds old.
						if (lastSend.isBefore(new LocalDateTime().minusSeconds(60))) {
							long count = DeviceUtils.getTotalRecorded(this.context);
							// Sends when at least 500 rows exist, or when any rows exist and the
							// last send is over five minutes old. For example, 120 rows with a
							// send 3 minutes ago does nothing, but 7 minutes ago triggers a send.
							if (count >= 500L || count > 0L && DeviceUtils.getStartTime().isBefore(new LocalDateTime().minusMinutes(5))) {
								LogDispatcher dispatcher = new LogDispatcher();
								dispatcher.context = this.context;
								dispatcher.repeatSend = count >= 500L;
								ErrorReporter2 reporter = ErrorReporter2.instance;
								if (Xibo.isEnabled()) {
									reporter = ErrorReporter2.instance;
									reporter.executor.execute(dispatcher);
								}

								// The send time is reset even when dispatch was skipped because
								// Xibo is disabled, so the next check waits out the window again.
								DeviceUtils.startTime = new LocalDateTime();
							}
						}
					}
				} catch (Exception e) {
					Log.e("LogMessage", "Unable to send batch of logs", e);
				}
			}
		}
	}
}
