package app.format;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date formats shared by the logs and the device clock.
 */
public final class DateTimeFormats {
	public static final DateTimeFormatter DEFAULT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DEFAULT;
	public static final DateTimeFormatter logFormatter = DEFAULT;
}
