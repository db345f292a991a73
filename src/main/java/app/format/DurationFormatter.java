package app.format;

import org.joda.time.ReadablePeriod;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Writes a period in words for the logs, e.g. "2 hours, 5 minutes and 3 seconds".
 */
public final class DurationFormatter {
	private static final DurationFormatter instance = new DurationFormatter();

	/**
	 * Joda formatters are immutable, so one shared instance serves every thread.
	 */
	private final PeriodFormatter formatter = PeriodFormat.getDefault();

	public static DurationFormatter getInstance() {
		return instance;
	}

	public String format(final ReadablePeriod period) {
		// Prints in English words with Joda's default period format.
		return formatter.print(period);
	}
}
