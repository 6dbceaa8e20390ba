/*
 * Media profile filter terms with type "profile", each carrying a two-letter code as its term, so
 * RECORDING gives "rc" and CHANNEL gives "ch".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum MediaProfileTerm implements Term {
    VIDEO_ON_DEMAND("vd"),
    RECORDING("rc"),
    PROGRAM("pr"),
    CHANNEL("ch"),
    CATEGORY("ct"),
    CONTENT_PAGE("pg"),
    CONTENT_PROVIDER("pv");

    private final String term;

    MediaProfileTerm(String mediaProfileTerm) {
        this.term = mediaProfileTerm;
    }

    @Override
    public final String getTerm() {
        return term;
    }

    @Override
    public final String getType() {
        return "profile";
    }
}
