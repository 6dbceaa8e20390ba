package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

/**
 * Presenter for {@link MediaBucket} instances.
 */
public class MediaBucketPresenter extends Presenter {
    /**
     * Width of the bucket card image in pixels.
     */
    private final int imageWidth;

    /**
     * Height of the bucket card image in pixels.
     */
    private final int imageHeight;

    /**
     * API for selecting the poster for the bucket media item.
     */
    private final ImageSelector selector;

    /**
     * Create the presenter with given image dimensions and default image selector.
     *
     * @param imageWidth the image width in pixels.
     * @param imageHeight the image height in pixels.
     */
    public MediaBucketPresenter(int imageWidth, int imageHeight) {
        // Default order: the media poster first, then the channel logo for program media.
        this(imageWidth, imageHeight, new OrderedImageSelector(
                ImmutableList.of(new MediaImageSelector(), new ProgramChannelImageSelector())));
    }

    /**
     * Create the presenter with given image dimensions and image selector.
     *
     * @param imageWidth the image width in pixels.
     * @param imageHeight the image height in pixels.
     * @param selector API for selecting the poster for {@link MediaBucket} instances.
     */
    public MediaBucketPresenter(int imageWidth, int imageHeight, ImageSelector selector) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // A null selector is rejected here, not at the first bind.
        this.selector = (ImageSelector) Preconditions.checkNotNull(selector);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, Object item) {
        MediaBucketViewHolder holder = (MediaBucketViewHolder) vh;
        MediaBucket bucket = (MediaBucket) item;
        // All rendering goes through the holder, so binding and unbinding share one code path.
        holder.setMediaBucket(bucket);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        int color = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(color);
        cardView.findViewById(R.id.info_field).setBackgroundColor(color);
        // The same width is handed to the holder to size the requested image.
        cardView.setMainImageDimensions(imageWidth, imageHeight);
        cardView.getMainImageView().setBackgroundColor(
                ContextCompat.getColor(parent.getContext(), R.color.tv_bucket_card_background));

        // One selector is shared by all holders, and each holder wraps it in a
        // BucketImageSelector.
        return new MediaBucketViewHolder(cardView, imageWidth, selector);
    }

    /**
     * Passing null resets the card to empty text and no images, so a recycled card shows nothing
     * stale.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((MediaBucketViewHolder) viewHolder).setMediaBucket(null);
    }

    /**
     * View holder implementation for {@link MediaBucket} instances.
     */
    public static class MediaBucketViewHolder extends ViewHolder {
        /**
         * Card view for the <code>MediaBucket</code> instance.
         */
        private ImageCardView cardView;

        /**
         * Width of the bucket card image in pixels.
         */
        private int imageWidth;

        /**
         * API for selecting the poster for the bucket media item.
         */
        private ImageSelector selector;

        /**
         * Create the view holder instance with given image dimensions and image selector.
         *
         * @param cardView the card view for this view holder.
         * @param imageWidth the card image width in pixels.
         * @param selector API for selecting the poster for {@link MediaBucket} instances.
         */
        public MediaBucketViewHolder(ImageCardView cardView, int imageWidth, ImageSelector selector) {
            super(cardView);

            this.cardView = cardView;
            this.imageWidth = imageWidth;
            // The holder only ever calls the wrapped selector, never the one passed in.
            this.selector = new BucketImageSelector(selector);
        }

        /**
         * Assign given {@link MediaBucket} instance to this view holder.
         *
         * @param bucket the media bucket to display in the card. If <code>null</code> then
         *               default values are shown.
         */
        public void setMediaBucket(@Nullable MediaBucket bucket) {
            // The badge is cleared only on this path; binding a bucket never sets it.
            if (bucket == null) {
                cardView.setTitleText("");
                cardView.setContentText("");
                cardView.setMainImage(null);
                cardView.setBadgeImage(null);
            } else {
                cardView.setTitleText(bucket.getName());
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                cardView.setContentText(cardView.getResources().getQuantityString(
                        R.plurals.general_item_count, bucket.getCount(), bucket.getCount()));

                // A null result means no selector found an image, and the main image is then
                // cleared.
                ImageSelector.ImageInfo info = (ImageSelector.ImageInfo) selector.apply(bucket);
                if (info != null) {
                    // Scale a local copy so the field keeps the full card width for later binds.
                    int imageWidth = this.imageWidth;

                    // The compound assignment truncates back to int: 300 becomes 225, and 301 also
                    // becomes 225.
                    if (info.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                        // The "inside" image has width of 75% of the card image width.
                        imageWidth *= 0.75;
                    }

                    cardView.getMainImageView().setScaleType(info.scaleType);
                    // The width query parameter asks the server for an image sized in pixels to
                    // fit the card.
                    Uri imageUri = info.uri.buildUpon()
                            .appendQueryParameter("width", String.valueOf(imageWidth))
                            .build();
                    Glide.with(cardView.getContext()).load(imageUri).into(cardView.getMainImageView());
                } else {
                    Glide.clear(cardView.getMainImageView());
                    cardView.setMainImage(null);
                }
            }
        }
    }
}
