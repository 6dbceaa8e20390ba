/*
 * Immutable, serializable category filter term built through static factories. Several category
 * names are joined into one space-separated term, and the filter type is always "category".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;

public class CategoryTerm implements Term, Serializable {

    private static final Joiner joiner = Joiner.on(" ");

    private final String term;

    private CategoryTerm(String categoryTerm) {
        Preconditions.checkNotNull(categoryTerm);

        this.term = categoryTerm;
    }

    /**
     * Only a null check applies, so an empty string is accepted as it is.
     */
    public static CategoryTerm of(String categoryTerm) {
        return new CategoryTerm(categoryTerm);
    }

    /**
     * An empty collection is rejected with IllegalArgumentException; of(Arrays.asList("news",
     * "sports")) yields the term "news sports".
     */
    public static CategoryTerm of(Collection<String> categoryTerms) {
        Preconditions.checkNotNull(categoryTerms);
        Preconditions.checkArgument(!categoryTerms.isEmpty());

        return new CategoryTerm(joiner.join(categoryTerms));
    }

    /**
     * Joins the same way for varargs; a call with no arguments fails the length check.
     */
    public static CategoryTerm of(String... categoryTerms) {
        Preconditions.checkNotNull(categoryTerms);
        Preconditions.checkArgument(categoryTerms.length > 0);

        return new CategoryTerm(joiner.join(categoryTerms));
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "category";
    }
}
