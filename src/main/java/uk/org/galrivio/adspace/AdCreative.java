/*
 * Holds one ad creative's metadata in public mutable fields, converts H:m:s duration strings to
 * seconds, and queues the creative's file for download. getFileName supplies one name that
 * download uses both for the stored-copy validity check and as the key handed to
 * CreativeDownloader, so the check and the download refer to the same file.
 */
package uk.org.galrivio.adspace;

import android.content.Context;
import android.net.Uri;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import app.scheduling.FileManager;
import uk.org.galrivio.xmds.ErrorReporter2;

public final class AdCreative
{
    public String mimeType;
    public String mediaType;
    public String detail;
    public String source;
    public String name;
    public String tag;
    public String fileNameBase;
    public int priority = 0;
    public boolean enabled = true;
    public String url;
    public String payload;
    public String httpMethod = "GET";
    public int timeout = 300;
    public String adType = "";
    public int width;
    public int height;
    public LocalDateTime expiryTime;
    /**
     * Incremented each time download queues a fetch; nothing here resets it.
     */
    public int attemptCount = 0;
    /**
     * Only the value fileName, in any case, switches getFileName to the URL's last path segment;
     * anything else uses fileNameBase.
     */
    public String idSource = "creativeId";
    public boolean reported = false;
    public int impressionCount = 0;
    public Point geoPoint;
    public boolean disabled = false;
    public String endpoint = "";
    public List wrappedAds;

    // Parses an H:m:s or H:m:s.S string into whole seconds.
    public static int parseDurationSeconds(String val)
    {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.appendHourOfDay(1);
        builder.appendLiteral(":");
        builder.appendMinuteOfHour(1);
        builder.appendLiteral(":");
        builder.appendSecondOfMinute(1);
        // The fractional part is chosen by length alone: 01:02:03 has 8 characters and gets no
        // millis field, while 01:02:03.5 has 10 and does.
        if (val.length() > 8)
        {
            builder.appendLiteral(".");
            builder.appendMillisOfSecond(1);
        }
        DateTimeFormatter formatter = builder.toFormatter();
        LocalTime time = formatter.parseLocalTime(val);
        // Measures from today's midnight to the parsed time, and toStandardSeconds truncates, so
        // 01:02:03 gives 3723 and 00:00:05.900 gives 5.
        Seconds seconds = new Duration(LocalTime.MIDNIGHT.toDateTimeToday(), time.toDateTimeToday()).toStandardSeconds();
        return seconds.getSeconds();
    }

    public final ArrayList childAds = new ArrayList();

    public final ArrayList callbackUrls = new ArrayList();

    // Queues a download of the creative unless forced or a valid copy is already stored.
    public final void download(Context context, boolean force)
    {
        if (force || !FileManager.getInstance(context).isFileValid(context, getFileName()))
        {
            ++attemptCount;
            // The lock must be set before execution because the downloader's run synchronizes on
            // it.
            final CreativeDownloader downloader = new CreativeDownloader(context, url, getFileName());
            (downloader.lock = ErrorReporter2.instance).executor.execute(downloader);
        }
    }

    public final String getFileName()
    {
        if (idSource.equalsIgnoreCase("fileName"))
        {
            // A url ending in /img/banner.png yields axe_banner.png.
            return "axe_" + Uri.parse(url).getLastPathSegment();
        }
        else
        {
            // A null fileNameBase yields the literal axe_null through string concatenation.
            return "axe_" + fileNameBase;
        }
    }

    @Override
    public final String toString()
    {
        return name;
    }
}
