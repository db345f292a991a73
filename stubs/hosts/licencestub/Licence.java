// Stand-in for the local licence service (HOSTS.md §4): POST {serverAddress}/android_licence.php with
// the form fields id, email, displayname, version, version_code, manufacturer, model. It ALWAYS refuses:
// with HTTP 403, or, when invalidBody is set, with 200 "INVALID". It never grants, never answers "D" or
// "K", and signs nothing. Every request is kept (its form fields) for the tests and printed by main.
package licencestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Licence {
    private final HttpServer http;
    /** Refuse with 200 "INVALID" instead of 403. */
    public volatile boolean invalidBody = false;
    /** The form fields of every request. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        Licence l = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        l.invalidBody = args.length > 1 && args[1].equals("INVALID");
        System.out.println("Licence stand-in (refuses all): " + l.url() + "/android_licence.php");
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1; port 0 picks a free port. */
    public static Licence start(int port) throws IOException {
        return new Licence(port);
    }

    private Licence(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/android_licence.php", this::refuse);
        http.createContext("/xmds.php/android_licence.php", this::refuse);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The page's handler, for a test that serves it on the CMS stand-in's address ({serverAddress}/android_licence.php). */
    public void refuse(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        requests.add(form);
        System.out.println("licence request " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + form);
        byte[] body = (invalidBody ? "INVALID" : "Forbidden").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(invalidBody ? 200 : 403, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
