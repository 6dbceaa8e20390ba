/*
 * Fixed channel-type filter terms for TV and radio; the type is "channel-type" and the term is the
 * lower-case name, so RADIO gives "radio".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

public enum ChannelTypeTerm implements Term {
    TV("tv"),
    RADIO("radio");

    private final String term;

    ChannelTypeTerm(String channelTypeTerm) {
        this.term = Preconditions.checkNotNull(channelTypeTerm);
    }

    @Override
    public final String getTerm() {
        return term;
    }

    @Override
    public final String getType() {
        return "channel-type";
    }
}
