// Stand-in news server for tests and local runs: serves the news JSON API over HTTPS from data.json.
package newsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * A small HTTPS server standing in for the real news host. Each language is served on its own domain
 * (chosen by the Host header); the API host {@code news.example} lists languages, categories and
 * sources. Every request filters, sorts and pages the entries of the data file.
 */
public final class NewsServer {
    private static final String API_HOST = "news.example";
    private static final int PAGE_SIZE = 20, POPULAR_SIZE = 30;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String TEXT = "text/plain; charset=utf-8";

    /**
     * Keeps the server off x25519/x448: with Conscrypt installed first, SunJSSE would take Conscrypt's
     * XDH key pair generator, which rejects its parameters, and drop the handshake. Clients are asked
     * (HelloRetryRequest) for an EC group such as secp256r1 instead.
     */
    private static final AlgorithmConstraints NO_XDH = new AlgorithmConstraints() {
        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            return algorithm == null || !algorithm.toLowerCase(Locale.ROOT).matches("x25519|x448|xdh");
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return true;
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            return permits(primitives, algorithm, parameters);
        }
    };

    private static NewsServer instance;

    // Data model, filled by Gson from data.json.
    static final class Data { List<Lang> languages; }

    static final class Lang {
        String languageCode, language, country, domainToUse, useToRetrieveLists, latestName, mostPopularName;
        String latestFilename, popularFilename;
        List<Category> categories;
        List<Source> sources;
        List<Entry> entries;
    }

    static final class Category {
        int sectionID, depth;
        Integer parentSectionID;
        String title, htmlFilename, availableUntil;
        boolean highlight;
    }

    static final class Source { int sourceID; String sourceName; }

    static final class Entry {
        int articleID, sectionID, sourceID, minutesAgo, views;
        String title, author, shortDescription, picture;
        boolean highlight, clickTracking;
    }

    private final List<Lang> langs;
    private final Path picsDir;
    private final HttpsServer server;
    private final List<String> log = new ArrayList<>();
    private final AtomicInteger nextArticleId;
    // Entries are minutesAgo older than this, so an entry keeps one date in every response, as on a real server.
    private final long started = System.currentTimeMillis();

    private NewsServer(Path dataFile, Path keyStore) throws Exception {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            langs = GSON.fromJson(r, Data.class).languages;
        }
        langs.forEach(l -> l.entries = new CopyOnWriteArrayList<>(l.entries)); // addEntry runs during requests
        picsDir = dataFile.toAbsolutePath().getParent().resolve("pics");
        nextArticleId = new AtomicInteger(1 + langs.stream().flatMap(l -> l.entries.stream())
                .mapToInt(e -> e.articleID).max().orElse(0));

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setAlgorithmConstraints(NO_XDH);
                params.setSSLParameters(p);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "news-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        Thread starter = new Thread(server::start, "news-server-start");
        starter.setDaemon(true); // the dispatcher thread inherits this, so the server never keeps a JVM alive
        starter.start();
        starter.join();
    }

    /**
     * Builds the TLS context with SunJSSE. Under Robolectric, Conscrypt is the first provider and a JDK
     * HttpsServer would reset every connection, so it is taken out while the context is initialised.
     */
    private static SSLContext sslContext(Path keyStore) throws Exception {
        char[] pass = "changeit".toCharArray();
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
    }

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized NewsServer start() {
        if (instance == null) {
            String keyStore = System.getProperty("newsserver.keystore");
            String data = System.getProperty("newsserver.data", "stubs/news-server/data.json");
            if (keyStore == null) throw new IllegalStateException("system property newsserver.keystore is not set");
            try {
                instance = new NewsServer(Path.of(data), Path.of(keyStore));
            } catch (Exception e) {
                throw new IllegalStateException("news server could not start: " + e, e);
            }
        }
        return instance;
    }

    /** Every request since start or the last clear, as host + path + ("?" + raw query). */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    public synchronized void clearRequests() {
        log.clear();
    }

    /** Adds an entry to the language served on {@code domain}; returns its new, unique articleID. */
    public int addEntry(String domain, int sectionId, int sourceId, String title, int minutesAgo) {
        Lang lang = langByDomain(domain);
        if (lang == null) throw new IllegalArgumentException("unknown domain " + domain);
        Entry e = new Entry();
        e.articleID = nextArticleId.getAndIncrement();
        e.sectionID = sectionId;
        e.sourceID = sourceId;
        e.title = title;
        e.shortDescription = title;
        e.author = "Test Author";
        e.picture = "";
        e.minutesAgo = minutesAgo;
        lang.entries.add(e);
        return e.articleID;
    }

    /** Removes an entry that {@link #addEntry} added, so the shared data is as before. */
    public void removeEntry(String domain, int articleId) {
        langByDomain(domain).entries.removeIf(e -> e.articleID == articleId);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("News server listening on https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = hostOf(ex.getRequestHeaders().getFirst("Host"));
            String path = Objects.requireNonNullElse(ex.getRequestURI().getRawPath(), "/");
            String rawQuery = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                log.add(host + path + (rawQuery != null ? "?" + rawQuery : ""));
            }
            if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                send(ex, 405, TEXT, "method not allowed");
                return;
            }
            try {
                route(ex, host, path, query(rawQuery));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, TEXT, e.toString());
            }
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        Lang lang = langByDomain(host);
        boolean api = host.equals(API_HOST);
        if (lang == null && !api) {
            send(ex, 404, TEXT, "unknown host");
        } else if (api && (path.equals("/api/") || path.equals("/api"))) {
            api(ex, q);
        } else if (path.equals("/search.cfm")) {
            Lang l = lang != null ? lang : english();
            String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            feed(ex, l, text.isEmpty() ? List.of()
                    : newestFirst(l.entries.stream().filter(e -> e.title.toLowerCase(Locale.ROOT).contains(text))));
        } else if (path.equals("/click")) {
            send(ex, 200, TEXT, "ok");
        } else if (path.startsWith("/pics/")) {
            String file = path.substring("/pics/".length());
            Path p = picsDir.resolve(file);
            if (file.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") && Files.isRegularFile(p)) {
                send(ex, 200, "image/png", Files.readAllBytes(p));
            } else {
                send(ex, 404, TEXT, "no such picture");
            }
        } else if (path.matches("/(m/|amp/)?article/\\d{1,9}") || path.matches("/(m/)?s/\\d{1,9}")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            Entry e = findEntry(lang, Integer.parseInt(id));
            html(ex, e != null ? e.title : "Article " + id);
        } else if (path.equals("/feedback")) {
            html(ex, "Feedback");
        } else if (path.endsWith("/json-private")) {
            entries(ex, lang, path, q);
        } else {
            send(ex, 404, TEXT, "not found");
        }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        Lang lang = langs.stream().filter(l -> l.useToRetrieveLists.equals(q.get("usedLanguage"))).findFirst().orElse(null);
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        switch (q.getOrDefault("act", "")) {
            case "listLanguages":
                langs.forEach(l -> list.add(pick(l, "country", "domainToUse", "language", "languageCode",
                        "latestName", "mostPopularName", "useToRetrieveLists")));
                data.add("supportedLanguages", list);
                break;
            case "listCategories":
                for (Category c : lang == null ? List.<Category>of() : lang.categories) {
                    JsonObject o = pick(c, "depth", "highlight", "htmlFilename", "parentSectionID", "sectionID", "title");
                    if (c.availableUntil != null) o.addProperty("availableUntil", c.availableUntil);
                    list.add(o);
                }
                data.add("categories", list);
                break;
            case "listSources":
                (lang == null ? List.<Source>of() : lang.sources).forEach(s -> list.add(pick(s, "sourceID", "sourceName")));
                data.add("newsSources", list);
                break;
            default:
                send(ex, 404, TEXT, "unknown act");
                return;
        }
        json(ex, data);
    }

    /** {@code /<htmlFilename>[/<page>]/json-private}: latest, popular or a category with its subcategories. */
    private void entries(HttpExchange ex, Lang domainLang, String path, Map<String, String> q) throws IOException {
        String[] parts = path.substring(1).split("/");
        String name = parts[0];
        // news.example itself has no language: the English one, or else any that has this list.
        Lang lang = domainLang != null ? domainLang : langByFilename(name);
        Category cat = lang == null ? null
                : lang.categories.stream().filter(c -> c.htmlFilename.equals(name)).findFirst().orElse(null);
        boolean known = lang != null && (cat != null || name.equals(lang.latestFilename) || name.equals(lang.popularFilename));
        if (!known || parts.length < 2 || parts.length > 3 || (parts.length == 3 && !parts[1].matches("[1-9]\\d{0,5}"))) {
            send(ex, 404, TEXT, "no such list");
            return;
        }
        Set<Integer> hidden = new HashSet<>();
        for (String s : q.getOrDefault("jsonHideSections", "").split(",")) {
            if (s.trim().matches("-?\\d{1,9}")) hidden.add(Integer.parseInt(s.trim()));
        }
        Stream<Entry> visible = lang.entries.stream().filter(e -> !inTree(lang, e.sectionID, hidden::contains));
        List<Entry> result;
        if (name.equals(lang.popularFilename)) {
            result = visible.sorted(Comparator.comparingInt((Entry e) -> -e.views).thenComparingInt(e -> e.articleID))
                    .limit(POPULAR_SIZE).collect(Collectors.toList());
        } else {
            if (cat != null) visible = visible.filter(e -> inTree(lang, e.sectionID, id -> id == cat.sectionID));
            List<Entry> all = newestFirst(visible);
            int page = parts.length == 3 ? Integer.parseInt(parts[1]) : 1;
            int from = Math.min((page - 1) * PAGE_SIZE, all.size());
            result = all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
        }
        feed(ex, lang, result);
    }

    /** True if the section or one of its ancestor sections matches. */
    private static boolean inTree(Lang lang, int sectionId, IntPredicate match) {
        Integer id = sectionId;
        for (int depth = 0; id != null && depth < 20; depth++) {
            if (match.test(id)) return true;
            Integer parent = null;
            for (Category c : lang.categories) {
                if (c.sectionID == id) parent = c.parentSectionID;
            }
            id = parent;
        }
        return false;
    }

    /** Newest first; among entries of equal age the later-added one first. */
    private static List<Entry> newestFirst(Stream<Entry> entries) {
        return entries.sorted(Comparator.comparingInt((Entry e) -> e.minutesAgo).thenComparingInt(e -> -e.articleID))
                .collect(Collectors.toList());
    }

    private void feed(HttpExchange ex, Lang lang, List<Entry> entries) throws IOException {
        long now = started;
        String base = "https://" + lang.domainToUse;
        JsonArray list = new JsonArray();
        for (Entry e : entries) {
            int id = e.articleID;
            String pic = e.picture == null || e.picture.isEmpty() ? "" : base + "/pics/" + e.picture;
            JsonObject o = pick(e, "author", "title", "shortDescription");
            o.addProperty("publishedDateJS", DATE.format(Instant.ofEpochMilli(now - e.minutesAgo * 60_000L)));
            o.addProperty("articleID", id);
            o.addProperty("sectionID", e.sectionID);
            o.addProperty("sourceID", e.sourceID);
            o.addProperty("highlight", e.highlight);
            o.addProperty("link", base + "/click?article=" + id);
            o.addProperty("mobileLink", base + "/click?article=" + id + "&mobile=1");
            o.addProperty("originalURL", base + "/article/" + id);
            o.addProperty("originalMobileURL", base + "/m/article/" + id);
            o.addProperty("ampURL", base + "/amp/article/" + id);
            o.addProperty("shareURL", base + "/s/" + id);
            o.addProperty("mobileShareURL", base + "/m/s/" + id);
            o.addProperty("picture", pic);
            o.addProperty("originalPicture", pic);
            o.addProperty("favicon", base + "/pics/favicon.png");
            if (e.clickTracking) o.addProperty("clickTrackingLink", base + "/click?article=" + id + "&tracked=1");
            list.add(o);
        }
        JsonObject feed = new JsonObject();
        feed.add("entries", list);
        JsonObject data = new JsonObject();
        data.add("feed", feed);
        json(ex, data);
    }

    // ---- responses ----

    private static void html(HttpExchange ex, String title) throws IOException {
        String t = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t
                + "</title></head><body><h1>" + t + "</h1><p>Stand-in page of the local news server.</p></body></html>");
    }

    private static void json(HttpExchange ex, JsonObject responseData) throws IOException {
        JsonObject root = new JsonObject();
        root.add("responseData", responseData);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(root));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- helpers ----

    /** The named fields of a data object, in the given order (null values kept as JSON null). */
    private static JsonObject pick(Object source, String... fields) {
        JsonObject all = GSON.toJsonTree(source).getAsJsonObject(), out = new JsonObject();
        for (String f : fields) out.add(f, all.get(f));
        return out;
    }

    private static String hostOf(String header) {
        if (header == null) return "";
        String h = header.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) return h.substring(0, h.indexOf(']') + 1); // IPv6 literal
        int colon = h.indexOf(':');
        return colon >= 0 ? h.substring(0, colon) : h;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.putIfAbsent(decode(eq >= 0 ? pair.substring(0, eq) : pair), eq >= 0 ? decode(pair.substring(eq + 1)) : "");
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // malformed escape: taken as it is
        }
    }

    private Lang langByDomain(String domain) {
        return langs.stream().filter(l -> l.domainToUse.equalsIgnoreCase(domain)).findFirst().orElse(null);
    }

    private Lang english() {
        return langs.stream().filter(l -> l.languageCode.startsWith("en")).findFirst().orElse(langs.get(0));
    }

    private Lang langByFilename(String name) {
        return Stream.concat(Stream.of(english()), langs.stream())
                .filter(l -> name.equals(l.latestFilename) || name.equals(l.popularFilename)
                        || l.categories.stream().anyMatch(c -> c.htmlFilename.equals(name)))
                .findFirst().orElse(null);
    }

    private Entry findEntry(Lang preferred, int id) {
        return Stream.concat(Stream.ofNullable(preferred), langs.stream()).flatMap(l -> l.entries.stream())
                .filter(e -> e.articleID == id).findFirst().orElse(null);
    }
}
