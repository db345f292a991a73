// Stand-in for a data connector's outside source (HOSTS §8): the HTTP JSON endpoint a connector's
// script asks through the player's bridge (Android.makeRequest). Binds 127.0.0.1. The answer is
// built from the request: GET /data?name=X&count=N gives {"name":X,"items":[1..N]}; /empty gives
// 204; any other path 404. Every request path+query is recorded.
package dcstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataEndpoint {
    private final HttpServer http;
    /** Path and query of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        DataEndpoint e = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("data connector endpoint: " + e.url() + "/data?name=demo&count=3");
        Thread.currentThread().join();
    }

    /** Port 0 picks a free port. */
    public static DataEndpoint start(int port) throws IOException {
        return new DataEndpoint(port);
    }

    private DataEndpoint(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> q = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        if (path.equals("/data")) {
            StringBuilder items = new StringBuilder();
            int count = Integer.parseInt(q.getOrDefault("count", "0"));
            for (int i = 1; i <= count; i++) items.append(i > 1 ? "," : "").append(i);
            String name = q.getOrDefault("name", "").replace("\\", "\\\\").replace("\"", "\\\"");
            reply(ex, 200, "{\"name\":\"" + name + "\",\"items\":[" + items + "]}");
        } else if (path.equals("/empty")) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            reply(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
