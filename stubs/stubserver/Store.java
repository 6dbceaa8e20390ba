// Stand-in for the app's HAL+JSON server, for local runs and tests: the data files and the in-memory state.
package stubserver;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final int PAST_DAYS = 7, FUTURE_DAYS = 14;
    static final long DAY_MS = 24L * 3600 * 1000;

    static final class User { String username, password, pin, name, email; List<String> channels; }
    static final class Channel { String id, title, type, epg, stream; int number; boolean listed; List<String> access, categories, players; }
    static final class Category { String id, name, color, parent; int level, order; List<String> usage; }
    static final class Provider { String id, name; boolean locked, explicit; }
    static final class Vod {
        String id, title, year, length, ageRating, description, plot, actors, director, provider, access;
        String seriesId, seriesTitle; int season, episode, popularity, added; boolean trailer;
        List<String> categories; JsonNode products;
    }
    static final class Program {
        String id, title, description, category; Channel channel; long start, end; int popularity;
    }
    static final class Device { String id, user, title, name, type, pushToken; Map<String, Object> lastIntent; }
    /** A user's record (one program) or schedule (every program with the same channel and title) subscription. */
    static final class Sub { String id, user, kind, programId, channelId, title, target; }
    static final class Session {
        String id, user, kind, mediaId, title; long start, end, lengthMs, position; boolean live, expired, catchup;
    }
    static final class Token { String value, user, deviceId, deviceType; boolean elevated; long expires; }

    final ObjectMapper json = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true); // data files start with a comment
    final List<User> users = new ArrayList<>();
    final List<Channel> channels = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<Provider> providers = new ArrayList<>();
    final List<Vod> vods = new ArrayList<>();
    final List<Device> devices = new ArrayList<>();
    final JsonNode menu, schedule;

    final List<Sub> subs = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Long> bookmarks = new HashMap<>();
    private int counter;

    private LocalDate programDay;
    private List<Program> programList = Collections.emptyList();
    private Map<String, Program> programIndex = Collections.emptyMap();

    Store() throws IOException {
        for (JsonNode n : load("users")) {
            User u = new User();
            u.username = n.path("username").asText(); u.password = n.path("password").asText();
            u.pin = n.path("pin").asText(); u.name = n.path("name").asText(); u.email = n.path("email").asText();
            u.channels = strings(n.path("channels"));
            users.add(u);
        }
        for (JsonNode n : load("channels")) {
            Channel c = new Channel();
            c.id = n.path("id").asText(); c.title = n.path("title").asText(); c.type = n.path("type").asText();
            c.epg = n.path("epg").asText(); c.stream = n.path("stream").asText(); c.number = n.path("number").asInt();
            c.listed = n.path("listed").asBoolean(); c.access = strings(n.path("access")); c.categories = strings(n.path("categories"));
            c.players = strings(n.path("players"));
            channels.add(c);
        }
        for (JsonNode n : load("categories")) {
            Category c = new Category();
            c.id = n.path("id").asText(); c.name = n.path("name").asText(); c.color = n.path("color").asText();
            c.level = n.path("level").asInt(); c.order = n.path("order").asInt(); c.usage = strings(n.path("usage"));
            c.parent = n.path("parent").asText(null);
            categories.add(c);
        }
        for (JsonNode n : load("providers")) {
            Provider p = new Provider();
            p.id = n.path("id").asText(); p.name = n.path("name").asText();
            p.locked = n.path("locked").asBoolean(); p.explicit = n.path("explicit").asBoolean();
            providers.add(p);
        }
        for (JsonNode n : load("vod")) {
            Vod v = new Vod();
            v.id = n.path("id").asText(); v.title = n.path("title").asText(); v.year = n.path("year").asText();
            v.length = n.path("length").asText(); v.ageRating = n.path("age_rating").asText();
            v.description = n.path("description").asText(); v.plot = n.path("plot").asText();
            v.actors = n.path("actors").asText(); v.director = n.path("director").asText();
            v.provider = n.path("provider").asText(); v.access = n.path("access").asText();
            v.popularity = n.path("popularity").asInt(); v.added = n.path("added").asInt();
            v.trailer = n.path("trailer").asBoolean(); v.categories = strings(n.path("categories"));
            v.products = n.path("products");
            JsonNode s = n.path("series");
            if (s.isObject()) {
                v.seriesId = s.path("id").asText(); v.seriesTitle = s.path("title").asText();
                v.season = s.path("season").asInt(); v.episode = s.path("episode").asInt();
            }
            vods.add(v);
        }
        for (JsonNode n : load("devices")) {
            Device d = new Device();
            d.id = n.path("id").asText(); d.user = n.path("user").asText(); d.title = n.path("title").asText();
            d.name = n.path("name").asText(); d.type = n.path("type").asText();
            devices.add(d);
        }
        menu = load("menu");
        schedule = load("programs");
        LocalDate today = LocalDate.now(ZONE);
        for (JsonNode n : load("recordings")) {
            String id = programId(n.path("channel").asText(), today.plusDays(n.path("day").asInt()), n.path("time").asText());
            Program p = program(id);
            if (p != null) addSub(n.path("user").asText(), "record", p, n.path("target").asText());
        }
    }

    private JsonNode load(String name) throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/data/" + name + ".json")) {
            if (in == null) throw new IOException("missing data file " + name + ".json on the class path");
            return json.readTree(in);
        }
    }

    private static List<String> strings(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (JsonNode n : array) out.add(n.asText());
        return out;
    }

    synchronized String nextId(String prefix) { return prefix + (++counter); }

    static String programId(String channel, LocalDate day, String time) {
        return channel + "-" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + time.replace(":", "");
    }

    /** Programs of every channel for the past and coming days, laid out from the schedule around today. */
    synchronized List<Program> programs() {
        LocalDate today = LocalDate.now(ZONE);
        if (!today.equals(programDay)) {
            List<Program> list = new ArrayList<>();
            Map<String, Program> index = new HashMap<>();
            for (Channel c : channels) {
                JsonNode slots = schedule.path(c.id);
                int n = slots.size();
                for (LocalDate d = today.minusDays(PAST_DAYS); !d.isAfter(today.plusDays(FUTURE_DAYS)); d = d.plusDays(1)) {
                    for (int i = 0; i < n; i++) {
                        JsonNode s = slots.get(i);
                        LocalTime from = LocalTime.parse(s.path("time").asText());
                        LocalDate endDay = i + 1 < n ? d : d.plusDays(1);
                        LocalTime to = LocalTime.parse(slots.get((i + 1) % n).path("time").asText());
                        Program p = new Program();
                        p.id = programId(c.id, d, s.path("time").asText());
                        p.channel = c; p.title = s.path("title").asText(); p.description = s.path("description").asText();
                        p.category = s.path("category").asText(); p.popularity = s.path("popularity").asInt();
                        p.start = d.atTime(from).atZone(ZONE).toInstant().toEpochMilli();
                        p.end = endDay.atTime(to).atZone(ZONE).toInstant().toEpochMilli();
                        list.add(p);
                        index.put(p.id, p);
                    }
                }
            }
            programList = list; programIndex = index; programDay = today;
        }
        return programList;
    }

    synchronized Program program(String id) { programs(); return programIndex.get(id); }

    User user(String name) {
        for (User u : users) if (u.username.equals(name)) return u;
        return null;
    }
    Channel channel(String id) { for (Channel c : channels) if (c.id.equals(id)) return c; return null; }
    Category category(String id) { for (Category c : categories) if (c.id.equals(id)) return c; return null; }
    Provider provider(String id) { for (Provider p : providers) if (p.id.equals(id)) return p; return null; }
    Vod vod(String id) { for (Vod v : vods) if (v.id.equals(id)) return v; return null; }

    synchronized Device device(String idOrName) {
        for (Device d : devices) if (d.id.equals(idOrName)) return d;
        for (Device d : devices) if (d.name.split(";")[0].equalsIgnoreCase(idOrName)) return d;
        return null;
    }

    synchronized List<Device> devicesOf(String user) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices) if (d.user.equals(user)) out.add(d);
        return out;
    }

    synchronized boolean removeDevice(Device d) { return devices.remove(d); }

    /** Registers (or updates) the device a user signs in from; its id comes from the serial or MAC sent. */
    synchronized Device registerDevice(String user, String serial, String mac, String model, String type) {
        String raw = !serial.isEmpty() ? serial : !mac.isEmpty() ? mac : "unknown";
        String id = "dev-" + raw.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        Device d = device(id);
        if (d == null) { d = new Device(); d.id = id; devices.add(d); }
        d.user = user; d.type = type.isEmpty() ? "android" : type;
        String[] parts = model.split(";");
        String shown = model.trim().isEmpty() ? d.type : (parts[0].trim() + (parts.length > 1 ? " " + parts[1].trim() : "")).trim();
        d.name = shown + ";" + d.type; d.title = "dev:" + shown;
        return d;
    }

    synchronized Token issueToken(String user, String deviceId, String deviceType, boolean elevated) {
        Token t = new Token();
        t.value = (elevated ? "e-" : "t-") + UUID.randomUUID().toString().replace("-", "");
        t.user = user; t.deviceId = deviceId; t.deviceType = deviceType; t.elevated = elevated;
        t.expires = elevated ? System.currentTimeMillis() + 30 * 60 * 1000L : Long.MAX_VALUE;
        tokens.put(t.value, t);
        return t;
    }

    synchronized Token token(String value) {
        Token t = value == null ? null : tokens.get(value);
        return t != null && t.expires > System.currentTimeMillis() ? t : null;
    }

    synchronized Sub addSub(String user, String kind, Program p, String target) {
        Sub s = new Sub();
        s.id = nextId(kind.equals("record") ? "rec" : "sch");
        s.user = user; s.kind = kind; s.programId = p.id; s.channelId = p.channel.id; s.title = p.title; s.target = target;
        subs.add(s);
        return s;
    }

    synchronized Sub sub(String id) { for (Sub s : subs) if (s.id.equals(id)) return s; return null; }

    synchronized boolean removeSub(Sub s) { return subs.remove(s); }

    synchronized Sub recordSub(String user, Program p) {
        for (Sub s : subs) if (s.kind.equals("record") && s.user.equals(user) && s.programId.equals(p.id)) return s;
        return null;
    }

    synchronized Sub scheduleSub(String user, Program p) {
        for (Sub s : subs)
            if (s.kind.equals("schedule") && s.user.equals(user) && s.channelId.equals(p.channel.id) && s.title.equals(p.title)) return s;
        return null;
    }

    /** Subscriptions of a user that concern this program, record ones first. */
    synchronized List<Sub> subsFor(String user, Program p) {
        List<Sub> out = new ArrayList<>();
        Sub r = recordSub(user, p), s = scheduleSub(user, p);
        if (r != null) out.add(r);
        if (s != null) out.add(s);
        return out;
    }

    synchronized int recordCount(Program p) {
        int n = 0;
        for (Sub s : subs) if (s.kind.equals("record") && s.programId.equals(p.id)) n++;
        return n;
    }

    static boolean catchup(Channel c) { return c.access.contains("catchup"); }

    /** A user has a recording of a program they recorded, of a started program their schedule covers,
     *  and of every ended program of the last days on a catch-up channel. */
    boolean hasRecording(String user, Program p) {
        long now = System.currentTimeMillis();
        return recordSub(user, p) != null
                || (scheduleSub(user, p) != null && p.start <= now)
                || (catchup(p.channel) && p.end <= now && p.start >= now - PAST_DAYS * DAY_MS);
    }

    /** Where the recording is kept: "network" unless the user recorded it on a device. */
    String recordTarget(String user, Program p) {
        Sub r = recordSub(user, p);
        return r != null ? r.target : "network";
    }

    synchronized Session addSession(Session s) {
        s.id = nextId("s");
        Long bookmark = bookmarks.get(s.user + "|" + s.kind + "|" + s.mediaId);
        s.position = s.live || bookmark == null ? 0 : bookmark;
        sessions.put(s.id, s);
        return s;
    }

    synchronized Session session(String id) { return sessions.get(id); }

    synchronized void bookmark(Session s, long positionMs) {
        s.position = Math.max(0, positionMs);
        if (!s.live) bookmarks.put(s.user + "|" + s.kind + "|" + s.mediaId, s.position);
    }

    /** How a user may watch a VOD item: "open", "service", or null (a rental, which never gets paid here). */
    String vodAccess(Vod v) {
        if (v.access.equals("open") || v.access.equals("service")) return v.access;
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
