/*
 * Part of the stand-in server (not the real server, not the real version service): a small local
 * HTTPS stand-in of the version API that the plugin's update checker asks. It answers
 * GET /v2/project/<project>/version with a JSON array of the versions given at start, newest first,
 * each as {"version_number": ..., "version_type": "release"|"beta"|"alpha"}. Its certificate is a
 * self-signed one for the API's host name, made once with the JDK's keytool into a PKCS12 file that
 * is also the trust store of the JVM running the plugin (javax.net.ssl.trustStore). A hosts file
 * (jdk.net.hosts.file) points the host name at 127.0.0.1, so no request leaves this machine.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.jetbrains.annotations.Nullable;

/** The local version API; one at a time. */
public final class VersionApi {

    /** The host name the update checker asks; the certificate is made for it. */
    public static final String HOST = "api.modrinth.com";
    /** The key store (and trust store) file name inside the given folder. */
    public static final String STORE = "version-api.p12";
    /** The password of the key store and of its key. */
    public static final String PASSWORD = "standin";
    /** The path prefix and suffix of the versions request: /v2/project/{project}/version. */
    private static final String PREFIX = "/v2/project/";
    private static final String SUFFIX = "/version";

    private static @Nullable HttpsServer server;

    private VersionApi() {}

    /**
     * Starts the API on 127.0.0.1 at the port, serving these versions (in any order; they are
     * answered newest first). The key store is made in the folder when missing. A running API is
     * stopped first.
     *
     * @throws IOException when the port cannot be bound or the key store cannot be made or read
     */
    public static synchronized void start(File folder, int port, List<String> versions) throws IOException {
        stop();
        File store = keyStore(folder);
        SSLContext ssl;
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not read the key store " + store + ": " + e.getMessage(), e);
        }
        byte[] body = json(versions).getBytes(StandardCharsets.UTF_8);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> answer(exchange, body));
        https.setExecutor(null);
        https.start();
        server = https;
    }

    /** Stops the API if it runs. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The key store in the folder, made with the JDK's keytool when missing: one RSA key with a
     * self-signed certificate for {@link #HOST}, valid for ten years.
     *
     * @throws IOException when keytool fails
     */
    public static File keyStore(File folder) throws IOException {
        File store = new File(folder, STORE);
        if (store.isFile()) {
            return store;
        }
        folder.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "version-api", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !store.isFile()) {
                throw new IOException("keytool could not make " + store + ": " + out.strip());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making " + store, e);
        }
        return store;
    }

    /** The versions request gets the list; anything else a 404. */
    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean versions = "GET".equals(exchange.getRequestMethod()) && path.startsWith(PREFIX)
                    && path.endsWith(SUFFIX) && path.length() > PREFIX.length() + SUFFIX.length();
            byte[] out = versions ? body : "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(versions ? 200 : 404, out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        }
    }

    /** The JSON array of the versions, newest first; "-beta"/"-alpha" in a version makes its type. */
    static String json(List<String> versions) {
        List<String> sorted = new ArrayList<>(versions);
        sorted.sort(Comparator.comparing(VersionApi::segments, VersionApi::compare).reversed());
        JsonArray array = new JsonArray();
        for (String v : sorted) {
            String lower = v.toLowerCase(Locale.ROOT);
            JsonObject o = new JsonObject();
            o.addProperty("version_number", v);
            o.addProperty("version_type", lower.contains("alpha") ? "alpha" : lower.contains("beta") ? "beta" : "release");
            array.add(o);
        }
        return array.toString();
    }

    /** The numeric segments of a version, "1.10.2-beta" giving [1, 10, 2]. */
    private static int[] segments(String version) {
        String[] parts = version.replaceAll("[^0-9.]", "").split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
