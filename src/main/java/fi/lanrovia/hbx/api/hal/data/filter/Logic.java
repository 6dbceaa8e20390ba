/*
 * Filter logic modes, each carrying the lower-case string used as its text form.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Optional;

public enum Logic {
    SHOULD("should"),
    MUST("must"),
    MUST_NOT("must-not");

    private String logic;

    private Logic(String logic) {
        this.logic = logic;
    }

    /**
     * Reverses getLogic. Any other string gives an absent Optional; "MUST" is absent because
     * matching is case-sensitive. A null argument throws NullPointerException from the switch.
     */
    public static Optional<Logic> fromString(String logic) {
        Optional<Logic> logicType;

        switch (logic) {
            case "should":
                logicType = Optional.of(SHOULD);
                break;
            case "must":
                logicType = Optional.of(MUST);
                break;
            case "must-not":
                logicType = Optional.of(MUST_NOT);
                break;
            default:
                logicType = Optional.absent();
        }
        return logicType;
    }

    public final String getLogic() {
        return logic;
    }

    /**
     * Returns the hyphenated string, so MUST_NOT prints "must-not" and not the constant name.
     */
    @Override
    public final String toString() {
        return getLogic();
    }
}
