package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

/**
 * Shows ProgramMedia as cards with the channel title, start date and time, and either a poster or
 * a channel logo.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProgramPresenter extends Presenter {

    public static final String TAG = ProgramPresenter.class.getSimpleName();

    /**
     * API for selecting the poster for the program media item.
     */
    private final ImageSelector selector;

    /**
     * Construct the presenter with default image selector used if no selector is given.
     */
    public ProgramPresenter() {
        // Default order: the media poster first, then the channel logo.
        this.selector = new OrderedImageSelector(ImmutableList.of(
                new MediaImageSelector(),
                new ProgramChannelImageSelector()));
    }

    /**
     * Construct the presenter with image selector for media used in this card.
     *
     * @param selector the image selector instance.
     */
    public ProgramPresenter(ImageSelector selector) {
        // A null selector is rejected at construction instead of failing at the first bind.
        this.selector = (ImageSelector) Preconditions.checkNotNull(selector);
    }

    /**
     * Gets height of the program card.
     *
     * @param parent the parent group.
     * @return the program card height.
     */
    public int getHeight(ViewGroup parent) {
        // The same dimension is used as the card image height in onCreateViewHolder.
        final Resources res = parent.getResources();
        return res.getDimensionPixelSize(R.dimen.tv_program_card_height);
    }

    /**
     * Get image selector for {@link ProgramMedia} instances displayed on cards using this presenter.
     *
     * @return the image selector for program cards.
     */
    public ImageSelector getImageSelector() {
        return this.selector;
    }

    /**
     * Gets width of the program card.
     *
     * @param parent the parent group.
     * @return the program card width.
     */
    public int getWidth(ViewGroup parent) {
        final Resources res = parent.getResources();
        return res.getDimensionPixelSize(R.dimen.tv_program_card_width);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, Object item) {
        ProgramViewHolder holder = (ProgramViewHolder) vh;
        ProgramMedia media = (ProgramMedia) item;

        holder.setProgramMedia(media);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        final int color = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(color);
        cardView.findViewById(R.id.info_field).setBackgroundColor(color);
        cardView.getMainImageView().setBackgroundColor(
                ContextCompat.getColor(parent.getContext(), R.color.tv_program_card_background));
        // The image size comes from the same resources as getWidth and getHeight.
        cardView.setMainImageDimensions(getWidth(parent), getHeight(parent));

        // The image width is passed to the holder to size image requests.
        return new ProgramViewHolder(cardView, getImageSelector(), getWidth(parent));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder vh) {
        // Binding null resets the text, badge and image, so a recycled card shows nothing stale.
        ProgramViewHolder holder = (ProgramViewHolder) vh;
        holder.setProgramMedia(null);
    }

    /**
     * Viewholder for {@link ProgramMedia} instances.
     */
    public static class ProgramViewHolder extends ViewHolder {
        /**
         * The card view for this viewholder.
         */
        private ImageCardView cardView;

        /**
         * Currently bound program media.
         */
        private Optional<ProgramMedia> media = Optional.absent();

        /**
         * The program poster image selector for this viewholder.
         */
        private ImageSelector selector;

        /**
         * Width of the program card image in pixel.
         */
        private int imageWidth;

        /**
         * Creates the view holder instance with an image selector API.
         *
         * @param view the card view for this viewholder.
         * @param selector the image selector for calling selections for programs.
         * @param imageWidth the width of the program card image.
         */
        public ProgramViewHolder(ImageCardView view, ImageSelector selector, int imageWidth) {
            super(view);

            this.cardView = view;
            this.selector = selector;
            this.imageWidth = imageWidth;
        }

        /**
         * Get the program media instance assigned to view.
         *
         * @return the program media instance as optional.
         */
        public Optional<ProgramMedia> getProgramMedia() {
            // Absent until something is bound, and again after unbinding.
            return this.media;
        }

        /**
         * Set program media instance to view.
         *
         * @param media the program media instance. If <code>null</code> then default values
         *              will be used.
         */
        public void setProgramMedia(@Nullable ProgramMedia media) {
            // Stored before rendering, so getProgramMedia returns the item even when no image is
            // found.
            this.media = Optional.fromNullable(media);

            if (this.media.isPresent()) {
                ProgramMedia item = this.media.get();

                // The channel title with a trailing space, or empty when the program has no
                // channel id or ChannelMediaHolder does not know the id.
                String channelName = "";
                String channelId = item.getChannelId();
                if (channelId != null) {
                    final ChannelMedia channelMedia = ChannelMediaHolder.getInstance()
                            .getChannelById(channelId);

                    if (channelMedia != null) {
                        channelName = channelMedia.getTitle() + " ";
                    }
                }

                String timeStr = channelName;
                // The resulting text reads "<channel title> <date> <time>", or "<date> <time>"
                // without a channel.
                timeStr += DateFormatHelper.getDateFormat().print(item.mStartTime) + " " +
                        DateFormatHelper.getTimeFormat(this.cardView.getContext()).print(item.mStartTime);

                this.cardView.setTitleText(item.getTitle());
                this.cardView.setContentText(timeStr);

                // The selector runs on every bind, and a null result clears the main image.
                ImageSelector.ImageInfo info = (ImageSelector.ImageInfo) this.selector.apply(item);
                if (info != null) {
                    // Scale a local copy so the field keeps the full card width for later binds.
                    int imageWidth = this.imageWidth;

                    // The compound assignment truncates back to int: a width of 400 becomes 300,
                    // and 401 also becomes 300.
                    if (info.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                        // The "inside" image has width of 75% of the card image width.
                        imageWidth *= 0.75;
                    }

                    this.cardView.getMainImageView().setScaleType(info.scaleType);
                    // The width query parameter asks the server for an image sized in pixels to
                    // fit the card.
                    Uri imageUri = info.uri.buildUpon()
                            .appendQueryParameter("width", String.valueOf(imageWidth))
                            .build();
                    Glide.with(this.cardView.getContext()).load(imageUri).into(this.cardView.getMainImageView());
                } else {
                    // Clear the image so a recycled card does not keep the previous program's
                    // image, and a pending load of that image is cancelled.
                    Glide.clear(this.cardView.getMainImageView());
                    this.cardView.setMainImage(null);
                }
            } else {
                // The badge is cleared only on this path; binding a program never sets it.
                this.cardView.setTitleText("");
                this.cardView.setContentText("");
                this.cardView.setBadgeImage(null);
                this.cardView.setMainImage(null);
            }
        }

    }
}
