// Stand-in for the app's HAL+JSON server, for local runs and tests: builds the HAL representations of one request.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Store.map;

/**
 * Representations as seen by one request: hrefs start from the request's Host, and the user, device type and
 * elevated (PIN) access come from its token, or are the first user of the data for a request without one.
 * Nested objects never hold a JSON null, and top-level arrays hold objects only (the app's HAL reader needs both).
 */
final class Hal {
    static final String P = "http://api.hbx.fi/a/xrtv/profiles/";
    static final String P_CH = P + "media/channel/", P_PR = P + "media/program/", P_RC = P + "media/recording/",
            P_VD = P + "media/vod/", P_CT = P + "media/category/", P_PV = P + "media/provider/", P_POSTER = P + "image/poster/",
            P_BUCKET = P + "bucket/group/", P_ACCESS_CONDITIONAL = P + "access/conditional/", P_ACCESS_GENERIC = P + "access/generic/",
            P_PRODUCT = P + "product/ondemand/", P_SUBSCRIPTION = P + "subscription/schedule/", P_AUTORECORD = P + "auto_recorded/schedule/";

    final Store st;
    final String origin; // http://host:port
    final Store.Token token;
    final Store.User user;
    final String deviceType;
    final boolean elevated;
    boolean extended; // "view=extended": media carry the user's devices with push links

    Hal(Store st, String origin, Store.Token token) {
        this.st = st;
        this.origin = origin;
        this.token = token;
        this.user = token != null && st.user(token.user) != null ? st.user(token.user) : st.users.get(0);
        this.deviceType = token != null && token.deviceType != null ? token.deviceType : "android";
        this.elevated = token != null && token.elevated;
    }

    String api(String path) { return origin + "/api" + path; }
    String img(String name) { return origin + "/img/" + name + ".png"; }
    String query(String params) { return api("/xrtv/media/query" + (params.isEmpty() ? "" : "?" + params)); }
    String channelHref(Store.Channel c) { return api("/xrtv/media/channels/" + c.id); }
    String programHref(Store.Program p, boolean recording) { return api("/xrtv/media/" + (recording ? "recordings/" : "programs/") + p.id); }
    String vodHref(Store.Vod v) { return api("/xrtv/media/vod/" + v.id); }

    boolean mayOpen(Store.Provider p) { return p == null || !p.locked || elevated; }

    static Map<String, Object> link(String href, Object... attrs) {
        Map<String, Object> l = map(attrs);
        Map<String, Object> out = map("href", href);
        out.putAll(l);
        return out;
    }

    /** A resource: its links first, then the properties. */
    static Map<String, Object> res(Map<String, Object> links, Object... props) {
        Map<String, Object> r = map("_links", links);
        r.putAll(map(props));
        return r;
    }

    @SuppressWarnings("unchecked")
    static void embed(Map<String, Object> r, String rel, Object value) {
        ((Map<String, Object>) r.computeIfAbsent("_embedded", k -> new LinkedHashMap<String, Object>())).put(rel, value);
    }

