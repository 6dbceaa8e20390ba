// Stand-in for the app's HAL+JSON server, for local runs and tests: reads a MediaQueryFilter and runs it on the data.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A query: terms {type, term, logic} plus limit, view and page. "must" (the default) terms must match, "must-not"
 * terms must not, and of the "should" terms of one type at least one must match. A term that does not apply to a
 * kind of item (e.g. "channel" for a movie) lets it pass. Several values in one term are alternatives.
 */
final class Query {
    static final class Term {
        final String type, term, logic;
        Term(String type, String term, String logic) { this.type = type; this.term = term; this.logic = logic; }
        List<String> values() { return Arrays.asList(term.trim().split("\\s+")); }
    }

    /** One result item: kind is the profile (ch, pr, rc, vd, ct, pv) and o the data object. */
    static final class Hit {
        final String kind; final Object o;
        Hit(String kind, Object o) { this.kind = kind; this.o = o; }
    }

    static final class Bucket {
        final String key, keyType, keyTerm; final List<Hit> items = new ArrayList<>();
        Bucket(String key, String keyType, String keyTerm) { this.key = key; this.keyType = keyType; this.keyTerm = keyTerm; }
    }

    /** One page: items (Hit) or buckets (Bucket), and the totals before paging. */
    static final class Result {
        List<Object> page; int total, totalPages; boolean buckets;
    }

    final List<Term> terms = new ArrayList<>();
    /** The page size of a query that gives no limit: PAGE_SIZE unless a test sets another. */
    static final int PAGE_SIZE = 20;
    static volatile int defaultLimit = PAGE_SIZE;

    int limit = defaultLimit, page = 1;
    String view = "full";

