// Test stand-in for the app vendor's web API (news and ads), its image host and the
// connectivity-check host, served from stubs/server/data over HTTPS (443) and HTTP (80).
package com.melvodor.pentascore.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes: {@code /api/news/?app=X} answers {@code data/news/X.json}, {@code /api/ad/?lang=L&app=X}
 * answers {@code data/ad/X_L.json}; a missing API file answers 404 with {@code {}}. Any other path
 * answers the file under {@code data/} ({@code index.html} for a folder), or 404 with no body.
 * {@link #setDelayMillis} holds the answers back.
 */
public final class VendorApiServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path data;
    private final ExecutorService executor;
    private final HttpServer http;
    private final HttpsServer https;
    private volatile long delayMillis;

    /** Serves {@code stubs/server}. */
    public static VendorApiServer start() throws IOException {
        return new VendorApiServer(Paths.get("stubs/server"));
    }

    private VendorApiServer(Path dir) throws IOException {
        // Without it each keep-alive answer waits ~40 ms on delayed ACKs; read once per JVM.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
        data = dir.resolve("data").toAbsolutePath().normalize();
        SSLContext ssl = sslContext(dir.resolve("vendor.p12"));
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendor-api-server");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    /** Delays every later answer by {@code ms} (0 to stop delaying). */
    public void setDelayMillis(long ms) {
        delayMillis = ms;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext sslContext(Path keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMillis);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

            String path = exchange.getRequestURI().getPath();
            boolean api = true;
            Path file;
            if (path.matches("/api/news/?")) {
                file = data.resolve("news/" + query.get("app") + ".json");
            } else if (path.matches("/api/ad/?")) {
                file = data.resolve("ad/" + query.get("app") + "_" + query.get("lang") + ".json");
            } else {
                api = false;
                file = data.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""));
            }
            file = file.normalize();

            if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                byte[] body = api ? "{}".getBytes(StandardCharsets.UTF_8) : new byte[0];
                send(exchange, 404, api ? "application/json; charset=utf-8" : null, body);
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                    : URLConnection.guessContentTypeFromName(name);
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            send(exchange, 500, null, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
