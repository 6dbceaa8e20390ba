/*
 * Fixed channel-list filter terms; each reports the public TYPE constant "channel-list" as its
 * type and its lower-case name as its term, so AUTORECORDED gives "autorecorded".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

public enum ChannelListTerm implements Term {
    PERSONAL("personal"),
    AUTORECORDED("autorecorded"),
    AUTORECORDABLE("autorecordable"),
    LISTED("listed");

    public static final String TYPE = "channel-list";

    private final String term;

    ChannelListTerm(final String channelListTerm) {
        this.term = Preconditions.checkNotNull(channelListTerm);
    }

    @Override
    public final String getTerm() {
        return term;
    }

    @Override
    public final String getType() {
        return TYPE;
    }
}
