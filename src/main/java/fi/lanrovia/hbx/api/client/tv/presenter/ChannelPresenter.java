/*
 * Presents ChannelMedia as themed ChannelCardViews showing the channel logo, the title, the
 * current program title and, when the card has a bar, the program's progress. onCreateViewHolder
 * builds the card under a theme chosen by the Style and sizes its image area. onBindViewHolder
 * first runs the inherited selection callback, then fills the holder through setChannel, which
 * also sets the program and progress. Unbinding calls setChannel(null) to blank the card, so a
 * recycled view shows nothing stale.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

// Uses Lanrovia style attributes
@TargetApi(21)
public class ChannelPresenter extends AbstractSelectionPresenter {
    public static final String TAG = ChannelPresenter.class.getSimpleName();

    /**
     * Chooses the card theme and the logo request width; PROGRESS_BAR is the default.
     */
    public enum Style {
        PROGRESS_BAR,
        PLAIN
    }

    /**
     * Keeps the shown channel and program as Optionals that are never null (absent when unset) and
     * writes them into its ChannelCardView.
     */
    public static class ChannelViewHolder extends SelectableViewHolder {
        private Optional<ChannelMedia> channel = Optional.absent();
        private Optional<ProgramMedia> program = Optional.absent();
        private ChannelCardView view;
        /**
         * Pixel width appended as the width query parameter of every logo URL.
         */
        private int imageWidth;

        public ChannelViewHolder(ChannelCardView view, int imageWidth) {
            super(view);
            this.view = view;
            this.imageWidth = imageWidth;
            // The normal colour comes from the card's styled colour via getCardBackgroundColor. It
            // is not the tv_card_background colour that onCreateViewHolder paints, because that
            // call bypasses setCardBackgroundColor.
            setColor(view.getCardBackgroundColor());
            setColorSelected(ContextCompat.getColor(view.getContext(), R.color.tv_card_background_selected));
        }

        public Optional<ChannelMedia> getChannel() {
            return channel;
        }

        public Optional<ProgramMedia> getProgram() {
            return program;
        }

        public ChannelCardView getView() {
            return view;
        }

        public void setChannel(@Nullable ChannelMedia channel) {

            this.channel = Optional.fromNullable(channel);

            if (getChannel().isPresent()) {
                ChannelMedia ch = getChannel().get();
                Optional<String> title = Optional.fromNullable(ch.getTitle());
                view.setTitleText(title.or(""));
                // The channel's current program drives the content text and progress bar,
                // replacing any program set earlier.
                setProgram(getChannel().get().getCurrentProgram());

                // Prefers the large logo and falls back to the plain one; when neither exists, the
                // image is cleared.
                String iconUrl = ch.getChannelLogoLargeUri() != null
                        ? ch.getChannelLogoLargeUri()
                        : ch.getChannelLogoUri();
                if (iconUrl != null) {
                    // Request the image at the card's image width
                    Uri uri = Uri.parse(iconUrl).buildUpon()
                            .appendQueryParameter("width", String.valueOf(imageWidth))
                            .build();
                    // For example, with an imageWidth of 150 the requested URL ends in width=150,
                    // appended with & if the logo URL already has a query.
                    Glide.with(view.getContext())
                            .load(uri)
                            .into(view.getMainImageView());
                } else {
                    // No icon: cancel any pending icon load and empty the image view
                    Glide.clear(view.getMainImageView());
                    view.setMainImage(null);
                }
            } else {
                // No channel: blank the title, show the no-program text, hide the progress, and
                // drop the badge and main image.
                view.setTitleText("");
                setProgram(null);
                view.setBadgeImage(null);
                view.setMainImage(null);
            }
        }

        public void setProgram(@Nullable ProgramMedia program) {
            this.program = Optional.fromNullable(program);

            // A missing program shows the tv_no_program string rather than an empty line.
            view.setContentText(program == null
                    ? view.getResources().getString(R.string.tv_no_program)
                    : program.getTitle());

            updateProgress();
        }

        /**
         * Does nothing when the card has no bar. Otherwise a present program fills the bar to its
         * percent out of 100, so a value of 42 shows 42 of 100. An absent program hides the bar
         * and resets max and progress to 0.
         */
        public void updateProgress() {
            ProgressBar progressBar = view.getProgressBar();
            if (progressBar != null) {
                if (program.isPresent()) {
                    ProgramMedia p = program.get();
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    progressBar.setProgress(p.getProgressPercent());
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }
        }

        /**
         * Paints whatever colour it receives onto the card and its info field via
         * setCardBackgroundColor, which also records it as the card's colour.
         */
        @Override
        protected void updateSelectionColor(@ColorInt int color) {
            view.setCardBackgroundColor(color);
        }
    }

    /**
     * Themed context created on the first onCreateViewHolder call and reused for every later card.
     */
    private Context context;
    private Style style = Style.PROGRESS_BAR;

    public ChannelPresenter() {}

    public ChannelPresenter(@NonNull Style style) {
        this.style = style;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The selection callback runs before setChannel fills the holder with this item.
        super.onBindViewHolder(viewHolder, item);
        ChannelMedia cm = (ChannelMedia) item;
        ChannelViewHolder cvh = (ChannelViewHolder) viewHolder;
        cvh.setChannel(cm);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        // Theme based on style attribute
        if (context == null) {
            int theme;
            switch (style) {
                case PLAIN:
                    theme = R.style.Lanrovia_ChannelCardView_Plain;
                    break;
                default:
                    theme = R.style.Lanrovia_ChannelCardView_ProgressBar;
                    break;
            }
            context = new ContextThemeWrapper(parent.getContext(), theme);
        }

        // Also need resources for other attributes
        Resources res = parent.getResources();
        ChannelCardView cardView = new ChannelCardView(context);
        int color = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(color);
        cardView.findViewById(R.id.info_field).setBackgroundColor(color);

        final ImageView imageView = cardView.getMainImageView();
        imageView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tv_channel_card_background));
        imageView.setPadding(res.getDimensionPixelSize(R.dimen.tv_channel_car_images_paddingLeft),
                res.getDimensionPixelSize(R.dimen.tv_channel_car_images_paddingTop),
                res.getDimensionPixelSize(R.dimen.tv_channel_car_images_paddingRight),
                res.getDimensionPixelSize(R.dimen.tv_channel_car_images_paddingBottom));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The image area, the logo's placeholder, takes the channel card's size.
        cardView.setMainImageDimensions(res.getDimensionPixelSize(style == Style.PLAIN ? R.dimen.tv_channel_card_width_plain
                : R.dimen.tv_channel_card_width), res.getDimensionPixelSize(R.dimen.tv_channel_card_height));

        // Logo requests ask for three quarters of the card width, truncated toward zero. A 200 px
        // card gives 150, and a 201 px card also gives 150 (150.75 cut down).
        int width;
        switch (style) {
            case PLAIN:
                width = (int) (res.getDimensionPixelSize(R.dimen.tv_channel_card_width_plain) * 0.75);
                break;
            default:
                width = (int) (res.getDimensionPixelSize(R.dimen.tv_channel_card_width) * 0.75);
                break;
        }
        return new ChannelViewHolder(cardView, width);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ChannelViewHolder cvh = (ChannelViewHolder) viewHolder;
        // Clearing here keeps a recycled card from showing the previous channel until its next
        // bind.
        cvh.setChannel(null);
    }
}
