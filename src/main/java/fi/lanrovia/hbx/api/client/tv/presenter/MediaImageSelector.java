/*
 * Turns a Media item's poster link into a centre-cropped image choice, or returns null when there
 * is no item or no poster.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.hal.datastructures.Media;

import javax.annotation.Nullable;

/**
 * Image selector for {@link Media} instances.
 */
public class MediaImageSelector implements ImageSelector<Media> {
    @Nullable
    @Override
    public ImageInfo apply(@Nullable Media media) {
        ImageInfo imageInfo = null;
        if (media == null) {
            imageInfo = null;
        } else {
            String posterHref = media.getPosterHref();
            // Returning null here lets OrderedImageSelector move on to its next selector.
            if (posterHref != null) {
                imageInfo = new ImageInfo(Uri.parse(posterHref), ImageView.ScaleType.CENTER_CROP);
            } else {
                imageInfo = null;
            }
        }
        return imageInfo;
    }
}
