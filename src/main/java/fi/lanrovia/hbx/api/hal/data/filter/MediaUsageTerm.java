/*
 * Usage values for a query term of type "usage", each carrying a short code that getTerm returns
 * and fromString maps back to its constant. The toString form joins type and code with a colon,
 * for example "usage:pr".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Optional;

public enum MediaUsageTerm implements Term {
    PROGRAM("pr"),
    CHANNEL("ch"),
    RECORDING("rc"),
    CATEGORY("ct"),
    VOD("vd");

    private final String term;

    private MediaUsageTerm(String term) {
        this.term = term;
    }

    /**
     * Null or an unknown code gives absent rather than throwing, and codes match only exactly as
     * written.
     */
    public static Optional<MediaUsageTerm> fromString(String usage) {
        if (usage == null)
            return Optional.absent();

        switch (usage) {
            case "pr":
                return Optional.of(PROGRAM);
            case "ch":
                return Optional.of(CHANNEL);
            case "rc":
                return Optional.of(RECORDING);
            case "ct":
                return Optional.of(CATEGORY);
            case "vd":
                return Optional.of(VOD);
            default:
                return Optional.absent();
        }
    }

    @Override
    public final String getTerm() {
        return this.term;
    }

    @Override
    public final String getType() {
        return "usage";
    }

    @Override
    public final String toString() {
        return this.getType() + ":" + this.getTerm();
    }
}
