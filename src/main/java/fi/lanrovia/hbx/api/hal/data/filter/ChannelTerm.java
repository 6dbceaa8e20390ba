/*
 * Builds a channel filter term from either ChannelMedia objects or raw channel id strings, joining
 * the values with single spaces. The ChannelMedia factories first map each channel through
 * channelTermMapper to its getChannelTerm value. All four factories reject empty input with
 * IllegalArgumentException.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import android.support.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.util.Collection;

import javax.annotation.Nullable;

public class ChannelTerm implements Term {

    public static final String TYPE = "channel";

    private static final Joiner joiner = Joiner.on(" ");

    /**
     * A null channel maps to an empty string, so a null between two channels yields a double
     * space, as in "a  b".
     */
    private static final Function channelTermMapper = new Function<ChannelMedia, String>() {
        @Nullable
        @Override
        public String apply(@Nullable ChannelMedia input) {
            return (input == null) ? "" : input.getChannelTerm();
        }
    };

    private final String term;

    /**
     * Collections2.transform returns a lazy view; joining here reads it once, so the term is fixed
     * at construction.
     */
    private ChannelTerm(Collection<String> channelTerms) {
        this.term = joiner.join(channelTerms);
    }

    private ChannelTerm(String[] channelTerms) {
        this.term = joiner.join(channelTerms);
    }

    public static ChannelTerm ofChannels(@NonNull Collection<ChannelMedia> channels) {
        Preconditions.checkArgument(!channels.isEmpty());

        return new ChannelTerm(Collections2.transform(channels, channelTermMapper));
    }

    public static ChannelTerm ofChannels(@NonNull ChannelMedia... channels) {
        Preconditions.checkArgument(channels.length > 0);

        // ImmutableList.copyOf throws NullPointerException for a null element, so in this varargs
        // form nulls never reach the mapper.
        return new ChannelTerm(Collections2.transform(ImmutableList.copyOf(channels), channelTermMapper));
    }

    public static ChannelTerm ofIds(@NonNull Collection<String> ids) {
        Preconditions.checkArgument(!ids.isEmpty());

        return new ChannelTerm(ids);
    }

    /**
     * ofIds("a", "b") gives the term "a b"; a null id makes the Joiner throw NullPointerException.
     */
    public static ChannelTerm ofIds(@NonNull String... ids) {
        Preconditions.checkArgument(ids.length > 0);

        return new ChannelTerm(ids);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
