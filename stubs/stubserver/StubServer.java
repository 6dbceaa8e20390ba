// Stand-in for the app's HAL+JSON server, for local runs and tests: the HTTP server on 127.0.0.1 and its routes.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static stubserver.Store.map;

/**
 * A small working stand-in for the app's HAL+JSON server. It listens on 127.0.0.1 only. Start it with
 * {@link #start(int)} (0 picks a free port); the app's root URL is {@link #getBaseUrl()} + "/api".
 */
public final class StubServer {
    private static final Pattern API_KEY = Pattern.compile("apikey=\"([^\"]*)\"");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.\\-]+(:\\d+)?");

    private final HttpServer http;
    private final ExecutorService pool;
    private volatile Store store;
    private final ObjectMapper json = new ObjectMapper();
    private volatile boolean menuShown = true;

    private StubServer(int port) throws IOException {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:PORT (the app's service URL; its API root is this + "/api"). */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test hook: back to the data as loaded, so each test sees the same server. */
    public void reset() {
        try {
            store = new Store();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Query.defaultLimit = Query.PAGE_SIZE;
    }

    /** Test hook: the page size of queries that give no limit, as another server may page. */
    public void setPageSize(int size) {
        Query.defaultLimit = size;
    }

    /** Test hook: false makes the menu routes answer 404, as a server without a menu. */
    public void setMenuShown(boolean shown) {
        menuShown = shown;
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    /** An answer with a status, a JSON body (or none) and an optional Location. */
    private static final class Reply {
        final int status; final Object body; String location;
        Reply(int status, Object body) { this.status = status; this.body = body; }
    }

    private static Reply ok(Object body) { return new Reply(200, body); }
    private static Reply error(int status, String message) { return new Reply(status, map("message", message, "logref", "status-" + status)); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/hls/") || path.startsWith("/img/")) {
                serveMedia(ex, path);
                return;
            }
            Reply reply;
            try {
                reply = route(ex, path);
            } catch (IllegalArgumentException e) {
                reply = error(400, e.getMessage());
            } catch (RuntimeException e) {
                reply = error(500, "Server error: " + e);
            }
            byte[] body = reply.body == null ? new byte[0] : json.writeValueAsBytes(reply.body);
            ex.getResponseHeaders().set("Content-Type", "application/hal+json; charset=UTF-8");
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
            ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private Hal context(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !HOST.matcher(host).matches()) host = "127.0.0.1:" + getPort();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : API_KEY.matcher(auth);
        Hal h = new Hal(store, "http://" + host, m != null && m.find() ? store.token(m.group(1)) : null);
        h.extended = ex.getRequestURI().getRawQuery() != null && ex.getRequestURI().getRawQuery().contains("view=extended");
        return h;
    }

    /** Matches path segments; "*" stands for any one segment. */
    private static boolean at(String[] s, String... pattern) {
        if (s.length != pattern.length) return false;
        for (int i = 0; i < s.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) return false;
        return true;
    }

    private Reply route(HttpExchange ex, String rawPath) throws IOException {
        String method = ex.getRequestMethod();
        String[] s = rawPath.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < s.length; i++) s[i] = Query.decode(s[i]);
        Hal h = context(ex);
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
        String rawQuery = ex.getRequestURI().getRawQuery();

        if (at(s, "api") && get) return ok(h.root());
        if (at(s, "api", "hbx", "authentication", "client") && post) return login(ex, h);
        if (at(s, "api", "xrtv", "me") && get) return ok(h.me());
        if (!menuShown && s.length >= 3 && at(Arrays.copyOf(s, 3), "api", "xrtv", "menu")) return error(404, "No menu");
        if (!menuShown && at(s, "api", "xrtv", "menus")) return error(404, "No menu");
        if (at(s, "api", "xrtv", "menu") && get) return ok(h.menu("/xrtv/menu", "xrtv:menu-node"));
        if (at(s, "api", "xrtv", "menus") && get) return ok(h.menu("/xrtv/menus", "xrtv:menu"));
        if (at(s, "api", "xrtv", "menu", "*") && get) {
            for (JsonNode n : store.menu) if (n.path("name").asText().equals(s[3])) return ok(h.menuItem(n));
            return error(404, "No menu item " + s[3]);
        }
        if (at(s, "api", "xrtv", "media") && get) return ok(h.media());
        // The media root carries "query" and "options" like a query result, and the app posts searches to it as well.
        if ((at(s, "api", "xrtv", "media", "query") && (get || post)) || (at(s, "api", "xrtv", "media") && post)) {
            Query q = new Query();
            q.addParams(rawQuery);
            if (post) {
                byte[] body = body(ex);
                if (body.length > 0 && new String(body, StandardCharsets.UTF_8).trim().length() > 0) q.addBody(jsonBody(body));
            }
            return ok(h.queryResult(q, q.run(store, h)));
        }
        if (at(s, "api", "xrtv", "media", "choices", "*") && get) {
            Query q = new Query();
            q.terms.add(new Query.Term("profile", s[4], null));
            q.addParams(rawQuery);
            return ok(h.queryResult(q, q.run(store, h)));
        }
        if (at(s, "api", "xrtv", "media", "hacks", "intent", "command", "*") && post) return voiceCommand(ex, h, s[6]);
        if (s.length >= 5 && at(Arrays.copyOf(s, 3), "api", "xrtv", "media")) return media(ex, h, s, method);
        if (at(s, "api", "xrtv", "subscriptions", "*")) {
            Store.Sub sub = store.sub(s[3]);
            if (sub == null || !sub.user.equals(h.user.username)) return error(404, "No subscription " + s[3]);
            if (get) return ok(h.subscription(sub));
            if (delete) { store.removeSub(sub); return new Reply(204, null); }
        }
        if (s.length >= 4 && at(Arrays.copyOf(s, 3), "api", "xrtv", "sessions")) return sessionForm(ex, h, s, method);
        if (at(s, "api", "xrtv", "devices") && get) return ok(h.devices());
        if (s.length >= 4 && at(Arrays.copyOf(s, 3), "api", "xrtv", "devices")) return device(ex, h, s, method);
        return error(404, "Not found: " + method + " " + rawPath);
    }

    // ---- sign-in ----

    private Reply login(HttpExchange ex, Hal h) throws IOException {
        JsonNode b = jsonBody(body(ex));
        Store.User u = store.user(b.path("username").asText());
        if (u == null || !u.password.equals(b.path("password").asText())) return error(401, "Wrong username or password");
        String type = b.path("device_type").asText("android");
        Store.Device d = store.registerDevice(u.username, b.path("device_serial").asText(""), b.path("mac").asText(""),
                b.path("device_model").asText(""), type);
        Store.Token t = store.issueToken(u.username, d.id, d.type, false);
        // The application-access authority is a licence decision of the real service; this stand-in never grants it.
        return ok(map("access_token", t.value, "token_type", "HBX-TOKEN", "username", u.username,
                "authorities", Arrays.asList("(GrantedRole USER)", "(GrantedDevice " + d.type + ")")));
    }

    // ---- media resources: /api/xrtv/media/{channels,programs,recordings,vod,categories,providers}/ID[/action] ----

    private Reply media(HttpExchange ex, Hal h, String[] s, String method) throws IOException {
        String kind = s[3], id = s[4], action = s.length > 5 ? s[5] : "";
        if (s.length > 6) return error(404, "Not found");
        boolean get = method.equals("GET"), post = method.equals("POST");
        switch (kind) {
            case "channels": {
                Store.Channel c = store.channel(id);
                if (c == null) return error(404, "No channel " + id);
                if (action.isEmpty() && get) return ok(h.channel(c));
                if (action.equals("session") && (get || post)) return startSession(h, "channel", c.id, post);
                break;
            }
            case "programs":
            case "recordings": {
                Store.Program p = store.program(id);
                boolean rec = kind.equals("recordings");
                if (p == null || (rec && !store.hasRecording(h.user.username, p))) {
                    return post ? error(400, "No " + (rec ? "recording " : "program ") + id) : error(404, "No " + (rec ? "recording " : "program ") + id);
                }
                if (action.isEmpty() && get) return ok(h.program(p, rec));
                if (action.isEmpty() && rec && method.equals("DELETE")) {
                    Store.Sub sub = store.recordSub(h.user.username, p);
                    if (sub == null) return error(404, "Nothing of yours to delete: " + id + " is a catch-up or series recording");
                    store.removeSub(sub);
                    return new Reply(204, null);
                }
                if (action.equals("record") && !rec && post) return record(ex, h, p, "record");
                if (action.equals("subscribe") && post) return record(ex, h, p, "schedule");
                if (action.equals("session") && rec && (get || post)) return startSession(h, "recording", p.id, post);
                break;
            }
            case "vod": {
                Store.Vod v = store.vod(id);
                if (v == null) return error(404, "No VOD item " + id);
                if (!h.mayOpen(store.provider(v.provider))) return error(403, "Enter the PIN code of " + store.provider(v.provider).name + " first");
                if (action.isEmpty() && get) return ok(h.vod(v));
                if ((action.equals("session") || action.equals("trailer")) && (get || post)) return startSession(h, action.equals("trailer") ? "trailer" : "vod", v.id, post);
                if (action.equals("purchase") && get) {
                    if (store.vodAccess(v) != null || v.products.size() == 0) return error(404, v.title + " needs no rental");
                    return ok(h.purchaseForm(v));
                }
                if (action.equals("purchase") && post) return purchase(ex, h, v);
                break;
            }
            case "categories": {
                Store.Category c = store.category(id);
                if (c == null) return error(404, "No category " + id);
                if (action.isEmpty() && get) return ok(h.category(c));
                break;
            }
            case "providers": {
                Store.Provider p = store.provider(id);
                if (p == null) return error(404, "No provider " + id);
                if (action.isEmpty() && get) return ok(h.provider(p));
                if (action.equals("auth") && get && p.locked) return ok(h.authForm(p));
                if (action.equals("auth") && post && p.locked) return pinAuth(ex, h, p);
                break;
            }
            default:
                return error(404, "Not found");
        }
        return error(405, "Request method '" + method + "' not supported here");
    }

    /** Record form (kind "record") or subscribe form (kind "schedule") of a program. */
    private Reply record(HttpExchange ex, Hal h, Store.Program p, String kind) throws IOException {
        JsonNode b = jsonBody(body(ex));
        String target = b.path("target").asText("");
        boolean deviceTarget = target.startsWith("device:") && store.device(target.substring(7)) != null
                && store.device(target.substring(7)).user.equals(h.user.username);
        if (!target.equals("network") && !deviceTarget) return error(400, "Choose where to record (target)");
        if (p.channel.stream.equals("none")) return error(403, p.channel.title + " is not part of your subscription");
        String u = h.user.username;
        if (kind.equals("record")) {
            if (p.end <= System.currentTimeMillis()) return error(400, p.title + " has already ended");
            if (store.recordSub(u, p) != null) return error(400, p.title + " is already being recorded");
            store.addSub(u, "record", p, target);
            Reply r = new Reply(201, h.program(p, true));
            r.location = h.programHref(p, true);
            return r;
        }
        if (store.scheduleSub(u, p) != null) return error(400, "You already subscribe to " + p.title);
        Store.Sub sub = store.addSub(u, "schedule", p, target);
        Reply r = new Reply(201, h.subscription(sub));
        r.location = h.api("/xrtv/subscriptions/" + sub.id);
        return r;
    }

    // ---- playback sessions ----

    /** POST answers 201 with the session (its xrtv:playbackuri is the stream); GET answers 303 to the stream with the session as body. */
    private Reply startSession(Hal h, String kind, String id, boolean post) {
        long now = System.currentTimeMillis();
        Store.Session s = new Store.Session();
        s.user = h.user.username; s.kind = kind; s.mediaId = id; s.start = now;
        switch (kind) {
            case "channel": {
                Store.Channel c = store.channel(id);
                if (c.stream.equals("none")) return error(403, c.title + " is not part of your subscription");
                s.title = c.title; s.live = true; s.end = now + 4 * 3600 * 1000L;
                break;
            }
            case "recording": {
                Store.Program p = store.program(id);
                if (p.start > now) return error(400, p.title + " has not started yet");
                if (!store.recordTarget(h.user.username, p).equals("network")) return error(400, p.title + " is recorded on your set-top box");
                s.title = p.title; s.lengthMs = p.end - p.start;
                // Catch-up viewing (a recording the user did not make) may not skip forward.
                s.catchup = store.recordSub(h.user.username, p) == null && store.scheduleSub(h.user.username, p) == null;
                break;
            }
            case "trailer": {
                Store.Vod v = store.vod(id);
                if (!v.trailer) return error(404, v.title + " has no trailer");
                s.title = v.title + " (trailer)"; s.lengthMs = 60 * 1000L;
                break;
            }
            default: {
                Store.Vod v = store.vod(id);
                if (store.vodAccess(v) == null) return error(402, "Rent " + v.title + " before watching it");
                s.title = v.title; s.lengthMs = Duration.parse(v.length).toMillis();
            }
        }
        // A stored-media session is a 10-minute lease that the player extends through its extend form.
        if (!s.live) s.end = now + 10 * 60 * 1000L;
        store.addSession(s);
        Reply r = new Reply(post ? 201 : 303, h.session(s));
        r.location = post ? h.api("/xrtv/sessions/" + s.id) : h.streamUrl(s);
        return r;
    }

    /** /api/xrtv/sessions/ID (GET) and its bookmark, extend and expire forms (POST). */
    private Reply sessionForm(HttpExchange ex, Hal h, String[] s, String method) throws IOException {
        Store.Session session = store.session(s[3]);
        if (session == null || !session.user.equals(h.user.username)) return error(404, "No session " + s[3]);
        if (s.length == 4 && method.equals("GET")) return ok(h.session(session));
        if (s.length != 5 || !method.equals("POST")) return error(405, "Request method '" + method + "' not supported here");
        if (session.expired) return error(400, "The session has ended");
        JsonNode b = jsonBody(body(ex));
        long now = System.currentTimeMillis();
        synchronized (store) {
            switch (s[4]) {
                case "bookmark":
                    store.bookmark(session, duration(b, "position"));
                    break;
                case "extend":
                    session.end = Math.min(Math.max(session.end, now) + duration(b, "length"), now + 12 * 3600 * 1000L);
                    break;
                case "expire":
                    if (b.hasNonNull("position")) store.bookmark(session, duration(b, "position"));
                    session.expired = true;
                    session.end = now;
                    break;
                default:
                    return error(404, "No session form " + s[4]);
            }
        }
        return ok(h.session(session));
    }

    private static long duration(JsonNode b, String field) {
        try {
            return Duration.parse(b.path(field).asText()).toMillis();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("\"" + field + "\" must be an ISO-8601 duration such as PT90S");
        }
    }

    // ---- PIN and rental ----

    /**
     * Checks a JWT signed (HS256/384/512) with the UTF-8 bytes of the user's PIN, as the app's forms sign it. The HMAC is
     * checked with the JDK: jjwt 0.7.0 decodes Base64 through javax.xml.bind, which JDK 9 and later no longer have.
     */
    private boolean pinOk(Hal h, String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.trim().split("\\.");
        if (parts.length != 3) return false;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            String alg = json.readTree(b64.decode(parts[0])).path("alg").asText();
            if (!alg.matches("HS(256|384|512)")) return false;
            Mac mac = Mac.getInstance("HmacSHA" + alg.substring(2));
            mac.init(new SecretKeySpec(h.user.pin.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(expected, b64.decode(parts[2]))) return false;
            JsonNode sub = json.readTree(b64.decode(parts[1])).path("sub");
            return sub.isMissingNode() || sub.asText().equals(h.user.username);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private Reply pinAuth(HttpExchange ex, Hal h, Store.Provider p) throws IOException {
        Map<String, String> form = formBody(new String(body(ex), StandardCharsets.UTF_8));
        if (!pinOk(h, form.get("assertion"))) return error(403, "Wrong PIN code");
        Store.Token t = store.issueToken(h.user.username, h.token != null ? h.token.deviceId : null, h.deviceType, true);
        return ok(map("access_token", t.value, "token_type", "HBX-TOKEN", "expires_in", (t.expires - System.currentTimeMillis()) / 1000, "provider", p.id));
    }

    /** Rental never completes here: after the credentials are checked the answer is always "unpaid" (400, an error status whose body the app reads and shows). */
    private Reply purchase(HttpExchange ex, Hal h, Store.Vod v) throws IOException {
        JsonNode b = jsonBody(body(ex));
        JsonNode cred = b.path("credentials");
        if (cred.hasNonNull("assertion") && !pinOk(h, cred.get("assertion").asText())) return error(403, "Wrong PIN code");
        if (!cred.hasNonNull("assertion") && !cred.hasNonNull("voucher")) return error(400, "Give the PIN code or a voucher");
        String product = b.path("product").asText("p0");
        int index = product.matches("p\\d+") ? Integer.parseInt(product.substring(1)) : -1;
        if (index < 0 || index >= v.products.size()) return error(400, "No product " + product + " for " + v.title);
        JsonNode chosen = v.products.get(index);
        return error(400, "Payment was not completed: " + v.title + " (" + chosen.path("name").asText() + ", "
                + chosen.path("price").asText() + ") stays unpaid");
    }

    // ---- devices ----

    private Reply device(HttpExchange ex, Hal h, String[] s, String method) throws IOException {
        Store.Device d = store.device(s[3]);
        if (d == null || !d.user.equals(h.user.username)) return error(404, "No device " + s[3]);
        if (s.length == 4 && method.equals("GET")) return ok(h.device(d));
        if (s.length == 4 && method.equals("DELETE")) { store.removeDevice(d); return new Reply(204, null); }
        if (s.length == 5 && s[4].equals("token") && method.equals("PUT")) {
            String token = jsonBody(body(ex)).path("token").asText("");
            if (token.isEmpty()) return error(400, "\"token\" is missing");
            synchronized (store) { d.pushToken = token; }
            return ok(h.device(d));
        }
        if (s.length == 7 && s[4].equals("push") && method.equals("POST")) {
            List<String> kinds = Arrays.asList("channels", "programs", "recordings", "vod");
            if (!kinds.contains(s[5])) return error(400, "Cannot push " + s[5]);
            String content = h.api("/xrtv/media/" + s[5] + "/" + s[6]);
            synchronized (store) { d.lastIntent = map("action", "play-media", "content", content); }
            return new Reply(202, map("_links", map("self", Hal.link(h.api("/xrtv/devices/" + d.id))),
                    "message", "Sent to " + d.name.split(";")[0], "action", "play-media", "content", content));
        }
        return error(405, "Request method '" + method + "' not supported here");
    }

    private Reply voiceCommand(HttpExchange ex, Hal h, String deviceName) throws IOException {
        JsonNode b = jsonBody(body(ex));
        Store.Device d = store.device(deviceName);
        if (d == null || !d.user.equals(h.user.username)) return error(404, "No device " + deviceName);
        if (!b.path("type").asText().equals("voice-command") || !b.hasNonNull("data")) return error(400, "Expected {\"type\":\"voice-command\",\"data\":...}");
        String command = b.get("data").asText();
        synchronized (store) { d.lastIntent = map("action", "voice-command", "data", command); }
        return new Reply(202, map("_links", map("self", Hal.link(h.api("/xrtv/devices/" + d.id))),
                "message", "Sent to " + d.name.split(";")[0] + ": " + command, "device", d.id, "command", command));
    }

    // ---- streams and images ----

    private void serveMedia(HttpExchange ex, String path) throws IOException {
        String[] s = path.substring(1).split("/");
        byte[] body = null;
        String type = "application/vnd.apple.mpegurl";
        long now = System.currentTimeMillis();
        if (s.length == 2 && s[0].equals("img") && s[1].matches("[A-Za-z0-9._-]+\\.png")) {
            body = Streams.png(s[1]);
            type = "image/png";
        } else if (s.length == 4 && s[1].equals("live")) {
            Store.Channel c = store.channel(s[2]);
            if (c != null && c.stream.equals("direct")) body = stream(s[3], Streams.livePlaylist(now), Long.MAX_VALUE);
        } else if (s.length == 3) {
            Store.Session session = store.session(s[1]);
            if (session != null && !session.expired && session.end > now) {
                body = stream(s[2], session.live ? Streams.livePlaylist(now) : Streams.vodPlaylist(session.lengthMs),
                        session.live ? Long.MAX_VALUE : (session.lengthMs + Streams.SEGMENT_SECONDS * 1000L - 1) / (Streams.SEGMENT_SECONDS * 1000L));
            }
        }
        if (body != null && s[s.length - 1].endsWith(".ts")) type = "video/mp2t";
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (body == null) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            body = json.writeValueAsBytes(map("message", "No such stream or image (or the session has ended)"));
            ex.sendResponseHeaders(404, body.length);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
        }
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The playlist for "index.m3u8", or segment N for "N.ts" when N is below the segment count. */
    private static byte[] stream(String file, String playlist, long segments) {
        if (file.equals("index.m3u8")) return playlist.getBytes(StandardCharsets.UTF_8);
        if (file.matches("\\d{1,12}\\.ts")) {
            long n = Long.parseLong(file.substring(0, file.length() - 3));
            if (n < segments) return Streams.segment(n);
        }
        return null;
    }

    // ---- request bodies ----

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private JsonNode jsonBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return json.createObjectNode();
        try {
            return json.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException("The body is not JSON");
        }
    }

    private static Map<String, String> formBody(String text) {
        Map<String, String> out = new java.util.HashMap<>();
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(Query.decode(pair.substring(0, eq)), Query.decode(pair.substring(eq + 1)));
        }
        return out;
    }
}
