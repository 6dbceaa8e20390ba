/*
 * Builds filter terms of type "provider" from one or more words joined by single spaces, so
 * ["news", "sport"] gives "news sport"; emptyTerm builds a term with no words at all.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;

public class ProviderTerm implements Term, Serializable
{
    public static final String TYPE = "provider";

    private static final Joiner spaceJoiner = Joiner.on(" ");

    private final String term;

    private ProviderTerm(String term)
    {
        this.term = Preconditions.checkNotNull(term);
    }

    public static ProviderTerm emptyTerm()
    {
        return new ProviderTerm("");
    }

    /**
     * Both factories reject a null or empty collection or array, and Guava's Joiner throws on a
     * null word because no null handling is configured.
     */
    public static ProviderTerm of(Collection<String> words)
    {
        Preconditions.checkNotNull(words);
        Preconditions.checkArgument(!words.isEmpty());

        return new ProviderTerm(spaceJoiner.join(words));
    }

    public static ProviderTerm of(String[] words)
    {
        Preconditions.checkNotNull(words);
        Preconditions.checkArgument(words.length>0);

        return new ProviderTerm(spaceJoiner.join(words));
    }

    @Override
    public String getTerm()
    {
        return term;
    }

    @Override
    public String getType()
    {
        return TYPE;
    }
}
