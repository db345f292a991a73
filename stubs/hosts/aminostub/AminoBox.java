// Stand-in for the set-top box's local REST service that AminoDevice calls (HOSTS §11): JSON over
// HTTP on 127.0.0.1, the port AminoDevice.BASE_URL names (80; binding it needs root). It keeps
// the box's audio state: POST /system/audio/mute {"mute":true|false} sets it and answers
// {"mute":...}; GET /system/audio/mute reads it; a body without a boolean "mute" gives 400, any
// other path 404. Every request "METHOD path body" is recorded.
package aminostub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AminoBox {
    private final HttpServer http;
    public volatile boolean muted;
    /** "METHOD path body" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        AminoBox box = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("box service: http://127.0.0.1:" + box.port() + "/system/audio/mute");
        Thread.currentThread().join();
    }

    /** Throws (BindException) when the port is taken or may not be bound. */
    public static AminoBox start(int port) throws IOException {
        return new AminoBox(port);
    }

    private AminoBox(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        requests.add(method + " " + path + " " + body);
        if (!path.equals("/system/audio/mute")) {
            reply(ex, 404, "{\"error\":\"unknown path\"}");
            return;
        }
        if (method.equals("POST")) {
            JsonElement mute;
            try {
                JsonElement json = JsonParser.parseString(body);
                mute = json.isJsonObject() ? json.getAsJsonObject().get("mute") : null;
            } catch (RuntimeException e) {
                mute = null;
            }
            if (mute == null || !mute.isJsonPrimitive() || !mute.getAsJsonPrimitive().isBoolean()) {
                reply(ex, 400, "{\"error\":\"mute must be a boolean\"}");
                return;
            }
            muted = mute.getAsBoolean();
        } else if (!method.equals("GET")) {
            reply(ex, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        JsonObject state = new JsonObject();
        state.addProperty("mute", muted);
        reply(ex, 200, state.toString());
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
