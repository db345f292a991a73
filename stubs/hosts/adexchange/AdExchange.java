// Stand-in for the ad-space exchange the player fills its ad spots from (the adspaceExchangeUrl
// setting): an HTTP server on 127.0.0.1 that lists one ad per file of its creatives folder, serves
// those files as the creatives (HEAD with Content-Length and ETag = MD5, GET, Range: bytes=N- as
// 206), and records every hit, among them the impression and error URLs its ads carry.
//
//   GET /ads              the ad list: [{"id","creativeId","idSource","url","source","type",
//                         "duration","impressionUrls","errorUrls"}], one ad per file (sorted by
//                         name); creativeId = file name without extension; type = "image" for
//                         png/jpg/jpeg/gif, else "video"; with `wrap` on, each ad is a wrapper
//                         (empty url, source = /inline/<file>) with its own impression/error URLs
//   GET /inline/<file>    the inline ad of one file, as a one-entry ad list
//   HEAD|GET /creative/<file>   (with `shortBy` set, GET serves that many bytes fewer than HEAD says)
//   GET /imp?..., /err?...  impression and error reports (answered 200)
// Hits: "METHOD /path?query" plus " Range: ..." when sent, in arrival order (hits()).
// Start: java adexchange.AdExchange <port> <creatives folder>   (the ad list is at /ads)
package adexchange;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AdExchange implements AutoCloseable {
    private final HttpServer server;
    private final Path creatives;
    private final List<String> hits = new CopyOnWriteArrayList<>();
    /** Lists every ad as a wrapper whose source is its inline ad. */
    public volatile boolean wrap = false;
    /** Length of each ad, in seconds. */
    public volatile int durationSeconds = 15;
    /** Creative GETs end this many bytes short of the length HEAD announces (a creative changed upstream). */
    public volatile int shortBy = 0;

    public AdExchange(int port, Path creatives) throws IOException {
        this.creatives = creatives;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public List<String> hits() {
        return new ArrayList<>(hits);
    }

    /** The hits whose path starts with the prefix, e.g. "/imp". */
    public List<String> hits(String prefix) {
        return hits.stream().filter(h -> h.substring(h.indexOf(' ') + 1).startsWith(prefix)).collect(Collectors.toList());
    }

    /** The ETag the creative of this file is served with. */
    public String etag(String file) throws IOException {
        return md5(Files.readAllBytes(creatives.resolve(file)));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String range = ex.getRequestHeaders().getFirst("Range");
        hits.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (range == null ? "" : " Range: " + range));
        try {
            if (path.equals("/ads")) {
                List<Object> ads = new ArrayList<>();
                for (String file : files()) {
                    ads.add(wrap ? wrapper(file) : inline(file));
                }
                send(ex, 200, "application/json", new Gson().toJson(ads).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/inline/") && Files.isRegularFile(file(path))) {
                send(ex, 200, "application/json", new Gson().toJson(Arrays.asList(inline(file(path).getFileName().toString()))).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/creative/") && Files.isRegularFile(file(path))) {
                creative(ex, Files.readAllBytes(file(path)), range);
            } else if (path.equals("/imp") || path.equals("/err")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void creative(HttpExchange ex, byte[] body, String range) throws IOException {
        ex.getResponseHeaders().set("ETag", md5(body));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", "" + body.length);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        body = Arrays.copyOf(body, Math.max(0, body.length - shortBy));
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length) {
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(ex, 206, "application/octet-stream", Arrays.copyOfRange(body, from, body.length));
            return;
        }
        send(ex, 200, "application/octet-stream", body);
    }

    private Map<String, Object> inline(String file) {
        String id = id(file);
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("id", "ad-" + id);
        ad.put("creativeId", id);
        ad.put("idSource", "creativeId");
        ad.put("url", url("/creative/" + file));
        ad.put("source", "");
        ad.put("type", file.matches("(?i).*\\.(png|jpe?g|gif)") ? "image" : "video");
        ad.put("duration", String.format("%d:%02d:%02d", durationSeconds / 3600, durationSeconds / 60 % 60, durationSeconds % 60));
        ad.put("impressionUrls", Arrays.asList(url("/imp?ad=" + id + "&t=[UNIX_TIMESTAMP]&d=[DURATION]")));
        ad.put("errorUrls", Arrays.asList(url("/err?ad=" + id + "&code=[ERRORCODE]")));
        return ad;
    }

    private Map<String, Object> wrapper(String file) {
        String id = id(file);
        Map<String, Object> ad = inline(file);
        ad.put("id", "wrapper-" + id);
        ad.put("url", "");
        ad.put("source", url("/inline/" + file));
        ad.put("impressionUrls", Arrays.asList(url("/imp?wrapper=" + id + "&t=[UNIX_TIMESTAMP]")));
        ad.put("errorUrls", Arrays.asList(url("/err?wrapper=" + id + "&code=[ERRORCODE]")));
        return ad;
    }

    private List<String> files() throws IOException {
        try (Stream<Path> list = Files.list(creatives)) {
            return list.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private Path file(String path) {
        return creatives.resolve(path.substring(path.lastIndexOf('/') + 1));
    }

    private static String id(String file) {
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(0, dot) : file;
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        AdExchange exchange = new AdExchange(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("ad exchange: " + exchange.url("/ads") + " (hits are printed on exit)");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> exchange.hits().forEach(System.out::println)));
        Thread.currentThread().join();
    }
}
