// Stand-in for the configuration backup service (HOSTS.md §6), which the player reaches at the fixed
// address https://service.example/api/rdm/backup. The JVM's own settings point the player at it:
// https.proxyHost/https.proxyPort name this stand-in, which takes the CONNECT to service.example:443
// (so no name is looked up and nothing leaves the machine) and answers the TLS itself with a
// certificate for service.example, made with keytool; javax.net.ssl.trustStore names the trust store
// holding that certificate (trustStore()).
// POST /api/rdm/backup: the X-DSD-BCKP-PSK header must equal the key given at start (else 403); the
// body is JSON {macAddress, platform, device, data}, data a JSON string; each backup is stored as
// <macAddress>.json in the output folder (a body without macAddress or data gets 400). Other
// paths 404. One request per connection (Connection: close).
package backupstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

public final class Backup {
    private static final String HOST = "service.example";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final ServerSocket server;
    private final SSLContext tls;
    private final Path out, trustStore;
    /** The pre-shared key the X-DSD-BCKP-PSK header must carry. */
    public volatile String psk;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java backupstub.Backup PORT OUTPUT_DIR [PSK]");
            System.exit(2);
        }
        Backup backup = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : "YOUR_BACKUP_PSK");
        System.out.println("Backup stand-in: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + backup.port()
                + " -Djavax.net.ssl.trustStore=" + backup.trustStore() + " -Djavax.net.ssl.trustStorePassword=changeit");
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1; port 0 picks a free port. Keys and trust store are made under out/tls. */
    public static Backup start(int port, Path out, String psk) throws Exception {
        return new Backup(port, out, psk);
    }

    private Backup(int port, Path out, String psk) throws Exception {
        this.out = Files.createDirectories(out);
        this.psk = psk;
        this.trustStore = trustStore(out);
        Path keys = out.resolve("tls/server.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        this.tls = SSLContext.getInstance("TLS");
        this.tls.init(kmf.getKeyManagers(), null, null);
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "backup-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** The trust store holding the stand-in's certificate, made under out/tls when missing. */
    public static synchronized Path trustStore(Path out) throws Exception {
        Path dir = Files.createDirectories(out.resolve("tls"));
        Path keys = dir.resolve("server.p12");
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(trust)) {
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keys.toString());
            keytool("-exportcert", "-alias", "server", "-keystore", keys.toString(), "-file", dir.resolve("server.cer").toString());
            keytool("-importcert", "-noprompt", "-alias", "server", "-keystore", trust.toString(),
                    "-file", dir.resolve("server.cer").toString());
        }
        return trust;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "changeit"}, 0, command, args.length + 1, 4);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
    }

    public int port() { return server.getLocalPort(); }
    public Path trustStore() { return trustStore; }
    /** The last backup stored (data parsed), or null. */
    public volatile JsonObject last;

    public void stop() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "backup-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket socket = plain) {
            InputStream in = socket.getInputStream();
            String[] connect = line(in).split(" ");
            headers(in);
            OutputStream raw = socket.getOutputStream();
            if (!connect[0].equals("CONNECT") || !connect[1].equals(HOST + ":443")) {
                raw.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            raw.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            raw.flush();
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, 443, true)) {
                ssl.setUseClientMode(false);
                InputStream tin = ssl.getInputStream();
                String request = line(tin);
                if (!request.isEmpty()) {
                    Map<String, String> headers = headers(tin);
                    // Only a Content-Length body is read here. A chunked request body is not
                    // decoded: without Content-Length the body is taken as empty and the chunk
                    // data is left unread, whereas an HTTP/1.1 server has to accept chunked
                    // request bodies.
                    byte[] body = tin.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    int status = handle(request.split(" "), headers, new String(body, StandardCharsets.UTF_8));
                    String reply = "{\"status\":" + status + "}";
                    ssl.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nConnection: close\r\nContent-Type: application/json\r\nContent-Length: "
                            + reply.length() + "\r\n\r\n" + reply).getBytes(StandardCharsets.US_ASCII));
                    ssl.getOutputStream().flush();
                }
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private int handle(String[] request, Map<String, String> headers, String body) throws IOException {
        System.out.println("backup stand-in: " + request[0] + " " + request[1]);
        if (!request[0].equals("POST") || !request[1].equals("/api/rdm/backup")) {
            return 404;
        }
        if (!psk.equals(headers.get("x-dsd-bckp-psk"))) {
            return 403;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
            json.add("data", JsonParser.parseString(json.get("data").getAsString()));
        } catch (Exception e) {
            return 400;
        }
        if (!json.has("macAddress") || json.get("macAddress").getAsString().isEmpty()) {
            return 400;
        }
        Files.writeString(out.resolve(json.get("macAddress").getAsString() + ".json"), json.toString());
        last = json;
        return 200;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String header;
        while (!(header = line(in)).isEmpty()) {
            // A header line without a colon makes substring throw, and serve then closes the
            // connection with no response at all, where an HTTP server answers such a malformed
            // request with 400.
            headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
        }
        return headers;
    }
}
