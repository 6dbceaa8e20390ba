/*
 * Presents VOD media as leanback image cards showing a title, a line of year and director, and a
 * poster loaded with Glide. onCreateViewHolder styles one card and asks the overridable getWidth,
 * getHeight and getImageSelector hooks for its size and poster picker, which the new
 * MovieViewHolder keeps. All binding happens in MovieViewHolder.setVodMedia: bind passes the item,
 * and unbind passes null to blank the card. RecommendedVodMediaPresenter changes card size and
 * poster choice only through these hooks.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import javax.annotation.Nullable;

/**
 * A presenter that generates Views and binds VOD media to them on demand.
 * It contains an ImageCardView
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VodPresenter extends Presenter {

    /**
     * This tag is public, and RecommendedVodMediaPresenter also logs under it.
     */
    public static final String TAG = VodPresenter.class.getSimpleName();

    /**
     * Picks the default poster by parsing the media's poster link as a Uri. It returns null when
     * the item or link is null, and also when parsing throws, in which case a warning is logged.
     */
    private final static Function posterSelector = new Function() {
        @Nullable
        @Override
        public Object apply(@Nullable final Object input) {
            return parsePosterUri((VodMedia) input);
        }

        @Nullable
        private Uri parsePosterUri(@Nullable final VodMedia vodMedia) {
            Uri posterUri = null;
            if ((vodMedia != null) && (vodMedia.getPosterHref() != null)) {
                final String href = vodMedia.getPosterHref();

                try {
                    posterUri = Uri.parse(href);
                } catch (final Exception e) {
                    Log.w(TAG, "Failed to parse poster URI " + href, e);
                }
            }

            return posterUri;
        }

    };

    /**
     * Gives the card image width in pixels. It is called once per created holder, so an override
     * affects only cards created after it.
     */
    public int getWidth(final ViewGroup parent) {
        return parent.getResources().getDimensionPixelSize(R.dimen.tv_vod_card_width);
    }

    public int getHeight(final ViewGroup parent) {
        return parent.getResources().getDimensionPixelSize(R.dimen.tv_vod_card_height);
    }

    /**
     * Must return a function that maps a VodMedia to a Uri or null, because setVodMedia casts its
     * result to Uri.
     */
    public Function getImageSelector() {
        return posterSelector;
    }

    public static class MovieViewHolder extends ViewHolder {

        private ImageCardView cardView;
        private Function imageSelector;
        /**
         * Stays absent until a non-null item is bound, and becomes absent again after unbind.
         */
        private Optional<VodMedia> vodMedia = Optional.absent();

        public MovieViewHolder(final ImageCardView view, final Function imageSelector) {
            super(view);
            this.cardView = view;
            this.imageSelector = imageSelector;
        }

        public Optional<VodMedia> getVodMedia() {
            return vodMedia;
        }

        /**
         * A null argument empties the title, content text, badge and image. Otherwise the card
         * shows the title and the year and director line and starts loading the poster.
         */
        public void setVodMedia(@Nullable final VodMedia vodMedia) {
            this.vodMedia = Optional.fromNullable(vodMedia);

            if (this.vodMedia.isPresent()) {
                final VodMedia media = this.vodMedia.get();
                String subtitle = "";
                if (media.getYearString() != null) {
                    subtitle += media.getYearString();
                }

                if (media.getDirector() != null) {
                    subtitle += subtitle.length() == 0 ? "" : ", ";
                    subtitle += media.getDirector();
                }

                cardView.setTitleText(media.getTitle());
                cardView.setContentText(subtitle);
                // The selector kept from creation picks the poster. With no Uri, the pending Glide
                // request is cleared and the image emptied, so a recycled card does not keep the
                // previous poster.
                final Uri posterUri = (Uri) imageSelector.apply(media);

                if (posterUri != null) {
                    // The width parameter is the image view's layout width, which
                    // setMainImageDimensions set to getWidth(parent) at creation: a 300 px card
                    // requests width=300.
                    final Uri uri = posterUri
                            .buildUpon()
                            .appendQueryParameter("width", String.valueOf(cardView.getMainImageView().getLayoutParams().width))
                            .build();
                    Glide.with(cardView.getContext())
                            .load(uri)
                            .error(null)
                            .into(cardView.getMainImageView());
                }
                else {
                    Glide.clear(cardView.getMainImageView());
                    cardView.setMainImage(null);
                }
            }
            else {
                cardView.setTitleText("");
                cardView.setContentText("");
                cardView.setBadgeImage(null);
                cardView.setMainImage(null);
            }
        }

    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, final Object item) {
        ((MovieViewHolder) viewHolder).setVodMedia((VodMedia) item);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        final ImageCardView cardView = new ImageCardView(parent.getContext());
        final int cardBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(cardBackgroundColor);
        cardView.findViewById(R.id.info_field).setBackgroundColor(cardBackgroundColor);
        cardView.getMainImageView().setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tv_vod_card_background));
        cardView.setMainImageDimensions(getWidth(parent), getHeight(parent));
        cardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new MovieViewHolder(cardView, getImageSelector());
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        ((MovieViewHolder) viewHolder).setVodMedia(null);
    }

}
