/*
 * An "ongoing" term that holds a point in time either as a decimal count, such as of(1500) giving
 * "1500", or as Joda's DateTime string. Built only through the factories: now() uses the current
 * time in the default zone, of(long) rejects negative values and of(DateTime) rejects null.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.joda.time.DateTime;

public class OngoingTerm implements Term, Serializable {

    private final String term;

    private OngoingTerm(long when) {
        this.term = (Long.toString(when)).toString();
    }

    private OngoingTerm(DateTime when) {
        this.term = when.toString();
    }

    public static OngoingTerm now() {
        return new OngoingTerm(DateTime.now());
    }

    public static OngoingTerm of(long when) {
        Preconditions.checkArgument(when >= 0);

        return new OngoingTerm(when);
    }

    public static OngoingTerm of(DateTime when) {
        Preconditions.checkNotNull(when);

        return new OngoingTerm(when);
    }

    @Override
    public String getTerm() {
        return this.term;
    }

    @Override
    public String getType() {
        return "ongoing";
    }
}
