/*
 * Turns free text into a "search" filter term in which every space-separated word becomes a prefix
 * match.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.Serializable;

public class SearchTerm implements Term, Serializable
{
    private final String term;

    private SearchTerm(String term)
    {
        Preconditions.checkNotNull(term);
        Splitter.on("* ");
        // Trailing stars are trimmed, the words are joined with "* " and one final star is
        // appended, so "foo bar**" becomes "foo* bar*"; null text is rejected.
        Iterable<String> split = Splitter.on(" ").split(CharMatcher.is('*').trimTrailingFrom(term));

        this.term = Joiner.on("* ").join(split).concat("*"); // Add trailing star
    }

    public static Term of(String term)
    {
        return new SearchTerm(term);
    }

    @Override
    public String getTerm()
    {
        return term;
    }

    @Override
    public String getType()
    {
        return "search";
    }
}
