/*
 * Routes a WebView's JavaScript alerts and console output into the app log. The log tag and the
 * owner description are chosen by an integer kind fixed at construction. Kind 0 treats the owner
 * as a DataConnector, and every other kind casts it to TimedPlayer, so the owner must match the
 * kind or the cast fails with ClassCastException when a message arrives. Alerts are always
 * cancelled and reported as handled, so no dialog is shown.
 */
package app.dataconnector;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import player.video.TimedPlayer;

import uk.org.galrivio.log.Log2;

/**
 * Chrome client so that we can handle console messages and alerts.
 */
public final class ConsoleChromeClient extends WebChromeClient {

    public ConsoleChromeClient(
            final Object  immediateOwner,
            final int         kindOfOwner
    ) {
        owner = immediateOwner;
        kind  = kindOfOwner;
    }

    public final Object owner;
    public final int kind;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        switch(kind)
        {
            default:
                Log2.tag("XFA:WebView").debug("jsAlert: %s. %s from %s", ((TimedPlayer) owner).describe(), message, url);
                result.cancel();
                return true;

            case 0:
                Log2.tag("DataConnector").debug("jsAlert: %s. %s from %s", ((DataConnector) owner).describe(), message, url);
                // Cancelling the result dismisses the dialog.
                result.cancel();
                return true;
        }
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage message)
    {
        switch (kind)
        {
            default:
                // Player pages are logged at verbose level here, while data connector pages below
                // are logged at debug level.
                Log2.tag("XFA:WebView").verbose("console: %s. %s @ %s: %s",
                        ((TimedPlayer) this.owner).describe(),
                        message.message()            ,
                        message.lineNumber()         ,
                        message.sourceId());
                break;

            case 0:
                Log2.tag("DataConnector").debug("console: %s. %s @ %s: %s",
                        ((DataConnector) this.owner).describe(),
                        message.message()                      ,
                        message.lineNumber()                   ,
                        message.sourceId());
        }
        // Returning true marks each console message as handled by this client.
        return true;
    }
}
