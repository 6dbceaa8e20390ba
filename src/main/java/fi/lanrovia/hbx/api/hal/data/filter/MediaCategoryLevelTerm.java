/*
 * Category levels 0 to 4 as filter terms of type "category-level", from CONTENT_PROVIDER at level
 * 0 to SUB_COLLECTION at level 4. fromString maps a level digit back to its constant, and toString
 * combines the type and the level.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Optional;

public enum MediaCategoryLevelTerm implements Term {
    CONTENT_PROVIDER("0"),
    GENRE("1"),
    GENERAL("2"),
    COLLECTION("3"),
    SUB_COLLECTION("4");

    private final String term;

    MediaCategoryLevelTerm(final String term) {
        this.term = term;
    }

    /**
     * Returns absent for null or for any string other than the five single digits, so "5", " 1"
     * and "01" all give absent instead of an exception.
     */
    public static Optional<MediaCategoryLevelTerm> fromString(final String level) {
        Optional<MediaCategoryLevelTerm> mediaLevel;

        if (level == null) {
            mediaLevel = Optional.absent();
        } else {
            switch (level) {
                case "0":
                    mediaLevel = Optional.of(CONTENT_PROVIDER);
                    break;
                case "1":
                    mediaLevel = Optional.of(GENRE);
                    break;
                case "2":
                    mediaLevel = Optional.of(GENERAL);
                    break;
                case "3":
                    mediaLevel = Optional.of(COLLECTION);
                    break;
                case "4":
                    mediaLevel = Optional.of(SUB_COLLECTION);
                    break;
                default:
                    mediaLevel = Optional.absent();
            }

        }
        return mediaLevel;
    }

    @Override
    public final String getTerm() {
        return term;
    }

    @Override
    public final String getType() {
        return "category-level";
    }

    /**
     * Prints "category-level:2" for GENERAL, for example; the term is the level digit, not the
     * constant name.
     */
    @Override
    public final String toString() {
        return getType() + ":" + getTerm();
    }
}
