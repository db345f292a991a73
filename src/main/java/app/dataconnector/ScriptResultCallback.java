/*
 * Receives the value returned by a script that PageClient runs for a data connector and logs it
 * with the connector's description. Kind 0 labels the value as the initialise result, and any
 * other kind labels it as the setDisplayTags result. The page client's owner must be a
 * DataConnector.
 */
package app.dataconnector;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.Log2;

/**
 * Logs the values returned by the data connector scripts.
 */
public final class ScriptResultCallback implements ValueCallback {

    public final PageClient owner;
    public final int   kind;
    public  ScriptResultCallback(final PageClient  pw, final int  outer)
    {
        kind  =  outer;
        owner =    pw;
    }

    @Override
    public void onReceiveValue(final java.lang.Object value)
    {
        // evaluateJavascript hands back the script's result as a JSON-encoded string, such as
        // "null" when the script returns nothing.
        final String data = (String) value;
        switch (kind)
        {
            default:
                Log2.tag("DataConnector").debug("xiboDC.setDisplayTags: %s, callback: %s",
                        ((DataConnector) owner.owner).describe(), data);
                break;

            case 0:
                Log2.tag("DataConnector").debug("xiboDC.initialise: %s, callback: %s",
                        ((DataConnector) owner.owner).describe(), data);
        }
    }
}
