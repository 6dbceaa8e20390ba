/*
 * Fixed filter terms of type "rating"; the single constant EXPLICIT carries the term text
 * "explicit", checked non-null when built.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

public enum RatingTerm implements Term
{
    EXPLICIT("explicit");

    private final String term;

    RatingTerm(String term)
    {
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public final String getTerm()
    {
        return term;
    }

    @Override
    public final String getType()
    {
        return "rating";
    }
}
