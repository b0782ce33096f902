/*
 * Starts the stand-ins for the servers the app talks to, on port 443 of the loopback addresses
 * that stubs/hosts gives their names: the licensing and release server (LicensingServer) and
 * Google Drive's REST API (DriveServer). TLS uses the self-signed certificate for both names that
 * the build makes (target/tls.p12), which the run also trusts through javax.net.ssl.trustStore.
 * Binding port 443 needs root. The servers run once per JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
    private static final String STARTED = "standin.servers.started";

    private StandInServers() {
    }

    public static synchronized void start() throws Exception {
        // System properties are JVM-wide, unlike the classes of Robolectric's sandboxes.
        if (System.getProperty(STARTED) != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serve(tls, "licensing.example", new LicensingServer());
        serve(tls, "www.googleapis.com", new DriveServer());
        System.setProperty(STARTED, "true");
    }

    private static void serve(SSLContext tls, String host, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, host);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return input.readAllBytes();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
