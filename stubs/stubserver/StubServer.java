// Stand-in for the app's backend (API root /api/) and the nugg.ad server (/nugg), served on localhost
// from the JSON files of a data directory (stubs/server-data); every request is recorded for tests.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Marker in the data files replaced by "http://<Host header>" in every JSON answer. */
    static final String SERVER_MARKER = "{server}";

    /** One received request: endpoint is the path after "/api/" or "/nugg/" (e.g. "feed", "rc"). */
    public static final class Recorded {
        public final String method, path, endpoint, token;
        public final Map<String, String> query, form;

        Recorded(String method, String path, String endpoint, String token, Map<String, String> query, Map<String, String> form) {
            this.method = method; this.path = path; this.endpoint = endpoint; this.token = token;
            this.query = query; this.form = form;
        }

        /** Query and form parameters together. */
        public Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>(query);
            all.putAll(form);
            return all;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params();
        }
    }

    /** An answer: status, content type, body. */
    static final class Reply {
        final int status; final String type; final byte[] body;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return json(status, o);
        }

        static Reply wrap(String key, JsonElement value) {
            JsonObject o = new JsonObject();
            o.add(key, value);
            return json(200, o);
        }
    }

    private final HttpServer http;
    private final List<Recorded> recorded = Collections.synchronizedList(new ArrayList<>());
    final AppApi api;
    final NuggApi nugg;

    private StubServer(int port, File dataDir) throws IOException {
        api = new AppApi(dataDir);
        nugg = new NuggApi(this, readJson(new File(dataDir, "nugg.json")));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts a server on localhost:port (0 picks a free port, see port()). */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer server = new StubServer(port, dataDir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Recorded> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    /** The parameters (query and form) of each request received on an endpoint, e.g. "rc", "ut", "feed", "login". */
    public List<Map<String, String>> requests(String endpoint) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Recorded r : requests()) {
            if (r.endpoint.equals(endpoint)) out.add(r.params());
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> query = parseParams(ex.getRequestURI().getRawQuery());
            Map<String, String> form = "POST".equals(method)
                    ? parseParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new LinkedHashMap<>();
            String prefix = path.startsWith("/api/") ? "/api/" : path.startsWith("/nugg/") ? "/nugg/" : null;
            Recorded r = new Recorded(method, path, prefix == null ? path : path.substring(prefix.length()),
                    ex.getRequestHeaders().getFirst("NM-Access-Token"), query, form);
            recorded.add(r);
            if ("/api/".equals(prefix)) {
                reply = api.handle(r);
            } else if ("/nugg/".equals(prefix)) {
                reply = nugg.handle(r);
            } else {
                reply = Reply.error(404, "unknown path " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        byte[] body = reply.body;
        if (reply.type.startsWith("application/json")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            body = new String(body, StandardCharsets.UTF_8).replace(SERVER_MARKER, base).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Runs the server alone: java stubserver.StubServer [port [dataDir]] (8780, stubs/server-data). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server-data");
        start(port, dataDir);
        System.out.println("Stub server on http://localhost:" + port + "/ (api/, nugg/), data " + dataDir);
    }
}
