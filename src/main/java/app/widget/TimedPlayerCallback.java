package app.widget;

import android.webkit.ValueCallback;

import player.video.TimedPlayer;
import uk.org.galrivio.log.Log2;

/**
 * Logs the value returned by a script run in a web page widget.
 */
public final class TimedPlayerCallback implements ValueCallback<String> {
    public final TimedPlayer owner;
    public final int kind;

    public TimedPlayerCallback(TimedPlayer owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(String value) {
        // Only logs. owner.describe() is called on every result, and kind is logged alongside it.
        Log2.tag("XFA:WebView").debug("set displayTags: %s, kind: %s, callback: %s", this.owner.describe(), this.kind, value);
    }
}
