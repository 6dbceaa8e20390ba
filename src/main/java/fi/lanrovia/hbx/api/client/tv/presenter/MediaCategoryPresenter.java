/*
 * Shows each MediaCategory as a fixed-size image card with the category name and a centre-cropped
 * poster, if the category has one. onCreateViewHolder loads the normal and selected background
 * colours into fields shared by every card this presenter makes. Each card repaints its background
 * from those fields whenever its selected state changes. onBindViewHolder hands the category to
 * the view holder, which sets the title and either starts a Glide poster load or clears the image.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;

/**
 * Presenter for various user interface components related to {@link MediaCategory}.
 */
public class MediaCategoryPresenter extends Presenter {

    /**
     * Starts as white and is replaced from resources on every onCreateViewHolder call, so
     * updateBackground uses whichever colours were loaded last.
     */
    private int normalColor = Color.WHITE;

    private int selectedColor = Color.WHITE;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        normalColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background_selected);

        // An anonymous subclass lets every selection change pass through updateBackground before
        // the normal selection handling runs.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateBackground(this, selected);
                super.setSelected(selected);
            }
        };

        // Focusable in both modes, so the card can take focus from key navigation and from touch.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        // Paints the unselected colour at once, because setSelected may not be called before the
        // card is first shown.
        updateBackground(cardView, false);
        cardView.getMainImageView().setBackgroundColor(
                ContextCompat.getColor(parent.getContext(), R.color.tv_media_category_card_background));
        // Width and height come from dimension resources in pixels; setMediaCategory requests the
        // poster at this same width.
        cardView.setMainImageDimensions(
                parent.getResources().getDimensionPixelSize(R.dimen.tv_media_category_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.tv_media_category_card_height));
        // CENTER_CROP fills the whole image area and crops what overflows, which matches the
        // centerCrop used for the Glide load.
        cardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

        return new MediaCategoryViewHolder(cardView);
    }

    /**
     * Gives the card and its info_field the same colour, so the title area follows the selection
     * state along with the rest of the card.
     */
    private void updateBackground(ImageCardView columnCard, boolean selected) {
        final int color = selected ? selectedColor : normalColor;
        columnCard.setBackgroundColor(color);
        columnCard.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        MediaCategory category = (MediaCategory) item;
        MediaCategoryViewHolder categoryHolder = (MediaCategoryViewHolder) holder;

        categoryHolder.setMediaCategory(category);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * Viewholder for {@link MediaCategory} instances.
     */
    public class MediaCategoryViewHolder extends ViewHolder {

        /**
         * The same card passed to the superclass, kept typed as ImageCardView so its title and
         * image setters can be called.
         */
        private ImageCardView cardView;

        /**
         * Creates the view holder for the given image card view.
         *
         * @param cardView the card view for this view holder.
         */
        public MediaCategoryViewHolder(ImageCardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }

        /**
         * With null, the title becomes empty and the image is removed; otherwise the name is shown
         * and the poster is handled below.
         */
        public void setMediaCategory(@Nullable MediaCategory category) {
            if (null == category) {
                cardView.setTitleText("");
                cardView.setMainImage(null);
            } else {
                cardView.setTitleText(category.getName());

                String posterHref = category.getPosterHref();
                // Without a poster the image is cleared, so a recycled card does not show an old
                // poster, and a pending poster load is cancelled.
                if (null == posterHref) {
                    Glide.clear(cardView.getMainImageView());
                    cardView.setMainImage(null);
                } else {
                    // The requested width is the main image's configured width in pixels.
                    Uri imageUri = Uri.parse(posterHref).buildUpon()
                            .appendQueryParameter("width", String.valueOf(cardView.getResources()
                                    .getDimensionPixelSize(R.dimen.tv_media_category_card_width)))
                            .build();
                    // centerCrop on the request matches the view's scale type, so the loaded
                    // bitmap is cropped the same way the view shows it.
                    Glide.with(cardView.getContext()).load(imageUri).centerCrop()
                            .into(cardView.getMainImageView());
                }
            }
        }
    }
}
