package fi.lanrovia.hbx.api.client.tv.presenter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Image selector implementation that tries to return match from list of image selectors tried
 * one by one and first non-<code>null</code> match is returned.
 */
public class OrderedImageSelector implements ImageSelector {
    /**
     * List of selectors tried in order.
     */
    private final ImmutableList selectors;

    /**
     * Constructor with given {@link Collection} instance list of selectors to be tried.
     *
     * @param selectors the image selector collection.
     */
    public OrderedImageSelector(Collection selectors) {
        // Copied so later changes to the given collection do not affect selection.
        // ImmutableList.copyOf rejects null elements.
        this.selectors = ImmutableList.copyOf(selectors);
    }

    @Nullable
    @Override
    public ImageInfo apply(@Nullable Object object) {
        ImageInfo imageInfo = null;

        // The first non-null result wins. An empty list, or one where every selector returns null,
        // yields null. Each selector receives the object unchanged.
        for (Object selector : selectors) {
            ImageInfo info = (ImageInfo) ((ImageSelector) selector).apply(object);

            if (info != null) {
                imageInfo = info;
                break;
            }
        }

        return imageInfo;
    }
}
