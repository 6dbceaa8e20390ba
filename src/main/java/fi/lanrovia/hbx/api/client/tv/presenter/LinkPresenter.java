package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.support.annotation.DimenRes;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;

/**
 * Shows TVLink items as image cards. The card image size comes from two dimension resources that
 * are resolved each time a view holder is created.
 */
public class LinkPresenter extends Presenter {
    /**
     * The listener for click action
     */
    private LinkClickListener clickListener;

    /**
     * Dimension resource for the width of the link card image
     */
    private final
    @DimenRes
    int imageWidthRes;

    /**
     * Dimension resource for the height of the link card image
     */
    private final
    @DimenRes
    int imageHeightRes;

    /**
     * Constructor for the presenter class
     *
     * @param imageWidthRes dimension resource for the card image width
     * @param imageHeightRes dimension resource for the card image height
     */
    public LinkPresenter(@DimenRes int imageWidthRes, @DimenRes int imageHeightRes) {
        super();

        this.imageWidthRes = imageWidthRes;
        this.imageHeightRes = imageHeightRes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final Object item) {
        // The item must be a TVLink and the holder must come from onCreateViewHolder, or these
        // casts throw ClassCastException.
        final ImageCardView cardView = (ImageCardView) viewHolder.view;
        final TVLink link = (TVLink) item;
        final LinkViewHolder linkViewHolder = (LinkViewHolder) viewHolder;

        // The holder keeps the bound link, and the click listener also receives the holder.
        linkViewHolder.media = link;
        // A new listener replaces the previous one on every bind, so a recycled card reports the
        // link it currently shows.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, so a listener set after binding still gets
                // clicks. While it is null, clicks are ignored.
                if (clickListener != null) {
                    clickListener.onClick(link, linkViewHolder);
                }
            }
        });

        // -1 marks a link without an image. Any other value is used as a drawable resource id.
        if (link.getImageId() != -1) {
            cardView.setMainImage(
                    ContextCompat.getDrawable(cardView.getContext(), link.getImageId()),
                    false);
        } else {
            // Clear the image so a recycled card does not keep the previous link's image.
            cardView.setMainImage(null);
        }

        cardView.setTitleText(link.getTitle());
        cardView.setContentText(link.getSubtitle());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Resources res = viewGroup.getResources();

        ImageCardView cardView = new ImageCardView(viewGroup.getContext());

        // Use the card background colour for the title field too
        int color = ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(color);
        cardView.findViewById(R.id.info_field).setBackgroundColor(color);

        // Set image view scale type
        cardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cardView.setMainImageDimensions(res.getDimensionPixelSize(imageWidthRes),
                res.getDimensionPixelOffset(imageHeightRes));

        return new LinkViewHolder(cardView);
    }

    /**
     * Setter for the tv link click listener
     *
     * @param clickListener The member variable will be set to point at this object.
     */
    public void setLinkClickListener(LinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * This is a non-static inner class, so each holder keeps a reference to its presenter.
     */
    public class LinkViewHolder extends ViewHolder {

        /**
         * The link last bound to this card. onUnbindViewHolder leaves it in place.
         */
        TVLink media;

        /**
         * Constructor
         *
         * @param view the card view for this view holder
         */
        public LinkViewHolder(View view) {
            super(view);
        }
    }

}
