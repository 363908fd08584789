// Stand-in for the app's backend API (fr.torrolix.helpers.UrlHelper's endpoints under /api/): feed, articles,
// config, covers, images, login, accounts and rates, answered from articles.json, config.json and users.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AppApi {
    static final int PAGE_SIZE = 4;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern ARTICLE = Pattern.compile("articles/(\\d+)(/rate)?");
    /** NewspaperConfiguration.coverUrl: covers/{slug}/{yyyy-MM-dd}.jpg, or covers/default.jpg. */
    private static final Pattern COVER = Pattern.compile("covers/(?:([^/]+)/\\d{4}-\\d{2}-\\d{2}|default)\\.(?:jpg|png)");

    private final Map<Integer, JsonObject> articles = new LinkedHashMap<>();
    private final JsonObject config, users;
    private final byte[] png;
    /** Accounts by email: those of users.json, then those created through /accounts. */
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** Per article id: {likes, dislikes}. */
    private final Map<Integer, int[]> rates = new HashMap<>();

    AppApi(File dataDir) throws IOException {
        for (JsonElement e : StubServer.readJson(new File(dataDir, "articles.json")).getAsJsonArray("articles")) {
            articles.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        config = StubServer.readJson(new File(dataDir, "config.json"));
        users = StubServer.readJson(new File(dataDir, "users.json"));
        for (JsonElement e : users.getAsJsonArray("users")) accounts.put(e.getAsJsonObject().get("email").getAsString(), e.getAsJsonObject());
        png = Files.readAllBytes(new File(dataDir, "placeholder.png").toPath());
    }

    synchronized StubServer.Reply handle(StubServer.Recorded r) {
        String e = r.endpoint;
        Matcher m = ARTICLE.matcher(e), c = COVER.matcher(e);
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        if (get && e.equals("feed")) return feed(r.query);
        if (get && e.equals("config")) return StubServer.Reply.json(200, config);
        if (get && e.startsWith("images/") && e.endsWith(".png")) return new StubServer.Reply(200, "image/png", png);
        if (get && c.matches()) {
            return c.group(1) == null || newspaper(c.group(1)) != null
                    ? new StubServer.Reply(200, "image/png", png) : StubServer.Reply.error(404, "unknown newspaper " + c.group(1));
        }
        if (post && e.equals("login")) return login(r.form);
        if (post && e.equals("accounts")) return createAccount(r.form);
        if (m.matches() && (m.group(2) == null ? get : post)) {
            JsonObject article = articles.get(Integer.parseInt(m.group(1)));
            if (article == null) return StubServer.Reply.error(404, "unknown article " + m.group(1));
            return m.group(2) == null ? StubServer.Reply.wrap("article", article) : rate(article, r.form.get("action"));
        }
        return StubServer.Reply.error(404, "unknown endpoint " + r.method + " " + e);
    }

    // ---- feed

    private StubServer.Reply feed(Map<String, String> q) {
        String filter = q.getOrDefault("filter", "home");
        List<String> values = q.getOrDefault("values", "").isEmpty() ? List.of() : Arrays.asList(q.get("values").split(","));
        int page;
        try {
            page = Integer.parseInt(q.getOrDefault("page", "1"));
        } catch (NumberFormatException ex) {
            return StubServer.Reply.error(400, "bad page");
        }
        if (!filter.equals("home") && !filter.equals("thematic") && !filter.equals("city")) {
            return StubServer.Reply.error(400, "unknown filter " + filter);
        }
        if (page < 1) return StubServer.Reply.error(400, "bad page");

        // Newest first; sponsored articles (type native_ad) go with every feed, the others only when they match.
        List<JsonObject> sorted = new ArrayList<>(articles.values());
        sorted.sort(Comparator.comparing((JsonObject a) -> OffsetDateTime.parse(a.get("publishedAt").getAsString(), DATE)).reversed());
        JsonArray list = new JsonArray(), pinned = new JsonArray(), sponsored = new JsonArray(), videos = new JsonArray();
        List<JsonObject> regular = new ArrayList<>();
        for (JsonObject a : sorted) {
            String type = a.get("type").getAsString();
            if (type.equals("native_ad")) sponsored.add(a);
            if (type.equals("native_ad") || !filter.equals("home") && !hasSlug(a, filter.equals("thematic") ? "thematics" : "cities", values)) continue;
            if (type.equals("pinned")) pinned.add(a);
            else regular.add(a);
            if (a.get("format").getAsString().equals("video")) videos.add(a);
        }
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, regular.size()); i++) list.add(regular.get(i));

        JsonObject out = new JsonObject();
        out.add("articles", list);
        out.add("pinned", pinned);
        out.add("sponsored", sponsored);
        if (videos.size() > 0) {
            JsonObject block = new JsonObject();
            block.addProperty("title", "Vidéos");
            block.add("articles", videos);
            out.add("videos", block);
        }
        return StubServer.Reply.json(200, out);
    }

    private static boolean hasSlug(JsonObject article, String key, List<String> slugs) {
        for (JsonElement item : article.getAsJsonArray(key)) {
            if (slugs.contains(item.getAsJsonObject().get("slug").getAsString())) return true;
        }
        return false;
    }

    // ---- rates

    private StubServer.Reply rate(JsonObject article, String action) {
        if (!"like".equals(action) && !"dislike".equals(action)) return StubServer.Reply.error(400, "action must be like or dislike");
        int id = article.get("id").getAsInt();
        int[] counts = rates.computeIfAbsent(id, k -> new int[2]);
        counts["like".equals(action) ? 0 : 1]++;
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("likes", counts[0]);
        out.addProperty("dislikes", counts[1]);
        return StubServer.Reply.json(200, out);
    }

    // ---- users

    private StubServer.Reply login(Map<String, String> form) {
        JsonObject account = accounts.get(form.getOrDefault("email", ""));
        if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            return StubServer.Reply.error(401, "wrong email or password");
        }
        return StubServer.Reply.wrap("user", user(account));
    }

    private StubServer.Reply createAccount(Map<String, String> form) {
        for (String key : new String[]{"email", "password", "purchaseToken", "productId"}) {
            if (form.getOrDefault(key, "").isEmpty()) return StubServer.Reply.error(400, "missing " + key);
        }
        String email = form.get("email");
        if (accounts.containsKey(email)) return StubServer.Reply.error(409, "account exists: " + email);
        JsonArray newspapers = users.getAsJsonObject("products").getAsJsonArray(form.get("productId"));
        if (newspapers == null) return StubServer.Reply.error(400, "unknown product " + form.get("productId"));

        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", form.get("password"));
        account.addProperty("purchaseToken", form.get("purchaseToken"));
        account.add("subscriptions", newspapers.deepCopy());
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"title", "name", "givenname", "company"}) profile.addProperty(key, "");
        account.add("profile", profile);
        accounts.put(email, account);
        return StubServer.Reply.wrap("user", user(account));
    }

    /** The user JSON: profile, subscribed newspapers, their subscriber editions (oldest first) with articles, a fresh token. */
    private JsonObject user(JsonObject account) {
        JsonObject u = new JsonObject();
        u.addProperty("email", account.get("email").getAsString());
        u.addProperty("token", UUID.randomUUID().toString());
        u.add("profile", account.get("profile"));
        JsonArray subscriptions = new JsonArray();
        List<JsonObject> editions = new ArrayList<>();
        for (JsonElement slug : account.getAsJsonArray("subscriptions")) {
            JsonObject paper = newspaper(slug.getAsString()), out = new JsonObject();
            out.addProperty("slug", slug.getAsString());
            out.addProperty("display", paper.get("display").getAsString());
            JsonArray dates = new JsonArray();
            for (int d = 1 - paper.get("days").getAsInt(); d <= 0; d++) dates.add(day(d));
            out.add("dates", dates);
            subscriptions.add(out);
            for (JsonElement e : users.getAsJsonArray("editions")) {
                JsonObject edition = e.getAsJsonObject();
                if (!edition.get("newspaper").getAsString().equals(slug.getAsString())) continue;
                JsonObject copy = new JsonObject();
                copy.addProperty("id", edition.get("id").getAsString());
                copy.addProperty("label", edition.get("label").getAsString());
                copy.addProperty("publishedAt", day(edition.get("publishedInDays").getAsInt()));
                copy.addProperty("nextDate", day(edition.get("nextInDays").getAsInt()));
                JsonArray list = new JsonArray();
                for (JsonElement id : edition.getAsJsonArray("articles")) list.add(articles.get(id.getAsInt()));
                copy.add("articles", list);
                editions.add(copy);
            }
        }
        editions.sort(Comparator.comparing(ed -> OffsetDateTime.parse(ed.get("publishedAt").getAsString(), DATE)));
        JsonArray editionArray = new JsonArray();
        editions.forEach(editionArray::add);
        u.add("subscriptions", subscriptions);
        u.add("subscriberEditions", editionArray);
        return u;
    }

    /** 06:00 UTC, offset days from today, so the data's relative dates stay in the past or future. */
    private static String day(int offset) {
        return DATE.format(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).plusDays(offset).plusHours(6));
    }

    private JsonObject newspaper(String slug) {
        for (JsonElement e : users.getAsJsonArray("newspapers")) {
            if (e.getAsJsonObject().get("slug").getAsString().equals(slug)) return e.getAsJsonObject();
        }
        return null;
    }
}