    /** Terms and parameters from an href's query string: type=value or type.logic=value, limit, view, page. */
    void addParams(String rawQuery) {
        if (rawQuery == null) return;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = decode(pair.substring(0, eq)), value = decode(pair.substring(eq + 1));
            if (key.equals("limit") || key.equals("view") || key.equals("page")) param(key, value);
            else {
                int dot = key.lastIndexOf('.');
                terms.add(dot > 0 ? new Term(key.substring(0, dot), value, key.substring(dot + 1)) : new Term(key, value, null));
            }
        }
    }

    /** Terms and parameters from a posted body as MediaQueryFilter writes it. */
    void addBody(JsonNode body) {
        for (JsonNode t : body.path("query").path("terms")) {
            if (!t.hasNonNull("type") || !t.hasNonNull("term")) continue; // e.g. an empty interval term
            terms.add(new Term(t.get("type").asText(), t.get("term").asText(), t.hasNonNull("logic") ? t.get("logic").asText() : null));
        }
        for (String key : new String[]{"limit", "view", "page"}) if (body.hasNonNull(key)) param(key, body.get(key).asText());
    }

    private void param(String key, String value) {
        try {
            if (key.equals("view")) view = value;
            else if (key.equals("limit")) limit = Math.max(1, Math.min(500, Integer.parseInt(value.trim())));
            else page = Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) { }
    }

    /** This query as an href query string (the whole query, so a GET without body runs it again). */
    String toParams(int pageNumber, String viewName) {
        StringBuilder sb = new StringBuilder();
        for (Term t : terms) {
            sb.append(encode(t.type)).append(t.logic != null ? "." + encode(t.logic) : "").append('=').append(encode(t.term)).append('&');
        }
        return sb.append("limit=").append(limit).append("&view=").append(encode(viewName)).append("&page=").append(pageNumber).toString();
    }

    /** The terms as the app reads them back ("query" property). */
    Map<String, Object> echo() {
        List<Object> list = new ArrayList<>();
        for (Term t : terms) list.add(Store.map("type", t.type, "term", t.term, "logic", t.logic));
        return Store.map("terms", list);
    }

    Query copyWithout(String type) {
        Query q = new Query();
        for (Term t : terms) if (!t.type.equals(type)) q.terms.add(t);
        q.limit = limit; q.view = view;
        return q;
    }

    String first(String type) {
        for (Term t : terms) if (t.type.equals(type)) return t.term;
        return null;
    }

    static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException | IllegalArgumentException e) { return s; }
    }

    // ---- running the query ----

    Result run(Store st, Hal ctx) {
        Set<String> profiles = new HashSet<>();
        for (Term t : terms) if (t.type.equals("profile")) profiles.addAll(t.values());
        if (profiles.isEmpty()) profiles.addAll(Arrays.asList("ch", "pr", "rc", "vd"));
        Set<String> ongoing = ongoingIds(st);

        List<Hit> hits = new ArrayList<>();
        for (Hit h : candidates(st, ctx, profiles)) if (accepts(st, ctx, h, ongoing)) hits.add(h);
        hits.sort(comparator(st, first("order")));

        List<Object> all = new ArrayList<>();
        String group = first("group");
        Result r = new Result();
        if (group != null) {
            Map<String, Bucket> byKey = new LinkedHashMap<>();
            for (Hit h : hits) {
                boolean series = group.equals("series") && h.o instanceof Store.Vod && ((Store.Vod) h.o).seriesId != null;
                String key = series ? ((Store.Vod) h.o).seriesTitle : title(h);
                Bucket b = byKey.get(key);
                if (b == null) {
                    b = series ? new Bucket(key, "series", ((Store.Vod) h.o).seriesId) : new Bucket(key, "exact-title", key);
                    byKey.put(key, b);
                }
                b.items.add(h);
            }
            all.addAll(byKey.values());
            r.buckets = true;
        } else {
            all.addAll(hits);
        }
        r.total = all.size();
        r.totalPages = Math.max(1, (all.size() + limit - 1) / limit);
        int from = Math.min(all.size(), (page - 1) * limit);
        r.page = new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
        return r;
    }

    private List<Hit> candidates(Store st, Hal ctx, Set<String> profiles) {
        List<Hit> out = new ArrayList<>();
        if (profiles.contains("ch")) for (Store.Channel c : st.channels) out.add(new Hit("ch", c));
        boolean pr = profiles.contains("pr"), rc = profiles.contains("rc");
        if (pr || rc) {
            for (Store.Program p : st.programs()) {
                // a program the user has a recording of comes back as that recording when recordings are asked for
                if (rc && st.hasRecording(ctx.user.username, p)) out.add(new Hit("rc", p));
                else if (pr) out.add(new Hit("pr", p));
            }
        }
        if (profiles.contains("vd")) for (Store.Vod v : st.vods) if (ctx.mayOpen(st.provider(v.provider))) out.add(new Hit("vd", v));
        if (profiles.contains("ct")) for (Store.Category c : st.categories) out.add(new Hit("ct", c));
        if (profiles.contains("pv")) for (Store.Provider p : st.providers) out.add(new Hit("pv", p));
        return out;
    }

    /** Ids of programs on air at the "ongoing" time, widened per channel by "ongoing-limit" (before,after); null if no such term. */
    private Set<String> ongoingIds(Store st) {
        String when = first("ongoing");
        if (when == null) return null;
        long t;
        try {
            t = when.trim().matches("\\d+") ? Long.parseLong(when.trim()) : OffsetDateTime.parse(when.trim()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            t = System.currentTimeMillis();
        }
        int before = 0, after = 0;
        String lim = first("ongoing-limit");
        if (lim != null) {
            String[] parts = lim.split(",");
            try {
                before = Integer.parseInt(parts[0].trim());
                after = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            } catch (NumberFormatException ignored) { }
        }
        Map<String, List<Store.Program>> byChannel = new HashMap<>();
        for (Store.Program p : st.programs()) byChannel.computeIfAbsent(p.channel.id, k -> new ArrayList<>()).add(p);
        Set<String> ids = new HashSet<>();
        for (List<Store.Program> list : byChannel.values()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).start <= t && t < list.get(i).end) {
                    for (int j = Math.max(0, i - before); j <= Math.min(list.size() - 1, i + after); j++) ids.add(list.get(j).id);
                }
            }
        }
        return ids;
    }

    private boolean accepts(Store st, Hal ctx, Hit h, Set<String> ongoing) {
        Map<String, Boolean> should = new HashMap<>();
        for (Term t : terms) {
            Boolean m = match(st, ctx, t, h, ongoing);
            if (m == null) continue;
            String logic = t.logic == null ? "must" : t.logic;
            if (logic.equals("must-not")) { if (m) return false; }
            else if (logic.equals("should")) should.merge(t.type, m, Boolean::logicalOr);
            else if (!m) return false;
        }
        return !should.containsValue(false);
    }

    private Boolean match(Store st, Hal ctx, Term t, Hit h, Set<String> ongoing) {
        List<String> vals = t.values();
        Store.Channel ch = channel(h);
        Store.Program p = h.o instanceof Store.Program ? (Store.Program) h.o : null;
        Store.Vod v = h.o instanceof Store.Vod ? (Store.Vod) h.o : null;
        switch (t.type) {
            case "profile": return vals.contains(h.kind);
            case "channel": return ch == null ? null : vals.contains(ch.id);
            case "channel-type": return ch == null ? null : vals.contains(ch.type);
            case "channel-list":
                if (ch == null) return null;
                for (String s : vals) {
                    if ((s.equals("personal") && ctx.user.channels.contains(ch.id)) || (s.equals("autorecorded") && Store.catchup(ch))
                            || (s.equals("autorecordable") && ch.access.contains("autorec")) || (s.equals("listed") && ch.listed)) return true;
                }
                return false;
            case "player": return ch == null ? null : ch.players.isEmpty() || ch.players.contains(ctx.deviceType);
            case "access": return v == null ? null : vals.contains(String.valueOf(st.vodAccess(v)));
            case "category":
                if (t.term.trim().isEmpty()) return null; // the app's "All categories": no restriction
                if (ch != null && p == null) return !Collections.disjoint(vals, ch.categories);
                if (p != null) return vals.contains(p.category);
                if (h.o instanceof Store.Category) return vals.contains(((Store.Category) h.o).parent); // the named categories' sub-categories
                return v == null ? null : !Collections.disjoint(vals, v.categories);
            case "provider":
                if (v != null) return vals.contains(v.provider);
                if (h.o instanceof Store.Provider) return vals.contains(((Store.Provider) h.o).id);
                if (h.o instanceof Store.Category) {
                    for (Store.Vod any : st.vods) if (vals.contains(any.provider) && any.categories.contains(((Store.Category) h.o).id)) return true;
                    return false;
                }
                return null;
            case "category-level": return h.o instanceof Store.Category ? vals.contains(String.valueOf(((Store.Category) h.o).level)) : null;
            case "usage": return h.o instanceof Store.Category ? !Collections.disjoint(vals, ((Store.Category) h.o).usage) : null;
            case "rating":
                if (v != null) return vals.contains("explicit") && st.provider(v.provider).explicit;
                return h.o instanceof Store.Provider ? vals.contains("explicit") && ((Store.Provider) h.o).explicit : null;
            case "record-subscription":
                return p == null ? null : !st.subsFor(ctx.user.username, p).isEmpty();
            case "search": return searchMatch(vals, h);
            case "title": return title(h).toLowerCase(Locale.ROOT).contains(t.term.trim().toLowerCase(Locale.ROOT));
            case "exact-title": return title(h).equalsIgnoreCase(t.term.trim());
            case "series": return v == null ? null : t.term.trim().equals(v.seriesId);
            case "start-interval":
                if (p == null) return null;
                String[] ab = t.term.split("/");
                try {
                    return ab.length == 2 && p.start >= Long.parseLong(ab[0].trim()) && p.start < Long.parseLong(ab[1].trim());
                } catch (NumberFormatException e) {
                    return false;
                }
            case "ongoing": return p == null || ongoing == null ? null : ongoing.contains(p.id);
            default: return null; // order, group, ongoing-limit and unknown types do not filter
        }
    }

    /** Each search word (a prefix, "*" ends it) must begin some word of the title. */
    private static boolean searchMatch(List<String> words, Hit h) {
        String text = title(h) + (h.o instanceof Store.Vod && ((Store.Vod) h.o).seriesTitle != null ? " " + ((Store.Vod) h.o).seriesTitle : "");
        List<String> titleWords = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        for (String w : words) {
            String prefix = w.replace("*", "").toLowerCase(Locale.ROOT);
            if (prefix.isEmpty()) continue;
            boolean found = false;
            for (String tw : titleWords) if (tw.startsWith(prefix)) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

    static Store.Channel channel(Hit h) {
        if (h.o instanceof Store.Channel) return (Store.Channel) h.o;
        return h.o instanceof Store.Program ? ((Store.Program) h.o).channel : null;
    }

    static String title(Hit h) {
        Object o = h.o;
        if (o instanceof Store.Channel) return ((Store.Channel) o).title;
        if (o instanceof Store.Program) return ((Store.Program) o).title;
        if (o instanceof Store.Vod) return ((Store.Vod) o).title;
        if (o instanceof Store.Category) return ((Store.Category) o).name;
        return ((Store.Provider) o).name;
    }

    private static Comparator<Hit> comparator(Store st, String order) {
        List<String> kinds = Arrays.asList("ch", "pr", "rc", "vd", "ct", "pv");
        Comparator<Hit> natural = Comparator.comparingInt((Hit h) -> kinds.indexOf(h.kind)).thenComparingLong(h -> {
            Object o = h.o;
            if (o instanceof Store.Channel) return ((Store.Channel) o).number;
            if (o instanceof Store.Program) return ((Store.Program) o).start * 1000 + ((Store.Program) o).channel.number;
            if (o instanceof Store.Category) return ((Store.Category) o).order;
            return 0;
        }).thenComparing(h -> title(h).toLowerCase(Locale.ROOT));
        if (order == null) return natural;
        switch (order.trim()) {
            case "latest": return Comparator.comparingLong((Hit h) -> -date(h)).thenComparing(natural);
            case "oldest": return Comparator.comparingLong(Query::date).thenComparing(natural);
            case "popularity": return Comparator.comparingInt((Hit h) -> -popularity(st, h)).thenComparing(natural);
            case "most-recorded":
                return Comparator.comparingInt((Hit h) -> h.o instanceof Store.Program ? -st.recordCount((Store.Program) h.o) : 0)
                        .thenComparingInt(h -> -popularity(st, h)).thenComparing(natural);
            case "title": return Comparator.comparing((Hit h) -> title(h).toLowerCase(Locale.ROOT)).thenComparing(natural);
            case "series":
                return Comparator.comparing((Hit h) -> h.o instanceof Store.Vod && ((Store.Vod) h.o).seriesTitle != null
                                ? ((Store.Vod) h.o).seriesTitle.toLowerCase(Locale.ROOT) : title(h).toLowerCase(Locale.ROOT))
                        .thenComparingInt(h -> h.o instanceof Store.Vod ? ((Store.Vod) h.o).season * 1000 + ((Store.Vod) h.o).episode : 0)
                        .thenComparing(natural);
            default: return natural;
        }
    }

    private static long date(Hit h) {
        if (h.o instanceof Store.Program) return ((Store.Program) h.o).start;
        if (h.o instanceof Store.Vod) return System.currentTimeMillis() - ((Store.Vod) h.o).added * Store.DAY_MS;
        return 0;
    }

    private static int popularity(Store st, Hit h) {
        if (h.o instanceof Store.Program) return ((Store.Program) h.o).popularity + 10 * st.recordCount((Store.Program) h.o);
        return h.o instanceof Store.Vod ? ((Store.Vod) h.o).popularity : 0;
    }
}
