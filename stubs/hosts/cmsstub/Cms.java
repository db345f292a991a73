// Stand-in for the CMS, used by the tests and by the README's run: an XMDS SOAP server at
// /xmds.php, a plain HTTP file server (with Range) at /files/, and an XMR publisher (ZeroMQ PUB).
// Nothing is canned: every answer is built from the content folder and the request.
//
// Content folder:
//   N.xlf                 layout N (N an int); the first one (lowest N) is the default layout;
//                         its root's code attribute, if any, is listed as the file's layoutCode
//   schedule.xml          optional, sent as is by Schedule (else <schedule><default file="first"/>)
//   widget-N.json         widget N: listed in RequiredFiles, body of GetData(widgetId=N)
//   resource-L_R_M.html   resource of layout L, region R, media M: body of GetResource
//   dependencies/*        dependency files, fetched with GetDependency(id = file name)
//   weather.json          optional, body of GetWeather;  commands.json  optional "commands" setting
//   anything else         media, id 1000 + its position among the media files (sorted by name)
// Output folder: one file per call under <hardwareKey>/, "NNNN-Method.ext" (screenshots as .jpg,
// XMR pushes as NNNN-xmr-action.json).
// ActivationMessage: <display status code message checkSchedule checkRf> with one child per setting
// (<name type="int|bool|string">value</name>); checkSchedule/checkRf = unsigned CRC32 (decimal) of
// the Schedule / RequiredFiles document the display would get now.
// XMR frames: [topic, key, payload]; heartbeats ["H", "", ""]; actions on the display's xmrChannel,
// key = base64 RSA/ECB/PKCS1 (display's xmrPubKey) of an RC4 key, payload = base64 RC4 of the JSON,
// or key "NA" and plain JSON.
package cmsstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public final class Cms {
    private static final Pattern LAYOUT = Pattern.compile("(\\d+)\\.xlf");
    private static final Pattern LAYOUT_CODE = Pattern.compile("<layout\\b[^>]*\\scode=\"([^\"]*)\"");
    private static final Pattern WIDGET = Pattern.compile("widget-(\\d+)\\.json");
    private static final Pattern RESOURCE = Pattern.compile("resource-(\\d+)_([^_]+)_(.+)\\.html");
    private static final Set<String> SPECIAL = Set.of("schedule.xml", "weather.json", "commands.json");
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** Protocol version answered to "?what". */
    public volatile int version = 7;
    /** New displays are authorised at once (READY); when false they stay WAITING until authorise(). */
    public volatile boolean autoAuthorise = true;
    /** Media go by plain HTTP (useXlfExtension=true) or, when false, by GetFile chunks. */
    public volatile boolean mediaOverHttp = true;
    /** 0 = normal; 500 = every SOAP call gets a fault; 429 = every SOAP call is told to retry later. */
    public volatile int forcedStatus = 0;
    public volatile int retryAfterSeconds = 60;
    /** XMR heartbeat interval; the player reconnects after 15 min without one. */
    public volatile long heartbeatMillis = 60_000;
    /** Settings added to (or replacing) the ones RegisterDisplay sends, e.g. "collectInterval" -> "30". */
    public final Map<String, String> settings = new ConcurrentHashMap<>();

    private final Path content, out;
    private final String cmsKey;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ZContext zmq = new ZContext();
    private final ZMQ.Socket pub;
    private final int xmrPort;
    private final Thread heartbeat;
    private volatile boolean running = true;
    private final AtomicInteger seq = new AtomicInteger();
    private final Map<String, Map<String, String>> displays = new ConcurrentHashMap<>();
    private final Set<String> authorised = ConcurrentHashMap.newKeySet();
    private final Map<String, String> md5Cache = new ConcurrentHashMap<>();

    /** One file the displays need, as listed by RequiredFiles. */
    private record Item(String type, String id, Path file, Matcher m) {}

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java cmsstub.Cms PORT CONTENT_DIR OUTPUT_DIR CMS_KEY [XMR_PORT] [SETTING=VALUE...]");
            System.exit(2);
        }
        Cms cms = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), args[3],
                args.length > 4 && !args[4].contains("=") ? Integer.parseInt(args[4]) : 0);
        for (int i = 4; i < args.length; i++)
            if (args[i].contains("=")) cms.settings.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        Runtime.getRuntime().addShutdownHook(new Thread(cms::stop));
        System.out.println("CMS stand-in: " + cms.url() + "/xmds.php  XMR tcp://127.0.0.1:" + cms.xmrPort()
                + "  push: curl --data-binary '{\"action\":\"collectNow\"}' '" + cms.url() + "/push?display=HWKEY'");
        Thread.currentThread().join();
    }

    public static Cms start(int port, Path content, Path out, String cmsKey) throws IOException {
        return start(port, content, out, cmsKey, 0);
    }

    /** Binds 127.0.0.1; port 0 (HTTP or XMR) picks a free port. */
    public static Cms start(int port, Path content, Path out, String cmsKey, int xmrPort) throws IOException {
        return new Cms(port, content, out, cmsKey, xmrPort);
    }

    private Cms(int port, Path content, Path out, String cmsKey, int xmrPort) throws IOException {
        this.content = content.toAbsolutePath().normalize();
        this.out = out;
        this.cmsKey = cmsKey;
        Files.createDirectories(out);
        pub = zmq.createSocket(SocketType.PUB);
        if (xmrPort == 0) {
            this.xmrPort = pub.bindToRandomPort("tcp://127.0.0.1");
        } else {
            pub.bind("tcp://127.0.0.1:" + xmrPort);
            this.xmrPort = xmrPort;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/xmds.php", ex -> handle(ex, this::soap));
        http.createContext("/files/", ex -> handle(ex, this::file));
        http.createContext("/clock", ex -> handle(ex, e -> reply(e, 200, "text/plain",
                ZonedDateTime.now().format(CREATED))));
        http.createContext("/push", ex -> handle(ex, this::pushRequest));
        http.start();
        heartbeat = new Thread(this::heartbeats, "cms-xmr-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public int xmrPort() { return xmrPort; }
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        if (!running) return;
        running = false;
        heartbeat.interrupt();
        http.stop(0);
        pool.shutdownNow();
        synchronized (pub) { zmq.close(); }
    }

    /** What a display sent with its last RegisterDisplay (null if never registered). */
    public Map<String, String> display(String hardwareKey) { return displays.get(hardwareKey); }

    public void authorise(String hardwareKey) { authorised.add(hardwareKey); }

    /** Serves another stand-in's page on the CMS's address, as the CMS host serves the licence page. */
    public void serve(String path, com.sun.net.httpserver.HttpHandler handler) { http.createContext(path, handler); }

    /** Publishes one action to a display (hardwareKey or xmrChannel), encrypted if it gave a key. */
    public boolean push(String display, String json) { return push(display, json, true); }

    /** Fills createdDt (now) and ttl (300 s) when absent. Returns false if the display is unknown. */
    public boolean push(String display, String json, boolean encrypt) {
        String hk = displays.containsKey(display) ? display : displays.entrySet().stream()
                .filter(e -> display.equals(e.getValue().get("xmrChannel"))).map(Map.Entry::getKey)
                .findFirst().orElse(null);
        if (hk == null) return false;
        Map<String, String> d = displays.get(hk);
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        if (!msg.has("createdDt")) msg.addProperty("createdDt", ZonedDateTime.now().format(CREATED));
        if (!msg.has("ttl")) msg.addProperty("ttl", 300);
        String text = msg.toString(), key = "NA", payload = text;
        String pubKey = d.getOrDefault("xmrPubKey", "").replaceAll("\\s", "");
        if (encrypt && !pubKey.isEmpty()) {
            try {
                PublicKey rsa = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKey)));
                byte[] rc4Key = new byte[16];
                new SecureRandom().nextBytes(rc4Key);
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, rsa);
                key = Base64.getEncoder().encodeToString(c.doFinal(rc4Key));
                Cipher rc4 = Cipher.getInstance("RC4");
                rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4Key, "RC4"));
                payload = Base64.getEncoder().encodeToString(rc4.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("cannot encrypt for " + hk + ": " + e, e);
            }
        }
        send(d.getOrDefault("xmrChannel", hk), key, payload);
        save(hk, "xmr-" + (msg.has("action") ? msg.get("action").getAsString() : "message"), "json", text);
        return true;
    }

    private void send(String topic, String key, String payload) {
        synchronized (pub) {
            if (!running) return;
            pub.sendMore(topic);
            pub.sendMore(key);
            pub.send(payload);
        }
    }

    private void heartbeats() {
        long last = 0;
        while (running) {
            if (System.currentTimeMillis() - last >= heartbeatMillis) {
                send("H", "", "");
                last = System.currentTimeMillis();
            }
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Handler { void run(HttpExchange ex) throws Exception; }

    private void handle(HttpExchange ex, Handler h) {
        try {
            h.run(ex);
        } catch (Exception e) {
            try { reply(ex, 500, "text/plain", "stand-in error: " + e); } catch (IOException ignored) {}
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private void pushRequest(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean ok = push(q.getOrDefault("display", ""), json, !q.containsKey("plain"));
        reply(ex, ok ? 200 : 404, "text/plain", ok ? "pushed" : "unknown display");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** GET /files/<path in content folder>, with "Range: bytes=N-[M]" answered by 206. */
    private void file(HttpExchange ex) throws IOException {
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
        Path f = content.resolve(rel).normalize();
        if (!f.startsWith(content) || !Files.isRegularFile(f)) { reply(ex, 404, "text/plain", "not found"); return; }
        long len = Files.size(f), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
            else { from = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2))); }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long count = to - from + 1;
        ex.sendResponseHeaders(m != null && m.matches() ? 206 : 200, count == 0 ? -1 : count);
        try (InputStream in = Files.newInputStream(f)) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n)
                ex.getResponseBody().write(buf, 0, n);
        }
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange ex) throws Exception {
        if (ex.getRequestMethod().equals("GET")) {
            boolean what = query(ex.getRequestURI().getRawQuery()).containsKey("what");
            reply(ex, what ? 200 : 400, "text/plain", what ? String.valueOf(version) : "POST a SOAP envelope");
            return;
        }
        if (forcedStatus == 429) {
            ex.getResponseHeaders().set("Retry-After", String.valueOf(retryAfterSeconds));
            reply(ex, 429, "text/plain", "");
            return;
        }
        if (forcedStatus == 500) { fault(ex, "Sender", "Forced fault"); return; }
        Element call;
        Map<String, String> p = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element body = child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body");
            call = child(body, null);
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) p.put(local(n), n.getTextContent());
        } catch (Exception e) {
            fault(ex, "Sender", "Invalid SOAP request: " + e.getMessage());
            return;
        }
        String method = local(call), hk = p.getOrDefault("hardwareKey", "");
        if (!cmsKey.equals(p.get("serverKey"))) { fault(ex, "Sender", "The Server key you entered does not match with the server key at this address"); return; }
        if (hk.isEmpty()) { fault(ex, "Sender", "Missing hardwareKey"); return; }
        if (!method.equals("RegisterDisplay") && !authorised.contains(hk)) { fault(ex, "Sender", "This display is not authorised."); return; }
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port());
        switch (method) {
            case "RegisterDisplay": register(ex, hk, p, host); return;
            case "Schedule": result(ex, method, "ScheduleXml", scheduleXml()); return;
            case "RequiredFiles": result(ex, method, "RequiredFilesXml", requiredFilesXml(host)); return;
            case "GetFile": case "GetDependency": chunk(ex, method, p); return;
            case "GetResource": {
                Path r = content.resolve("resource-" + p.get("layoutId") + "_" + p.get("regionId") + "_" + p.get("mediaId") + ".html");
                if (Files.isRegularFile(r)) result(ex, method, "resource", Files.readString(r));
                else fault(ex, "Receiver", "Unknown resource " + r.getFileName());
                return;
            }
            case "GetData": {
                Path d = content.resolve("widget-" + p.get("widgetId") + ".json");
                if (Files.isRegularFile(d)) result(ex, method, "data", Files.readString(d));
                else fault(ex, "Receiver", "Unknown widget " + p.get("widgetId"));
                return;
            }
            case "GetWeather": {
                Path w = content.resolve("weather.json");
                result(ex, method, "data", Files.isRegularFile(w) ? Files.readString(w) : "{}");
                return;
            }
            case "MediaInventory": submitted(ex, hk, method, "xml", p.get("mediaInventory")); return;
            case "SubmitLog": submitted(ex, hk, method, "xml", p.get("logXml")); return;
            case "SubmitStats": submitted(ex, hk, method, "xml", p.get("statXml")); return;
            case "NotifyStatus": submitted(ex, hk, method, "json", p.get("status")); return;
            case "ReportFaults": submitted(ex, hk, method, "json", p.get("fault")); return;
            case "SubmitScreenShot": {
                String b64 = String.valueOf(p.get("screenShot")).replaceAll("\\s", "");
                save(hk, method, "jpg", Base64.getDecoder().decode(b64));
                result(ex, method, "success", "true");
                return;
            }
            default: fault(ex, "Sender", "Unknown method " + method);
        }
    }

    private void register(HttpExchange ex, String hk, Map<String, String> p, String host) throws IOException {
        Map<String, String> d = new LinkedHashMap<>(p);
        d.remove("serverKey");
        displays.put(hk, d);
        if (autoAuthorise) authorised.add(hk);
        save(hk, "RegisterDisplay", "json", new Gson().toJson(d));
        StringBuilder x = new StringBuilder("<display ");
        if (!authorised.contains(hk)) {
            x.append("status=\"2\" code=\"WAITING\" message=\"Display is awaiting authorisation\"/>");
        } else {
            x.append("status=\"0\" code=\"READY\" message=\"Display is active and ready to start.\"")
             .append(" checkSchedule=\"").append(crc32(scheduleXml()))
             .append("\" checkRf=\"").append(crc32(requiredFilesXml(host))).append("\">");
            Map<String, String> s = new LinkedHashMap<>();
            s.put("displayName", d.getOrDefault("displayName", hk));
            s.put("collectInterval", "60");
            s.put("xmrType", "zmq");
            s.put("xmrNetworkAddress", "tcp://" + host.replaceAll(":\\d+$", "") + ":" + xmrPort);
            s.put("screenShotRequestInterval", "0");
            s.put("screenShotRequested", "false");
            s.put("screenShotSize", "640");
            for (String w : List.of("downloadStartWindow", "downloadEndWindow", "updateStartWindow", "updateEndWindow"))
                s.put(w, "00:00");
            s.put("logLevel", "audit");
            s.put("statsEnabled", "true");
            s.put("aggregationLevel", "Individual");
            s.put("displayTimeZone", "");
            s.put("timeSyncFromCms", "false");
            Path cmds = content.resolve("commands.json");
            s.put("commands", Files.isRegularFile(cmds) ? Files.readString(cmds).trim() : "[]");
            s.put("tags", "[]");
            s.put("isAdspaceEnabled", "false");
            s.putAll(settings);
            s.forEach((k, v) -> x.append('<').append(k).append(" type=\"")
                    .append(v.matches("-?\\d+") ? "int" : v.matches("true|false") ? "bool" : "string")
                    .append("\">").append(esc(v)).append("</").append(k).append('>'));
            x.append("</display>");
        }
        result(ex, "RegisterDisplay", "ActivationMessage", x.toString());
    }

    /** GetFile (fileId/filePath, fileType, chunkOffset, chuckSize) and GetDependency (fileType, id, chunkOffset, chunkSize). */
    private void chunk(HttpExchange ex, String method, Map<String, String> p) throws IOException {
        boolean dep = method.equals("GetDependency");
        String id = dep ? p.get("id") : p.getOrDefault("fileId", p.get("filePath"));
        String size = p.getOrDefault("chuckSize", p.getOrDefault("chunkSize", "1024000"));
        Item it = items().stream()
                .filter(i -> dep == i.type.equals("dependency"))
                .filter(i -> i.id.equals(id) || i.file.getFileName().toString().equals(id))
                .min(Comparator.comparing(i -> i.type.equals(p.get("fileType")) ? 0 : 1)).orElse(null);
        if (it == null) { fault(ex, "Receiver", "Unknown file " + id); return; }
        long offset = Long.parseLong(p.getOrDefault("chunkOffset", "0").trim());
        long len = Files.size(it.file), n = Math.min(Long.parseLong(size.trim()), len - offset);
        if (offset < 0 || n <= 0) { fault(ex, "Receiver", "Chunk outside the file " + id); return; }
        byte[] b = new byte[(int) n];
        try (RandomAccessFile raf = new RandomAccessFile(it.file.toFile(), "r")) { raf.seek(offset); raf.readFully(b); }
        result(ex, method, "file", Base64.getEncoder().encodeToString(b));
    }

    private void submitted(HttpExchange ex, String hk, String method, String ext, String value) throws IOException {
        save(hk, method, ext, value == null ? "" : value);
        result(ex, method, "success", "true");
    }

    private void result(HttpExchange ex, String method, String tag, String value) throws IOException {
        reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:xmds\">"
                + "<SOAP-ENV:Body><ns1:" + method + "Response><" + tag + ">" + esc(value) + "</" + tag + ">"
                + "</ns1:" + method + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static void fault(HttpExchange ex, String code, String message) throws IOException {
        reply(ex, 500, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    // ---------------------------------------------------------------- content

    private String scheduleXml() throws IOException {
        Path s = content.resolve("schedule.xml");
        if (Files.isRegularFile(s)) return Files.readString(s);
        Optional<Item> first = items().stream().filter(i -> i.type.equals("layout")).findFirst();
        return first.map(i -> "<schedule><default file=\"" + i.id + "\"/></schedule>").orElse("<schedule/>");
    }

    private String requiredFilesXml(String host) throws IOException {
        StringBuilder x = new StringBuilder("<files>");
        for (Item i : items()) {
            String name = i.file.getFileName().toString(), rel = content.relativize(i.file).toString();
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("type", i.type);
            a.put("id", i.id);
            a.put("alternateName", i.id);
            a.put("fileName", i.type.equals("layout") ? i.id : name);
            a.put("md5", md5(i.file));
            a.put("expectedSize", Files.size(i.file));
            a.put("sourceUrl", "http://" + host + "/files/" + URLEncoder.encode(rel, StandardCharsets.UTF_8)
                    .replace("+", "%20").replace("%2F", "/"));
            a.put("useXlfExtension", i.type.equals("media") && mediaOverHttp);
            switch (i.type) {
                case "widget": a.put("widgetId", i.id); a.put("maxAgeMinutes", 5); break;
                case "resource":
                    a.put("layoutId", i.m.group(1)); a.put("regionId", i.m.group(2)); a.put("mediaId", i.m.group(3));
                    a.put("lastUpdateSeconds", Files.getLastModifiedTime(i.file).toMillis() / 1000);
                    break;
                case "dependency": a.put("checksumType", "asset"); break;
                case "layout":
                    Matcher code = LAYOUT_CODE.matcher(Files.readString(i.file));
                    if (code.find()) { a.put("layoutId", i.id); a.put("layoutCode", code.group(1)); }
                    break;
                default:
            }
            x.append("<file");
            a.forEach((k, v) -> x.append(' ').append(k).append("=\"").append(esc(String.valueOf(v))).append('"'));
            x.append("/>");
        }
        return x.append("</files>").toString();
    }

    /** Layouts (by id), then widgets, resources, media (by name), then dependencies. */
    private List<Item> items() throws IOException {
        List<Item> layouts = new ArrayList<>(), others = new ArrayList<>(), media = new ArrayList<>(), deps = new ArrayList<>();
        for (Path f : list(content)) {
            String n = f.getFileName().toString();
            Matcher m;
            if (SPECIAL.contains(n)) continue;
            if ((m = LAYOUT.matcher(n)).matches()) layouts.add(new Item("layout", m.group(1), f, m));
            else if ((m = WIDGET.matcher(n)).matches()) others.add(new Item("widget", m.group(1), f, m));
            else if ((m = RESOURCE.matcher(n)).matches()) others.add(new Item("resource", m.group(3), f, m));
            else media.add(new Item("media", String.valueOf(1000 + media.size()), f, null));
        }
        for (Path f : list(content.resolve("dependencies")))
            deps.add(new Item("dependency", f.getFileName().toString(), f, null));
        layouts.sort(Comparator.comparingLong(i -> Long.parseLong(i.id)));
        layouts.addAll(others);
        layouts.addAll(media);
        layouts.addAll(deps);
        return layouts;
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith(".")).sorted().toList();
        }
    }

    private String md5(Path f) throws IOException {
        String key = f + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f).toMillis();
        String cached = md5Cache.get(key);
        if (cached != null) return cached;
        try (InputStream in = Files.newInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            String hex = String.format("%032x", new java.math.BigInteger(1, md.digest()));
            md5Cache.put(key, hex);
            return hex;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void save(String hk, String method, String ext, String text) {
        save(hk, method, ext, text.getBytes(StandardCharsets.UTF_8));
    }

    private void save(String hk, String method, String ext, byte[] data) {
        try {
            Path dir = out.resolve(hk.replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.createDirectories(dir);
            Files.write(dir.resolve(String.format("%04d-%s.%s", seq.incrementAndGet(), method, ext)), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String crc32(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(c.getValue());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }

    private static String local(Node n) {
        String l = n.getLocalName();
        return l != null ? l : n.getNodeName().replaceFirst("^.*:", "");
    }

    /** First child element with that local name (any name when null). */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || local(n).equals(name))) return (Element) n;
        throw new IllegalArgumentException("no " + (name == null ? "method" : name) + " element");
    }
}
