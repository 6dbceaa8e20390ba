/*
 * Fixed access filter terms; each reports the filter type "access" and its lower-case term string,
 * so VOD gives "vod".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum AccessTerm implements Term {
    OPEN("open"),
    SERVICE("service"),
    VOD("vod");

    private final String term;

    AccessTerm(String term) {
        this.term = term;
    }

    @Override
    public final String getTerm() {
        return term;
    }

    @Override
    public final String getType() {
        return "access";
    }
}