    static Map<String, Object> meta(Object... data) { return map("data", map(data)); }
    static Map<String, Object> value(String v) { return map("value", v); }
    static String iso(long ms) { return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(ms).atZone(Store.ZONE)); }
    /** An ISO-8601 duration such as PT1H30M (whole seconds). */
    static String period(long ms) {
        long sec = Math.max(0, ms / 1000), h = sec / 3600, m = sec / 60 % 60, s = sec % 60;
        return "PT" + (h > 0 ? h + "H" : "") + (m > 0 ? m + "M" : "") + (s > 0 || sec == 0 ? s + "S" : "");
    }

    // ---- entry points ----

    Map<String, Object> root() {
        Map<String, Object> links = map("self", link(api("")),
                "hbx:authentication-client", link(api("/hbx/authentication/client")),
                "xrtv:media", link(api("/xrtv/media")), "xrtv:me", link(api("/xrtv/me")),
                "xrtv:menu", link(api("/xrtv/menu")), "xrtv:menus", link(api("/xrtv/menus")),
                "xrtv:devices", link(api("/xrtv/devices")), "xrtv:query", link(query("")));
        Store.Device current = currentDevice();
        if (current != null) links.put("xrtv:device", link(api("/xrtv/devices/" + current.id), "title", current.title));
        Map<String, Object> r = res(links);
        embed(r, "hbx:authenticate-client-form", map("href", api("/hbx/authentication/client"), "method", "POST",
                "type", "application/json", "template", map("action", "update"),
                "properties", map("username", map("type", "string"), "password", map("type", "string"))));
        return r;
    }

    /** The device of the request's sign-in, else the user's first device that is not a set-top box. */
    Store.Device currentDevice() {
        if (token != null && token.deviceId != null && st.device(token.deviceId) != null) return st.device(token.deviceId);
        List<Store.Device> own = st.devicesOf(user.username);
        for (Store.Device d : own) if (!d.type.equals("stb")) return d;
        return own.isEmpty() ? null : own.get(0);
    }

    /** The user, with their record and schedule subscriptions embedded. */
    Map<String, Object> me() {
        Map<String, Object> r = res(map("self", link(api("/xrtv/me"))), "username", user.username, "name", user.name, "email", user.email);
        List<Object> subs = new ArrayList<>();
        synchronized (st) {
            for (Store.Sub s : st.subs) if (s.user.equals(user.username)) subs.add(subscription(s));
        }
        if (!subs.isEmpty()) embed(r, "xrtv:subscription", subs);
        return r;
    }

    Map<String, Object> menu(String selfPath, String rel) {
        List<Object> items = new ArrayList<>();
        for (JsonNode n : st.menu) items.add(menuItem(n));
        Map<String, Object> r = res(map("self", link(api(selfPath))));
        embed(r, rel, items);
        return r;
    }

    Map<String, Object> menuItem(JsonNode n) {
        String name = n.path("name").asText();
        Map<String, Object> r = res(map("self", link(api("/xrtv/menu/" + name))), "menu", n.path("menu").asText(), "name", name);
        embed(r, "xrtv:image", Arrays.asList(map("src", img("menu-" + name))));
        embed(r, "xrtv:component", Arrays.asList(map("name", n.path("component").asText(), "identifier", name,
                "settings", st.json.convertValue(n.path("settings"), Map.class))));
        return r;
    }

    Map<String, Object> media() {
        Map<String, Object> links = map("self", link(api("/xrtv/media")));
        links.putAll(queryLinks());
        List<Object> choices = new ArrayList<>();
        String[][] kinds = {{"vd", "Movies and series"}, {"ch", "Channels"}, {"pr", "Programs"}, {"rc", "Recordings"}};
        for (String[] k : kinds) choices.add(link(api("/xrtv/media/choices/" + k[0]), "name", "profile:" + k[0], "title", k[1]));
        links.put("xrtv:choices", choices);
        return res(links, "options", options(), "query", map("terms", new ArrayList<>()));
    }

    private Map<String, Object> queryLinks() {
        return map("xrtv:query", link(query("")), "xrtv:query-form", link(query("")),
                "xrtv:category-options", link(query("profile=ct&usage=vd")), "xrtv:provider-options", link(query("profile=pv")));
    }

    List<Object> options() {
        List<Object> profiles = new ArrayList<>();
        for (String[] p : new String[][]{{"Movies and series", "vd"}, {"Recordings", "rc"}, {"Programs", "pr"}, {"Channels", "ch"},
                {"Categories", "ct"}, {"Providers", "pv"}}) profiles.add(map("label", p[0], "value", p[1]));
        List<Object> orders = new ArrayList<>();
        for (String[] o : new String[][]{{"Latest", "latest"}, {"Oldest", "oldest"}, {"Most popular", "popularity"}, {"Title", "title"},
                {"Series", "series"}, {"Most recorded", "most-recorded"}}) orders.add(map("label", o[0], "value", o[1]));
        return new ArrayList<>(Arrays.asList(
                map("name", "profile", "multiple", true, "options", profiles),
                map("name", "category", "list", "xrtv:category-options"),
                map("name", "provider", "list", "xrtv:provider-options"),
                map("name", "order", "options", orders),
                map("name", "title")));
    }

    // ---- query results ----

    Map<String, Object> queryResult(Query q, Query.Result r) {
        Map<String, Object> links = map("self", link(query(q.toParams(q.page, q.view))));
        if (q.page < r.totalPages) links.put("next", link(query(q.toParams(q.page + 1, q.view))));
        if (q.page > 1) links.put("previous", link(query(q.toParams(Math.min(q.page - 1, r.totalPages), q.view))));
        links.put("first", link(query(q.toParams(1, q.view))));
        links.put("last", link(query(q.toParams(r.totalPages, q.view))));
        links.putAll(queryLinks());
        List<Object> views = new ArrayList<>();
        for (String v : new String[]{"extended", "full", "partial", "link"}) views.add(link(query(q.toParams(q.page, v)), "name", v));
        links.put("xrtv:views", views);
        Map<String, Object> res = res(links, "query", q.echo(), "options", options(),
                "page", map("size", q.limit, "number", q.page, "totalElements", r.total, "totalPages", r.totalPages));
        List<Object> items = new ArrayList<>();
        List<Object> providers = new ArrayList<>();
        for (Object o : r.page) {
            if (o instanceof Query.Bucket) items.add(bucket((Query.Bucket) o, q));
            else if (q.view.equals("link")) items.add(((Map<?, ?>) item((Query.Hit) o).get("_links")).get("self"));
            else {
                Map<String, Object> item = item((Query.Hit) o);
                items.add(item);
                if (((Query.Hit) o).o instanceof Store.Provider) providers.add(item);
            }
        }
        if (r.buckets) embed(res, "xrtv:media-bucket", items);
        else if (q.view.equals("link")) links.put("xrtv:media-item", items);
        else embed(res, "xrtv:media-item", items);
        if (!providers.isEmpty()) embed(res, "xrtv:provider-option", providers); // the app also reads providers under this rel
        return res;
    }

    Map<String, Object> item(Query.Hit h) {
        switch (h.kind) {
            case "ch": return channel((Store.Channel) h.o);
            case "pr": return program((Store.Program) h.o, false);
            case "rc": return program((Store.Program) h.o, true);
            case "vd": return vod((Store.Vod) h.o);
            case "ct": return category((Store.Category) h.o);
            default: return provider((Store.Provider) h.o);
        }
    }

    Map<String, Object> bucket(Query.Bucket b, Query q) {
        Query inner = q.copyWithout("group");
        inner.terms.add(new Query.Term(b.keyType, b.keyTerm, "must"));
        String href = query(inner.toParams(1, q.view.equals("link") ? "full" : q.view));
        Map<String, Object> r = res(map("self", link(href, "profile", P_BUCKET, "title", b.key), "xrtv:media", link(href, "title", b.key)),
                "key", b.key, "count", String.valueOf(b.items.size()), "query", inner.echo());
        List<Object> top = new ArrayList<>();
        for (Query.Hit h : b.items.subList(0, Math.min(3, b.items.size()))) top.add(item(h));
        embed(r, "xrtv:top-hit", top);
        return r;
    }

    // ---- media ----

    Map<String, Object> channel(Store.Channel c) {
        String self = channelHref(c);
        Map<String, Object> links = map("self", link(self, "profile", P_CH, "title", c.title, "name", c.id), "xrtv:logo", link(img("logo-" + c.id)));
        if (c.stream.equals("direct")) links.put("xrtv:playbackuri", link(origin + "/hls/live/" + c.id + "/index.m3u8"));
        if (c.stream.equals("session")) links.put("xrtv:playback-session", link(self + "/session"));
        List<Object> access = new ArrayList<>();
        for (String a : c.access) access.add(link(a.equals("open-md-ch") ? self : query("profile=rc&channel=" + c.id), "name", a));
        if (!access.isEmpty()) links.put("xrtv:access", access);
        Map<String, Object> r = res(links, "name", c.title, "title", c.title, "datalistTerm", c.id);
        embed(r, "xrtv:meta", meta("title", value(c.title), "epg_channel_id", c.epg, "channel_type", c.type, "channel_number", c.number));
        embed(r, "xrtv:media-category", categories(c.categories));
        embed(r, "xrtv:image", Arrays.asList(res(map("self", link(img("logo-large-" + c.id), "profile", P_POSTER, "name", "large"),
                "describes", link(img("logo-large-" + c.id))), "type", "logo", "alt", c.title)));
        addDevices(r, "channels", c.id);
        return r;
    }

    /** A program, or (asRecording) the user's recording of it. */
    Map<String, Object> program(Store.Program p, boolean asRecording) {
        String u = user.username;
        long now = System.currentTimeMillis();
        Store.Channel c = p.channel;
        boolean recordable = !c.stream.equals("none");
        Map<String, Object> links = map("self", link(programHref(p, asRecording), "profile", asRecording ? P_RC : P_PR, "title", p.title),
                "xrtv:media-channel", link(channelHref(c), "name", c.title, "title", c.title),
                "xrtv:poster", link(img("program-" + p.category)));
        if (!asRecording && st.hasRecording(u, p)) links.put("xrtv:media-recording", link(programHref(p, true)));
        if (asRecording && p.start <= now && st.recordTarget(u, p).equals("network")) {
            links.put("xrtv:playback-session", link(programHref(p, true) + "/session"));
        }
        Map<String, Object> r = res(links, "name", p.title, "title", p.title);
        embed(r, "xrtv:meta", meta("title", value(p.title), "start", iso(p.start), "end", iso(p.end), "length", period(p.end - p.start),
                "description", value(p.description), "epg_channel_id", c.epg));
        embed(r, "xrtv:media-category", categories(Arrays.asList(p.category)));
        List<Object> subs = new ArrayList<>();
        for (Store.Sub s : st.subsFor(u, p)) subs.add(subscription(s));
        if (c.access.contains("autorec")) {
            subs.add(res(map("self", link(channelHref(c), "profile", P_AUTORECORD, "name", "autorecord-channel")), "name", c.title));
        }
        if (!subs.isEmpty()) embed(r, "xrtv:subscription", subs);
        if (!asRecording && recordable && p.end > now && st.recordSub(u, p) == null) {
            embed(r, "xrtv:record-intent-form", Arrays.asList(targetForm(programHref(p, false) + "/record", "record", p, true)));
        }
        if (recordable && st.scheduleSub(u, p) == null) {
            embed(r, asRecording ? "xrtv:record-subscription-form" : "xrtv:schedule-subscription-form",
                    Arrays.asList(targetForm(programHref(p, asRecording) + "/subscribe", "subscribe", p, false)));
        }
        addDevices(r, asRecording ? "recordings" : "programs", p.id);
        return r;
    }

    /** Record (one program) or subscribe (the series) form; its target options are the network and the user's set-top boxes. */
    private Map<String, Object> targetForm(String href, String action, Store.Program p, boolean withSchema) {
        List<Object> options = new ArrayList<>();
        options.add(map("label", "network", "value", "network", "href", query("profile=rc&record-subscription=favorite")));
        for (Store.Device d : st.devicesOf(user.username)) {
            if (d.type.equals("stb")) options.add(map("label", d.name.split(";")[0], "value", "device:" + d.id, "href", api("/xrtv/devices/" + d.id)));
        }
        Map<String, Object> form = map("href", href, "method", "POST", "type", "application/json",
                "template", map("action", action, "media", p.id),
                "properties", map("target", map("type", "string", "options", options)));
        if (withSchema) form.put("schema", map("definitions", map("mediaTargetAction", map("required", Arrays.asList("action", "media", "target")))));
        return form;
    }

    Map<String, Object> subscription(Store.Sub s) {
        Store.Device d = s.target.startsWith("device:") ? st.device(s.target.substring(7)) : null;
        Map<String, Object> links = map("self", link(api("/xrtv/subscriptions/" + s.id), "profile", P_SUBSCRIPTION,
                        "name", s.kind.equals("record") ? "favorite-record" : "favorite-schedule", "title", s.title),
                "xrtv:record-location", d != null ? link(api("/xrtv/devices/" + d.id), "title", d.name.split(";")[0])
                        : link(query("profile=rc&record-subscription=favorite"), "title", "network"));
        if (s.kind.equals("record")) links.put("xrtv:media-recording", link(api("/xrtv/media/recordings/" + s.programId)));
        return res(links, "name", s.title, "kind", s.kind, "target", s.target, "channel", s.channelId);
    }

    Map<String, Object> vod(Store.Vod v) {
        String self = vodHref(v);
        Store.Provider pv = st.provider(v.provider);
        String access = st.vodAccess(v);
        Map<String, Object> links = map("self", link(self, "profile", P_VD, "title", v.title), "xrtv:poster", link(img("poster-" + v.id)),
                "xrtv:media-provider", link(api("/xrtv/media/providers/" + pv.id), "title", pv.name, "name", pv.id));
        if (access != null) links.put("xrtv:playback-session", link(self + "/session"));
        if (v.trailer) links.put("xrtv:trailer-playback-session", link(self + "/trailer"));
        if (access == null && v.products.size() > 0) links.put("xrtv:express-purchase-form", link(self + "/purchase"));
        Map<String, Object> r = res(links, "name", v.title, "title", v.title, "access", access);
        embed(r, "xrtv:meta", meta("title", value(v.title), "year", v.year, "description", value(v.description), "plot", value(v.plot),
                "actors", value(v.actors), "director", value(v.director), "age_rating", v.ageRating, "length", v.length));
        embed(r, "xrtv:media-category", categories(v.categories));
        embed(r, "xrtv:image", Arrays.asList(res(map("self", link(img("poster-" + v.id), "profile", P_POSTER, "name", "poster"),
                "describes", link(img("poster-" + v.id))), "type", "poster", "alt", v.title)));
        List<Object> products = new ArrayList<>();
        for (int i = 0; i < v.products.size(); i++) {
            JsonNode p = v.products.get(i);
            products.add(res(map("self", link(self + "/purchase?product=p" + i, "profile", P_PRODUCT, "name", "one-time:" + p.path("period").asText())),
                    "name", p.path("name").asText(), "pricing", map("formattedPrice", p.path("price").asText())));
        }
        if (!products.isEmpty()) embed(r, "xrtv:product", products);
        addDevices(r, "vod", v.id);
        return r;
    }

    List<Object> categories(List<String> ids) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) if (st.category(id) != null) out.add(category(st.category(id)));
        return out;
    }

    Map<String, Object> category(Store.Category c) {
        Map<String, Object> r = res(map("self", link(api("/xrtv/media/categories/" + c.id), "profile", P_CT, "title", c.name)),
                "name", c.name, "title", c.name, "datalistTerm", c.id);
        embed(r, "xrtv:meta", meta("title", value(c.name), "color", c.color, "order_index", c.order, "level", c.level));
        return r;
    }

    Map<String, Object> provider(Store.Provider p) {
        String self = api("/xrtv/media/providers/" + p.id);
        boolean locked = !mayOpen(p); // with the elevated token the provider is open
        Map<String, Object> r = res(map("self", link(self, "profile", P_PV, "title", p.name), "xrtv:logo", link(img("provider-" + p.id))),
                "name", p.name, "datalistTerm", p.id, "locked", locked);
        Map<String, Object> accessLinks = locked
                ? map("self", link(self + "/auth", "profile", P_ACCESS_CONDITIONAL, "name", "cn-listed-md-pv"), "xrtv:conditional-auth-form", link(self + "/auth"))
                : map("self", link(self, "profile", P_ACCESS_GENERIC, "name", "gn-listed-md-pv"));
        embed(r, "xrtv:access", Arrays.asList(res(accessLinks, "name", locked ? "PIN code" : "open")));
        return r;
    }

    // ---- forms ----

    private Map<String, Object> jwtTemplate(Object... payload) {
        return map("template", map("header", map("alg", "HS256", "typ", "JWT", "kid", "user-pin"), "payload", map(payload)));
    }

    /** The provider's PIN form (AuthIntentForm): posts the template fields and a JWT signed with the user's PIN. */
    Map<String, Object> authForm(Store.Provider p) {
        String href = api("/xrtv/media/providers/" + p.id + "/auth");
        return res(map("self", link(href)), "href", href, "method", "POST", "type", "application/x-www-form-urlencoded", "jwtKeyId", "user-pin",
                "template", map("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer", "provider", p.id),
                "properties", map("assertion", jwtTemplate("sub", user.username, "aud", p.id)));
    }

    /** The rental form (PurchaseIntentForm). */
    Map<String, Object> purchaseForm(Store.Vod v) {
        String href = vodHref(v) + "/purchase";
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < v.products.size(); i++) {
            JsonNode p = v.products.get(i);
            options.add(map("label", p.path("name").asText() + ", " + p.path("price").asText(), "value", "p" + i));
        }
        return res(map("self", link(href)), "href", href, "method", "POST", "type", "application/json", "jwtKeyId", "user-pin",
                "template", map("media", v.id, "credentials", map()),
                "properties", map("assertion", jwtTemplate("sub", user.username, "media", v.id),
                        "product", map("options", options), "voucher", map("type", "string")));
    }

    // ---- sessions and devices ----

    String streamUrl(Store.Session s) { return origin + "/hls/" + s.id + "/index.m3u8"; }

    Map<String, Object> session(Store.Session s) {
        String self = api("/xrtv/sessions/" + s.id);
        Map<String, Object> r = res(map("self", link(self, "title", s.title), "xrtv:playbackuri", link(streamUrl(s))),
                "constraints", map("skipForwardAllowed", !s.live && !s.catchup, "isTimeshifting", s.live,
                        "start", String.valueOf(s.start), "end", String.valueOf(s.end), "position", period(s.position)));
        String[][] forms = {{"xrtv:bookmark-form", "bookmark", "position"}, {"xrtv:extend-form", "extend", "length"}, {"xrtv:expire-form", "expire", "position"}};
        for (String[] f : forms) {
            embed(r, f[0], map("href", self + "/" + f[1], "method", "POST", "type", "application/vnd.xrtv.session-" + f[1] + "+json",
                    "template", map("session", s.id), "properties", map(f[2], map("type", "string", "format", "duration"))));
        }
        return r;
    }

    Map<String, Object> device(Store.Device d) {
        Map<String, Object> r = res(map("self", link(api("/xrtv/devices/" + d.id), "profile", "", "title", d.title, "name", d.id),
                        "xrtv:notification-token", link(api("/xrtv/devices/" + d.id + "/token"))),
                "deviceId", d.id, "id", d.id, "name", d.name, "title", d.title, "type", d.type, "pushToken", d.pushToken);
        if (d.lastIntent != null) r.put("lastIntent", d.lastIntent);
        return r;
    }

    Map<String, Object> devices() {
        List<Object> links = new ArrayList<>(), items = new ArrayList<>();
        for (Store.Device d : st.devicesOf(user.username)) {
            links.add(link(api("/xrtv/devices/" + d.id), "title", d.title, "name", d.id));
            items.add(device(d));
        }
        Map<String, Object> r = res(map("self", link(api("/xrtv/devices")), "xrtv:device", links));
        embed(r, "xrtv:device", items);
        return r;
    }

    /** In the extended view, media carry the user's devices, each with a link that pushes this media to it. */
    private void addDevices(Map<String, Object> r, String kind, String id) {
        if (!extended) return;
        List<Object> list = new ArrayList<>();
        for (Store.Device d : st.devicesOf(user.username)) {
            list.add(res(map("self", link(api("/xrtv/devices/" + d.id), "profile", "", "title", d.title),
                            "xrtv:push-intent", link(api("/xrtv/devices/" + d.id + "/push/" + kind + "/" + id))),
                    "deviceId", d.id, "id", d.id, "name", d.name));
        }
        embed(r, "xrtv:devices", list);
    }
}
