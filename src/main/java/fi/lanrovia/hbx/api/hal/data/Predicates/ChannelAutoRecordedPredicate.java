/*
 * Guava predicate that accepts a ChannelMedia exactly when its isAutoRecorded() check returns
 * true, so channel lists can be narrowed to auto-recorded channels.
 */
package fi.lanrovia.hbx.api.hal.data.Predicates;

import com.google.common.base.Predicate;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import javax.annotation.Nullable;

public class ChannelAutoRecordedPredicate  implements Predicate<ChannelMedia> {
    @SuppressWarnings("deprecation")
    @Override
    public boolean apply(@Nullable ChannelMedia input) {
        return input.isAutoRecorded();
    }
}
