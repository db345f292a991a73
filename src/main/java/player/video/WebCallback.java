/*
 * Logs the string result returned by a WebView script evaluation for a TimedPlayer. The log
 * message is chosen by ordinal: 0 for the set-visible call, 1 for notify, and any other value for
 * set-display-tags.
 */
package player.video;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.Log2;

public final class WebCallback implements ValueCallback {
    public final TimedPlayer target;
    public final int ordinal;

    public WebCallback(TimedPlayer target, int ordinal) {
        this.ordinal = ordinal;
        this.target = target;
    }

    @Override
    @SuppressWarnings({"RedundantCast", "unchecked"})
    public final void onReceiveValue(Object result) {
        // A null result is logged as null, while a non-null result that is not a String throws
        // ClassCastException.
        String returnValue = (result == null) ? null : (String) result;

        switch (ordinal) {
            case 0:
                Log2.tag("XFA:WebView").verbose("xiboIcSetVisible: %s, callback: %s", target.describe(), returnValue);
                break;

            case 1:
                Log2.tag("XFA:WebView").verbose("xiboIcNotify: %s, callback: %s", target.describe(), returnValue);
                break;

            default:
                Log2.tag("XFA:WebView").verbose("xiboIcSetDisplayTags: %s, callback: %s", target.describe(), returnValue);
                break;
        }
    }
}
