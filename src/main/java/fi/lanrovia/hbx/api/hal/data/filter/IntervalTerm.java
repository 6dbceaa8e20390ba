/*
 * Serializable start-interval filter term that holds a start and an end time in milliseconds as
 * the string "start/end".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.joda.time.DateTime;

public class IntervalTerm implements Term, Serializable {

    private final String term;

    private IntervalTerm(final String intervalTerm) {
        this.term = intervalTerm;
    }

    /**
     * Requires 0 <= start <= end, so of(1000, 2000) gives "1000/2000" while of(2000, 1000) throws
     * IllegalArgumentException.
     */
    public static IntervalTerm of(final long start, final long end) {
        Preconditions.checkArgument(start >= 0);
        Preconditions.checkArgument(end >= start);

        return new IntervalTerm("" + start + "/" + end);
    }

    /**
     * Only null checks apply here; the DateTimes become epoch milliseconds without the ordering
     * checks of the long form.
     */
    public static IntervalTerm of(final DateTime start, final DateTime end) {
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);

        return new IntervalTerm("" + start.getMillis() + "/" + end.getMillis());
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "start-interval";
    }
}
