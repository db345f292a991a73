/*
 * Turns an SDP range value in normal play time into start and end milliseconds; DEFAULT stands for
 * a range that starts at zero and has no known end.
 */
package rtsp;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The playback range of an RTSP session, from an SDP "range" attribute such as "npt=0-12.5".
 */
public final class TimingRange {
    public static final TimingRange DEFAULT = new TimingRange(0, C.TIME_UNSET);
    private static final Pattern NPT = Pattern.compile("npt[:=]([.\\d]+|now)\\s?-\\s?([.\\d]+)?");

    public final long startMs;
    public final long endMs;

    public TimingRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public static TimingRange parse(String range) throws ParserException {
        Matcher matcher = NPT.matcher(range);
        // The whole string must match, so extra text fails; "npt=0-12.5" gives start 0 and end
        // 12.5 * 1000 = 12500 ms, while "npt=now-" gives start 0 and an end of C.TIME_UNSET.
        if (!matcher.matches()) {
            throw ParserException.createForMalformedManifest(range, null);
        }
        String start = matcher.group(1);
        long startMs = start.equals("now") ? 0 : (long) (Float.parseFloat(start) * 1000);
        String end = matcher.group(2);
        return new TimingRange(startMs, end == null ? C.TIME_UNSET : (long) (Float.parseFloat(end) * 1000));
    }
}
