/*
 * Fixed grouping filter terms for series or title, all with type "group".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum GroupingTerm implements Term {
    SERIES("series"),
    TITLE("title");

    public static final String TYPE = "group";

    private final String term;

    GroupingTerm(String groupingTerm) {
        this.term = groupingTerm;
    }

    @Override
    public final String getTerm() {
        return term;
    }

    @Override
    public final String getType() {
        return TYPE;
    }

    /**
     * Joins type and term with a colon, so SERIES prints "group:series".
     */
    @Override
    public final String toString() {
        return getType() + ":" + getTerm();
    }
}
