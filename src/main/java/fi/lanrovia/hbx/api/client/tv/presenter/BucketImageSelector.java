/*
 * Picks an image for a media bucket by walking its top-hit list in order and returning the first
 * non-null image found. ProgramMedia entries go to the configurable selector, and every other
 * Media goes to an internal MediaImageSelector. A null bucket, an empty list, or entries that all
 * yield no image give null.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An image selector for media buckets.
 */
public class BucketImageSelector implements ImageSelector {
    private final ImageSelector imageSelector;
    private final ImageSelector mediaImageSelector;

    public BucketImageSelector() {
        this(new MediaImageSelector());
    }

    /**
     * Constructor
     * @param imageSelector A image selector that works on {@code ProgramMedia}.
     */
    public BucketImageSelector(ImageSelector imageSelector) {
        // The configurable selector only ever receives ProgramMedia. With the no-arg constructor
        // it is also a MediaImageSelector, so both branches then use the same kind of selector.
        this.imageSelector = (ImageSelector) Preconditions.checkNotNull(imageSelector);
        this.mediaImageSelector = new MediaImageSelector();
    }

    public @Nullable ImageInfo apply(@Nullable MediaBucket bucket) {
        if (bucket != null) {
            for (Media m : (List<Media>) bucket.getTopHitList()) {
                if (m instanceof ProgramMedia) {
                    ImageInfo info = (ImageInfo) imageSelector.apply((ProgramMedia)m);
                    if (info != null) {
                        return info;
                    }
                } else {
                    ImageInfo info = (ImageInfo) mediaImageSelector.apply(m);
                    if (info != null) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Untyped ImageSelector entry point; an argument that is not a MediaBucket fails the cast with
     * ClassCastException.
     */
    @Override
    public @Nullable Object apply(@Nullable Object obj) {
        return apply((MediaBucket)obj);
    }
}
