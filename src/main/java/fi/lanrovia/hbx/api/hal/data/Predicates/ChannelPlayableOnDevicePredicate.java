/*
 * Guava predicate that accepts a ChannelMedia only when its playback access status equals
 * PLAYABLE. A null input is rejected with false and is never dereferenced.
 */
package fi.lanrovia.hbx.api.hal.data.Predicates;

import com.google.common.base.Predicate;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import javax.annotation.Nullable;

public class ChannelPlayableOnDevicePredicate implements Predicate<ChannelMedia> {

    @Override
    public boolean apply(@Nullable ChannelMedia input) {
        if (input == null)
            return false;
        else
            return input.getPlaybackAccessStatus() == ChannelMedia.PlaybackAccessStatus.PLAYABLE;
    }
}
