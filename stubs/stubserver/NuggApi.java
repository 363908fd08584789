// Stand-in for the nugg.ad prediction server: rc (prediction + survey), fc (survey counter) and
// ut (user data upload), answered from nugg.json and from what fc/ut received for the same token.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class NuggApi {
    private final StubServer server;
    private final JsonObject data;

    NuggApi(StubServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    StubServer.Reply handle(StubServer.Recorded r) {
        Map<String, String> p = r.query;
        if (!"GET".equals(r.method)) return StubServer.Reply.error(405, "GET only");
        if (p.get("tok") == null || p.get("tok").isEmpty()) return StubServer.Reply.error(400, "missing tok");
        switch (r.endpoint) {
            case "rc": return rc(p);
            case "fc":
                if (!p.containsKey("counter")) return StubServer.Reply.error(400, "missing counter");
                return ok();
            case "ut":
                if (!p.containsKey("dpid")) return StubServer.Reply.error(400, "missing dpid");
                return ok();
            case "survey": // the page of a survey url given by rc
                if (site(p) == null || !site(p).getAsJsonObject("surveys").has(p.getOrDefault("nuggtg", ""))) {
                    return StubServer.Reply.error(404, "unknown survey");
                }
                return new StubServer.Reply(200, "text/html; charset=utf-8", ("<html><body><h1>Survey " + p.get("nuggtg")
                        + "</h1><p>Advertising id " + p.get("tok") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            default: return StubServer.Reply.error(404, "unknown nugg endpoint " + r.endpoint);
        }
    }

    private static StubServer.Reply ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        return StubServer.Reply.json(200, o);
    }

    /** The data of network nuggn and site (app) nuggsid, or null. */
    private JsonObject site(Map<String, String> p) {
        for (JsonElement e : data.getAsJsonArray("sites")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("network").getAsString().equals(p.get("nuggn")) && s.get("site").getAsString().equals(p.get("nuggsid"))) return s;
        }
        return null;
    }

    /** Prediction for network nuggn, site nuggsid, thematic nuggtg (optional) and advertising id tok. */
    private StubServer.Reply rc(Map<String, String> p) {
        JsonObject site = site(p);
        if (site == null) return StubServer.Reply.error(404, "unknown network/site " + p.get("nuggn") + "/" + p.get("nuggsid"));

        String tok = p.get("tok"), thematic = p.getOrDefault("nuggtg", "");
        JsonObject segments = site.getAsJsonObject("segments");
        JsonObject out = new JsonObject();
        out.addProperty("nuggn", p.get("nuggn"));
        out.addProperty("nuggsid", p.get("nuggsid"));
        out.addProperty("thematic", thematic);
        out.add("segments", segments.has(thematic) ? segments.get(thematic) : segments.get("default"));

        // Products uploaded through ut for this advertising id ("products[ab]=3,30" -> "ab": "3,30").
        JsonObject products = new JsonObject();
        int shown = 0;
        boolean completed = false;
        for (StubServer.Recorded r : server.requests()) {
            if (!r.path.startsWith("/nugg/") || !tok.equals(r.query.get("tok"))) continue;
            if ("ut".equals(r.endpoint)) {
                for (Map.Entry<String, String> q : r.query.entrySet()) {
                    if (q.getKey().startsWith("products[") && q.getKey().endsWith("]")) {
                        products.addProperty(q.getKey().substring(9, q.getKey().length() - 1), q.getValue());
                    }
                }
            } else if ("fc".equals(r.endpoint)) {
                if ("99".equals(r.query.get("counter"))) completed = true;
                else shown++;
            }
        }
        out.add("products", products);

        // Survey for this thematic, until the token completed it (fc counter=99) or saw it surveyCap times.
        // The SDK appends "tok=<id>" to it and forwards the answer only when "url" is present: a thematic
        // the site has no segments for gets no "url" key.
        JsonObject surveys = site.getAsJsonObject("surveys");
        boolean survey = surveys.has(thematic) && !completed && shown < site.get("surveyCap").getAsInt();
        if (thematic.isEmpty() || segments.has(thematic)) out.addProperty("url", survey ? surveys.get(thematic).getAsString() : "");
        return StubServer.Reply.json(200, out);
    }
}
