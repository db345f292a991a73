/*
 * Drives the box through its REST service on the loopback address. setMute hands a DeviceRunnable
 * of kind 2 to a single-thread executor. post sends a JSON body as an HTTP POST to BASE_URL plus a
 * path. setMute is the only DeviceBase method overridden here, so every other control keeps
 * DeviceBase's plain Android behaviour.
 */
package amino;

import android.content.Context;

import app.device.DeviceBase;
import app.tasks.DeviceRunnable;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Device control over the box's local REST service.
 */
public final class AminoDevice extends DeviceBase {
    public static final String BASE_URL = "http://127.0.0.1";

    public final OkHttpClient client = new OkHttpClient();
    /**
     * With one worker thread, queued mute requests run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AminoDevice(Context context) {
        super(context);
    }

    // The request goes out on the executor, never on the caller's (main) thread
    @Override
    public void setMute(boolean mute) {
        this.executor.execute(new DeviceRunnable(2, this, mute));
    }

    public void post(String path, JSONObject body) throws IOException {
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        // try-with-resources closes the response on both paths, so its connection is released even
        // when the status check throws.
        try (Response response = this.client.newCall(request).execute()) {
            // isSuccessful is true only for 2xx codes; a redirect or error status ends up as an
            // IOException carrying the code.
            if (!response.isSuccessful()) {
                throw new IOException("Amino API returned error code: " + response.code());
            }
        }
    }
}
