/*
 * Stand-in for every outside host the app calls: nothing outside this machine is reachable, so
 * the JVM's proxy settings (http(s).proxyHost/Port, set by the pom for the tests and the start
 * command) send all of the app's traffic here. Two MockWebServers on loopback: the http proxy
 * port gets absolute-form requests (GET http://host/path), the https proxy port gets CONNECT,
 * then TLS with the build-time certificate (-Dstandin.keystore, whose SANs list the stand-in
 * hosts), then origin-form requests. Each request is routed by its Host to the stand-in class
 * that registered that host; none of them ever reaches the real network.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The stand-in server: one per JVM, started by the tests and by the start command. */
public final class StandIn {

    /** One stand-in host's answers: path is "/p?q" as the app asked for it. */
    public interface Route { MockResponse serve(RecordedRequest r, String path) throws Exception; }

    /** Every request seen, as "METHOD scheme://host/path?q". */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private static StandIn running;

    /** Starts the stand-ins once; later calls return the running one. */
    public static synchronized StandIn start() throws Exception {
        if (running == null) running = new StandIn();
        return running;
    }

    private StandIn() throws Exception {
        Backend.register(this);
        Weather.register(this);
        Chat.register(this);
        Catalogue.register(this);
        Dispatcher d = new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                if ("CONNECT".equals(r.getMethod())) {
                    seen.add("CONNECT " + r.getRequestLine().split(" ")[1]);
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                // "/p?q" after a CONNECT, "http://h/p?q" through the plain proxy
                String target = r.getRequestLine().split(" ")[1];
                String host = r.getHeader("Host").replaceFirst(":\\d+$", "");
                String path = target.startsWith("/") ? target
                        : target.substring(target.indexOf('/', target.indexOf("//") + 2));
                seen.add(r.getMethod() + (r.getHandshake() != null ? " https://" : " http://") + host + path);
                Route route = routes.get(host);
                try {
                    MockResponse m = route == null ? null : route.serve(r, path);
                    return m != null ? m : new MockResponse().setResponseCode(404)
                            .setBody("no stand-in route: " + host + path);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
            // Read before each request; only a CONNECT acts on it (the tunnel ends, TLS starts).
            @Override public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        http.setDispatcher(d);
        https.setDispatcher(d);
        https.useHttps(serverContext().getSocketFactory(), true);
        https.setProtocols(List.of(Protocol.HTTP_1_1));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http.start(lo, Integer.getInteger("http.proxyPort"));
        https.start(lo, Integer.getInteger("https.proxyPort"));
    }

    /** Serves the given hosts with one route. */
    public void route(Route r, String... hosts) { for (String h : hosts) routes.put(h, r); }

    /** A file of stubs/data (-Dstandin.data). */
    public static File data(String name) { return new File(System.getProperty("standin.data"), name); }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(String.valueOf(body));
    }

    /** Server side of TLS: the same PKCS12 the JVM trusts (-Djavax.net.ssl.trustStore). */
    private static SSLContext serverContext() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
