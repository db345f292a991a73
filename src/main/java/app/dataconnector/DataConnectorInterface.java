/*
 * Exposes methods that JavaScript in a data connector page calls through the WebView bridge, which
 * runs them on a background thread rather than the UI thread. setCriteria and setData store values
 * in the shared CriteriaManager and LocalDataManager singletons, and setCriteria and notifyHost
 * post events on the default EventBus. makeRequest fetches a URL synchronously with OkHttp and
 * reports the outcome to the page as a JSON string.
 */
package app.dataconnector;

import de.greenrobot.event.EventBus;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import events.HostNotifyEvent;
import events.MemoryCriticalEvent;

import uk.org.galrivio.log.Log2;

import uk.org.galrivio.xmds.LicenceState;

import app.scheduling.CriteriaManager;
import app.scheduling.DataValue;
import app.scheduling.LocalDataManager;

/**
 * The interface supplied to the data connector web page for performing callbacks.
 */
public final class DataConnectorInterface {

    //region callback
    @JavascriptInterface
    public void setCriteria(String name, String value, int throttle)
    {
        Log2.tag("DataConnectorInterface").verbose("setCriteria: %s", name);
        // The arguments go in a different order from this method's signature: name, then throttle,
        // then value.
        CriteriaManager.getInstance().putValue(name, throttle, value);
        EventBus.getDefault().post(new MemoryCriticalEvent());
    }

    @JavascriptInterface
    public void setData(String dataState, String generation)
    {
        Log2.tag("DataConnectorInterface").verbose("setData: %s", dataState);
        LocalDataManager manager = LocalDataManager.getInstance();
        Log2.tag("LocalDataManager").verbose("addOrReplace: setting %s with value %s", dataState, generation);
        DataValue dataValue = new DataValue();
        // The generation argument becomes the stored value under the key dataState, replacing any
        // earlier entry with the same key.
        dataValue.value = generation;
        ((HashMap) manager.data).put(dataState, dataValue);
    }

    @JavascriptInterface
    public void notifyHost(String alert)
    {
        Log2.tag("DataConnectorInterface").verbose("notifyHost: %s", alert);
        EventBus.getDefault().post(new HostNotifyEvent(alert));
    }
    //endregion

    @JavascriptInterface
    public String makeRequest(String element, String kotlin_class)
    {
        Log2.tag("DataConnectorInterface").verbose("makeRequest: %s", element);

        // Result shapes: success gives {"data": body, "status": code}; a failing code or missing
        // body gives {"status": code, "message": "Empty Response"}; any exception gives {"status":
        // 404}.
        JSONObject json = new JSONObject();

        Response okHttpResponse;

        try {
            // Derives a client from the shared LicenceState client that keeps its other settings
            // but has a 10 second connect timeout.
            OkHttpClient okHttpClient = LicenceState.httpClient.newBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();

            Request okHttpRequest = new Request.Builder().url(element).build();

            // execute blocks this thread until the response arrives. A malformed URL or a network
            // failure throws into the catch below.
            okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();

            try {
                if (okHttpResponse.isSuccessful() && okHttpResponse.body() != null) {
                    json.put("data", okHttpResponse.body().string());
                }
                else {
                    json.put("status" , okHttpResponse.code());
                    json.put("message", "Empty Response");
                }
            } finally {
                // The body is closed on both branches, even when reading it throws, so the
                // connection is released.
                if (okHttpResponse.body() != null) okHttpResponse.body().close();
            }
            json.put("status", okHttpResponse.code());
        }
        catch (Exception ex) {
            Log2.tag("DataConnectorInterface").error("makeRequest: e = %s", ex.getMessage());
            try {
                // If even this put fails, a fixed single-quoted string is returned instead of the
                // JSON object.
                json.put("status", 404);
            } catch (JSONException jse) { return "{'status':500}"; }
        }

        return json.toString();
    }

}
