// Part of the stand-in for the app's web service (for tests and local runs).
package gvstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small HTTP server that answers the app's service calls from the in-memory state in Store.
 * Calls are routed by the last path segment under any path that contains "wcfJsonGV.svc/".
 * GET replies are wrapped as {"MethodResult": value}; POST replies are the handler's object.
 */
public class StubServer {
    static final String SVC = "wcfJsonGV.svc/";

    /** A GET method: the decoded query parameters in, the value to wrap out. */
    public interface Get {
        JsonElement call(Map<String, String> q);
    }

    /** A POST method: the JSON body in, the bare reply out. */
    public interface Post {
        JsonElement call(JsonObject body);
    }

    /** A plain page outside the service path: query in, HTML out (null = 404). */
    public interface Page {
        String call(Map<String, String> q);
    }

    /** A number of the home screen (GetMainPendientes) for a user row and a company NIF. */
    public interface Counter {
        double count(JsonObject user, String nif);
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Get> gets = new HashMap<>();
    private final Map<String, Post> posts = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, Counter> counters = new LinkedHashMap<>();
    private final ThreadLocal<String> base = new ThreadLocal<>();
    private final Store store;
    private final HttpServer http;
    private String servicePath;

    private StubServer(int port) throws IOException {
        store = Store.load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // One line per area.
        MainMethods.register(this);
        GastosMethods.register(this);
        AnticiposMethods.register(this);
        InformesMethods.register(this);
        ViajesMethods.register(this);
    }

    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Serves the methods only under this path, the app's own; without it, under any path that holds SVC. */
    public void servicePath(String path) {
        servicePath = path;
    }

    public Store store() {
        return store;
    }

    public void get(String method, Get handler) {
        gets.put(method, handler);
    }

    public void post(String method, Post handler) {
        posts.put(method, handler);
    }

    public void page(String path, Page handler) {
        pages.put(path, handler);
    }

    /** Sets the home-screen counter of that key; a later call replaces it. */
    public void counter(String key, Counter counter) {
        counters.put(key, counter);
    }

    public Map<String, Counter> counters() {
        return counters;
    }

    /** "http://host:port" as the current request reached this server (its Host header). */
    public String baseUrl() {
        String b = base.get();
        return b != null ? b : "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            base.set(host != null ? "http://" + host : null);
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (servicePath != null ? !path.startsWith(servicePath) : !path.contains(SVC)) {
                Page page = pages.get(path);
                String html = page == null ? null : page.call(q);
                if (html == null) send(ex, 404, "text/html", "<html><body>Not found</body></html>");
                else send(ex, 200, "text/html", html);
            } else {
                String method = path.substring(path.lastIndexOf('/') + 1);
                if (post && posts.containsKey(method)) {
                    JsonObject body = JsonParser.parseReader(
                            new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                    send(ex, 200, "application/json", gson.toJson(posts.get(method).call(body)));
                } else if (!post && gets.containsKey(method)) {
                    JsonObject reply = new JsonObject();
                    reply.add(method + "Result", gets.get(method).call(q));
                    send(ex, 200, "application/json", gson.toJson(reply));
                } else {
                    send(ex, 404, "application/json", "{\"error\":\"unknown method " + method + "\"}");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"error\":\"" + e + "\"}");
        } finally {
            base.remove();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return q;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("Stand-in service on http://127.0.0.1:" + server.port() + "/");
    }
}
