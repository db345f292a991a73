// Stand-in for the code activation service (HOSTS.md §5), which the player reaches at the fixed
// address https://auth.activation.example/getDetails?user_code=U&device_code=D while it shows a code.
// The player is pointed here by JVM settings only: either as its HTTPS proxy (https.proxyHost=127.0.0.1,
// https.proxyPort=PORT: the CONNECT is answered here and TLS ends here), or by a hosts file mapping the
// name to 127.0.0.1 with this stand-in on port 443; in both cases javax.net.ssl.trustStore must trust
// the certificate of the key store it serves (src/test/resources/activation/server.p12, CN and SAN
// auth.activation.example; trust.p12 holds that certificate).
// A code is pending ("{}") until someone approves it with a CMS address and key (approve(), or a line
// "USER_CODE CMS_ADDRESS CMS_KEY" on standard input); the device code first polled with a user code is
// the only one that then gets the details.
package activationstub;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

public final class Activation {
    private final ServerSocket server;
    private final SSLContext tls;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** user code -> the device code that first polled with it */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** user code -> [cmsAddress, cmsKey] */
    private final Map<String, String[]> approved = new ConcurrentHashMap<>();
    /** Every poll, as "user_code device_code answer". */
    public final List<String> polls = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java activationstub.Activation PORT KEYSTORE.p12 PASSWORD [direct]");
            System.exit(2);
        }
        Activation a = new Activation(Integer.parseInt(args[0]), new FileInputStream(args[1]), args[2].toCharArray(),
                args.length > 3 && args[3].equals("direct"));
        System.out.println("Activation stand-in on 127.0.0.1:" + a.port() + "; approve with: USER_CODE CMS_ADDRESS CMS_KEY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 3) a.approve(p[0], p[1], p[2]);
        }
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1 (port 0 picks a free one) and serves TLS with the key in the PKCS12 store. */
    public static Activation start(int port, InputStream keyStore, char[] password) throws Exception {
        return new Activation(port, keyStore, password, false);
    }

    /** direct: plain TLS on the port (for a hosts file naming 127.0.0.1, port 443), no proxy CONNECT. */
    private Activation(int port, InputStream keyStore, char[] password, boolean direct) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(keyStore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = direct ? tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
                : new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "activation-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void approve(String userCode, String cmsAddress, String cmsKey) {
        approved.put(userCode, new String[]{cmsAddress, cmsKey});
    }

    public void stop() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket raw = s) {
            SSLSocket ssl;
            if (raw instanceof SSLSocket) {
                ssl = (SSLSocket) raw;
            } else {
                // a proxy request: CONNECT host:443, then TLS through the same socket
                String connect = readHead(raw.getInputStream()).get(0);
                if (!connect.startsWith("CONNECT ")) {
                    write(raw.getOutputStream(), "405 Method Not Allowed", "");
                    return;
                }
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                raw.getOutputStream().flush();
                ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true);
                ssl.setUseClientMode(false);
            }
            List<String> head = readHead(ssl.getInputStream());
            String[] line = head.get(0).split(" ");
            URI uri = new URI(line[1]);
            if (!line[0].equals("GET") || !"/getDetails".equals(uri.getPath())) {
                write(ssl.getOutputStream(), "404 Not Found", "");
                return;
            }
            write(ssl.getOutputStream(), "200 OK", details(query(uri.getRawQuery())));
            ssl.close();
        } catch (Exception e) {
            System.err.println("activation stand-in: " + e);
        }
    }

    private String details(Map<String, String> q) {
        String user = q.getOrDefault("user_code", ""), device = q.getOrDefault("device_code", "");
        String answer = "{}";
        if (!user.isEmpty() && device.equals(devices.computeIfAbsent(user, k -> device)) && approved.containsKey(user)) {
            String[] cms = approved.get(user);
            answer = "{\"cmsAddress\":\"" + cms[0] + "\",\"cmsKey\":\"" + cms[1] + "\"}";
        }
        polls.add(user + " " + device + " " + answer);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') {
                String l = b.toString().trim();
                if (l.isEmpty()) break;
                lines.add(l);
                b.setLength(0);
            } else {
                b.append((char) c);
            }
        }
        if (lines.isEmpty()) throw new EOFException("no request");
        return lines;
    }

    private static void write(OutputStream out, String status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }
}
