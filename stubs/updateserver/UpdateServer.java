// Stand-in for the vendor's update servers, on this machine: the GSLB lookup (HTTPS, POST
// /KnoxGSLB/lookup/umc-cdn) answers with the endpoint list whose entry 1 is this server's own package
// download (HTTP), which serves the packages it holds by path (the agent at /latest, the firmware-update
// client at /kfm/KnoxEfota.apk and /kfm/KnoxEfota_Core.apk); any other request gets 404. The packages are
// manifest-only package files and the TLS key a self-signed one for localhost, all made at build time by
// .ci/link-resources. While it runs, the device trusts its certificate as it trusts the vendor's.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    private static final char[] PASSWORD = "update-server".toCharArray();

    /** The packages it holds, by request path. */
    public final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    private final HttpsServer lookup;
    private final HttpServer download;
    private final SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** Starts both parts on free ports of this machine. */
    public UpdateServer() throws Exception {
        for (String path : new String[]{"latest", "kfm/KnoxEfota.apk", "kfm/KnoxEfota_Core.apk"}) {
            packages.put("/" + path, read(path));
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = UpdateServer.class.getResourceAsStream("server.p12")) {
            key.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(key);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        download = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        download.createContext("/", exchange -> {
            byte[] body = "GET".equals(exchange.getRequestMethod()) ? packages.get(exchange.getRequestURI().getPath()) : null;
            send(exchange, body == null ? 404 : 200, body);
        });
        lookup = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lookup.setHttpsConfigurator(new HttpsConfigurator(tls));
        lookup.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/KnoxGSLB/lookup/umc-cdn".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, null);
                return;
            }
            try (InputStream in = exchange.getRequestBody()) {
                // the lookup request carries the device's data
                new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
                JSONArray endpoints = new JSONArray()
                        .put(endpoint("https", lookup.getAddress().getPort()))
                        .put(endpoint("http", download.getAddress().getPort()));
                send(exchange, 200, new JSONObject().put("endpoint", endpoints).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, null);
            }
        });
        download.start();
        lookup.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The lookup's base URL, for the app's GSLB setting. */
    public String lookupUrl() {
        return "https://localhost:" + lookup.getAddress().getPort();
    }

    @Override
    public void close() {
        lookup.stop(0);
        download.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
    }

    private static byte[] read(String path) throws IOException {
        try (InputStream in = UpdateServer.class.getResourceAsStream(path)) {
            return in.readAllBytes();
        }
    }

    private static JSONObject endpoint(String protocol, int port) throws JSONException {
        return new JSONObject().put("protocol", protocol).put("url", "localhost").put("port", String.valueOf(port));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
