/*
 * Guava predicate that accepts a ChannelMedia exactly when isRetvChannel() returns true, selecting
 * those channels from a channel collection.
 */
package fi.lanrovia.hbx.api.hal.data.Predicates;

import com.google.common.base.Predicate;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import javax.annotation.Nullable;

public class ChannelRetvPredicate implements Predicate<ChannelMedia> {

    @Override
    public boolean apply(@Nullable ChannelMedia mediaResource) {
        return mediaResource.isRetvChannel();
    }
}
