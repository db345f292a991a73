/*
 * Converts an instant to epoch milliseconds, treating null as now.
 */
package app.time;

import org.joda.time.ReadableInstant;

/**
 * Time helpers.
 */
public final class TimeUtils {
	public static long getMillis(ReadableInstant instant) {
		return instant == null ? System.currentTimeMillis() : instant.getMillis();
	}
}
