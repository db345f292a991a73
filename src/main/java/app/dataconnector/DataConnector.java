/*
 * Holds one data connector's settings, read from a schedule element, plus the WebView that
 * PageClient uses to run its script. fromScheduleElement parses the two ids and URL-decodes the
 * parameters. describe builds the text used in every log line and also decides equality.
 */
package app.dataconnector;

import android.webkit.WebView;

import com.google.common.base.Strings;

import java.net.URLDecoder;
import java.util.Random;

import org.w3c.dom.Element;

import uk.org.galrivio.log.Log2;

/**
 * Container for a single data connector created from a schedule element.
 */
public final class DataConnector {

    /**
     * Drawn once per instance from 20 to 10019 inclusive (20 + 0..9999), and it plays no part in
     * equality.
     */
    public final int   randomID = 20 + (new Random()).nextInt(10000);

    public int    scheduleId;
    public int    dataSetId ;
    public WebView webView  ;

    public String dataParams;
    public String js;

    public static DataConnector fromScheduleElement(Element scheduleElement)
    {
        Log2.tag("DataConnector").verbose("createFromScheduleElement");
        final DataConnector out = new DataConnector();
        // Integer.parseInt throws NumberFormatException when the attribute is absent (empty) or
        // not numeric, and nothing here catches it.
        out.scheduleId = Integer.parseInt(scheduleElement.getAttribute("scheduleid"));
        out.dataSetId  = Integer.parseInt(scheduleElement.getAttribute("dataSetId") );
        final String js = scheduleElement.getAttribute("js");
        out.js = js;

        String params = scheduleElement.getAttribute("dataParams");

        if (!Strings.isNullOrEmpty(params)) {
            try {
                // When params are empty or decoding fails, dataParams stays null, and PageClient
                // then passes the quoted text "null" to initialise.
                out.dataParams = URLDecoder.decode(params, "UTF-8");
            } catch(Exception excpt) {
                Log2.tag("DataConnector").error("createFromScheduleElement: %s, unable to decode params", out.describe());
            }
        }
        return out;
    }

    public String describe() {
        return "dataConnector: " + dataSetId + "(" + scheduleId + ")";
    }
    public String describeShort() { return  dataSetId + "(" + scheduleId + ")"; }

    /**
     * Equality follows describe, so two connectors are equal exactly when both dataSetId and
     * scheduleId match.
     */
    @Override public boolean equals(final Object object){
        if (this == object) return true;
        if (!( object instanceof DataConnector)) return false;
        return (describe().equals((( DataConnector ) object).describe()));
    }
}
