/*
 * Specialises VodPresenter for recommendation cards. It overrides the size hooks and the image
 * selector that VodPresenter.onCreateViewHolder calls, so these cards get their own dimensions and
 * a poster picked from the media's image list. When the media has no image list, the selector
 * falls back to its single poster link.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.google.common.base.Function;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import java.util.List;

import javax.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecommendedVodMediaPresenter extends VodPresenter {

    /**
     * Maps a VodMedia to a poster Uri. It returns null for a null item, for a missing link, or for
     * a link whose parsing throws; that last case is logged under the TAG inherited from
     * VodPresenter.
     */
    public static final Function<Object, Uri> IMAGE_SELECTOR = new Function() {
        @Nullable
        @Override
        public Object apply(@Nullable final Object input) {
            final VodMedia vodMedia = (VodMedia) input;

            Uri posterUri = null;
            if (vodMedia != null) {
                final String href;
                final List<ImageMedia> images = vodMedia.getImages();

                if (images == null || images.isEmpty()) {
                    href = vodMedia.getPosterHref();
                }
                else {
                    // The loop overwrites result with each visited image's link and counts images
                    // carrying one of the two poster profiles. It stops at the second such image,
                    // so href is that image's link; with fewer than two, href is the last image's
                    // link. For [poster A, other B, poster C, D] href is C's, and for [poster A,
                    // other B] it is B's.
                    int counter = 0;
                    String result = null;

                    // check if we have more than 1 profiles/image/poster -profiles
                    for (final ImageMedia iter : images) {
                        result = iter.getImageLinkHref();
                        final String profile = iter.getProfileString();

                        if ("http://xrtv.hbx.fi/a/profiles/image/poster/".equals(profile)
                                || "http://api.hbx.fi/a/xrtv/profiles/image/poster/".equals(profile)) {
                            counter++;
                            if (counter > 1) {
                                break;
                            }
                        }
                    }
                    href = result;
                }

                if (href != null) {
                    try {
                        posterUri = Uri.parse(href);
                    }
                    catch (final Exception e) {
                        Log.w(TAG, "Failed to parse poster URI " + href, e);
                    }
                }
            }

            return posterUri;
        }
    };

    @Override
    public int getWidth(final ViewGroup parent) {
        return parent.getResources().getDimensionPixelSize(R.dimen.tv_recommended_card_width);
    }

    @Override
    public int getHeight(final ViewGroup parent) {
        return parent.getResources().getDimensionPixelSize(R.dimen.tv_recommended_card_height);
    }

    @Override
    public Function getImageSelector() {
        return IMAGE_SELECTOR;
    }
}
