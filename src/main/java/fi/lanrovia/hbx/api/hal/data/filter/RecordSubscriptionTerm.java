/*
 * Fixed filter terms of type "record-subscription"; the single constant FAVORITE carries the term
 * text "favorite" returned by getTerm.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum RecordSubscriptionTerm implements Term
{
    FAVORITE("favorite");
    private final String term;
    RecordSubscriptionTerm(String term)
    {
        this.term = term;
    }
    @Override
    public final String getTerm()
    {
        return term;
    }
    @Override
    public final String getType()
    {
        return "record-subscription";
    }
}
