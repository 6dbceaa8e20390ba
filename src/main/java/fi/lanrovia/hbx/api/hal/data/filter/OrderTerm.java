/*
 * Sort orders for a query term of type "order", each sending its lowercase name as the term value.
 * Of maps a name back to its constant ignoring case, so "Title" gives TITLE, and returns null for
 * null or unknown names instead of throwing.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum OrderTerm implements Term {
    LATEST("latest"),
    POPULARITY("popularity"),
    TITLE("title"),
    OLDEST("oldest"),
    SERIES("series"),
    MOST_RECORDED("most-recorded");

    public static final String TYPE = "order";

    private final String term;

    private OrderTerm(String term) {
        this.term = term;
    }

    public static OrderTerm of(String term) {
        if (term == null) return null;

        switch (term.toLowerCase()) {
            case "latest":
                return OrderTerm.LATEST;
            case "popularity":
                return OrderTerm.POPULARITY;
            case "title":
                return OrderTerm.TITLE;
            case "oldest":
                return OrderTerm.OLDEST;
            case "series":
                return OrderTerm.SERIES;
            case "most-recorded":
                return OrderTerm.MOST_RECORDED;
            default:
                return null;
        }
    }

    @Override
    public final String getTerm() {
        return this.term;
    }

    @Override
    public final String getType() {
        // Returns the same literal as TYPE, so the constant and the term type stay equal.
        return "order";
    }
}
