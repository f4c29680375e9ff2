// Stand-in for the app's server: HTTPS on the loopback address, answering the app's requests
// from the store in Store.java. Run: java stubserver.StubServer [port]   (default 8443)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private final HttpsServer server;
    private final Store store;

    private StubServer(HttpsServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /**
     * Starts on 127.0.0.1 (port 0: any free port). The key comes from the keystore named by the
     * system property stub.keystore (default target/stub-server.jks, password "changeit"), the
     * data from stub.data (default stubs/data/seed.json).
     */
    public static StubServer start(int port) throws Exception {
        String keystore = System.getProperty("stub.keystore", "target/stub-server.jks");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(keystore), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Store store = new Store(Files.readString(Paths.get(System.getProperty("stub.data", "stubs/data/seed.json"))));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stub = new StubServer(server, store);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The store, for looking at what the app sent. */
    public Store store() { return store; }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8", body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/vehicle2/check_user.php": body = Json.write(store.checkUser(form)); break;
                case "/vehicle2/sync_data.php": body = Json.write(store.sync(form)); break;
                case "/vehicle2/sync_photo.php": body = Json.write(store.photo(form)); break;
                case "/vehicle2/reset_data.php": body = Json.write(store.reset(form)); break;
                case "/secure_mobile/logout/":
                    type = "text/plain; charset=utf-8";
                    body = store.logout(query.getOrDefault("User_FK", "0"));
                    break;
                case "/secure_mobile/":
                case "/secure_mobile":
                    type = "text/html; charset=utf-8";
                    body = store.page(query);
                    if (body == null) {
                        status = 403;
                        body = "<h1>This session is not valid</h1><p>Sync the scanner and open the page again.</p>";
                    }
                    body = "<!DOCTYPE html><html><body>" + body + "</body></html>";
                    break;
                default:
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    body = "Not found: " + path;
            }
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain; charset=utf-8";
            body = "Server error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> m = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return m;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server listening on https://localhost:" + stub.port()
                + " (set the app's preference target_address to localhost:" + stub.port() + ")");
    }
}
