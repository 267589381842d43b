/*
 * Stand-in, not product code: a small HTTPS firmware release server on 127.0.0.1 that serves one
 * i8 release from an image it makes at its start. Its certificate (stubs/release.p12, self-signed
 * for localhost and 127.0.0.1, made once with keytool) is what the runner and tests trust. It sets
 * nextap.firmware.url, which points the app's version check at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ReleaseServer {
    public static final String KEYSTORE = "stubs/release.p12", PASSWORD = "nextap";
    private static ReleaseServer running;
    /** The release it offers; tests may change it. */
    public volatile String version = "1.3.0";
    public volatile int versionCode = 130;
    /** When set, the image served differs from the release's size and digest. */
    public volatile boolean corrupt;
    private final byte[] image = new byte[5_000];
    private final HttpsServer server;

    private ReleaseServer() throws Exception {
        new Random(8).nextBytes(image);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/nextap/firmware", this::check);
        server.createContext("/firmware/", this::download);
        server.start();
        System.setProperty("nextap.firmware.url", base() + "/api/nextap/firmware");
    }

    /** The one server of this process, started at the first call. */
    public static synchronized ReleaseServer start() throws Exception {
        if (running == null) running = new ReleaseServer();
        return running;
    }

    private String base() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    private void check(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getQuery();
        JSONObject reply = new JSONObject();
        try {
            String model = "", code = "0";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals("model")) model = parts[1];
                if (parts[0].equals("version_code")) code = parts[1];
            }
            if (!model.equals("i8")) {
                reply.put("code", 404).put("message", "unknown model " + model);
            } else {
                reply.put("code", 0).put("model", "i8").put("has_update", Integer.parseInt(code) < versionCode)
                        .put("version", version).put("version_code", versionCode)
                        .put("url", base() + "/firmware/i8-" + version + ".bin").put("size", image.length)
                        .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(image)))
                        .put("description", "i8 固件 " + version);
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws java.io.IOException {
        byte[] body = image.clone();
        if (corrupt) body[0] ^= 1;
        send(exchange, body);
    }

    private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }
}
