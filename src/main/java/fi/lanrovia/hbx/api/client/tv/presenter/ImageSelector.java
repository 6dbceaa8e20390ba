/*
 * Contract for choosing a card image per item through Guava's Function. ImageInfo is an immutable
 * pair holding the image URI and the scale type for an ImageView.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.widget.ImageView;

import com.google.common.base.Function;

/**
 * Picks the image a card shows for an item: {@code apply(T)} returns an {@link ImageInfo}, or
 * null when the item has no image of this kind.
 */
public interface ImageSelector<T> extends Function<T, ImageSelector.ImageInfo> {

    /**
     * The image's address and how it is scaled into the card.
     */
    class ImageInfo {
        public final Uri uri;
        public final ImageView.ScaleType scaleType;

        public ImageInfo(Uri uri, ImageView.ScaleType scaleType) {
            this.uri = uri;
            this.scaleType = scaleType;
        }
    }
}
