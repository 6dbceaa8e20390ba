/*
 * Shows media providers as leanback image cards, each with the provider's name as its title and
 * its logo, loaded with Glide, as the main image. onCreateViewHolder builds and styles one card
 * and reads the card's pixel width from resources. That width is kept in the view holder so
 * onBindViewHolder can size the logo request. Binding a null item blanks the image, title and
 * content text.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;

public class ProviderPresenter extends Presenter {

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        // The casts expect holders made by onCreateViewHolder here and items that are
        // MediaProvider instances; any other type throws ClassCastException.
        final ProviderViewHolder holder = (ProviderViewHolder) viewHolder;
        final MediaProvider mediaProvider = (MediaProvider) item;
        holder.provider = mediaProvider;

        if (mediaProvider != null) {
            holder.cardView.setTitleText(mediaProvider.getName());
            // Provider cards have no second line of text, and clearing it keeps a recycled card
            // from showing earlier content text.
            holder.cardView.setContentText("");

            final String logoUri = mediaProvider.getLogoUri();
            if (logoUri == null) {
                // Without a logo the image is cleared. Otherwise a recycled card would keep the
                // previous provider's logo. Clearing also cancels any pending logo request on the
                // image view.
                Glide.clear(holder.cardView.getMainImageView());
                holder.cardView.setMainImage(null);
            }
            else {
                // The logo URI gets a width query parameter of three quarters of the card width,
                // written as a double: a 200 px card sends width=150.0.
                final Uri uri = Uri.parse(logoUri)
                        .buildUpon()
                        .appendQueryParameter("width", String.valueOf(0.75 * holder.cardWidth))
                        .build();
                Glide.with(holder.cardView.getContext())
                        .load(uri)
                        .into(holder.cardView.getMainImageView());
            }
        }
        else {
            holder.cardView.setMainImage(null);
            holder.cardView.setTitleText("");
            holder.cardView.setContentText("");
        }
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        // Nothing to do
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        final Resources res = parent.getResources();
        final int cardWidth = res.getDimensionPixelSize(R.dimen.tv_provider_card_width);
        final int cardHeight = res.getDimensionPixelSize(R.dimen.tv_provider_card_height);
        final Context context = parent.getContext();
        final int cardBackgroundColor = ContextCompat.getColor(context, R.color.tv_card_background);

        cardView.setBackgroundColor(cardBackgroundColor);
        cardView.findViewById(R.id.info_field).setBackgroundColor(cardBackgroundColor);
        cardView.setMainImageDimensions(cardWidth, cardHeight);
        cardView.getMainImageView().setBackgroundColor(ContextCompat.getColor(context, R.color.tv_provider_card_background));
        // CENTER scaling draws the logo unscaled in the middle of the fixed-size image area, over
        // the provider card background colour.
        cardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER);
        return new ProviderViewHolder(cardView, cardWidth);
    }

    /**
     * Holds the card, the provider last bound to it (null after an empty item) and the card width
     * in pixels, read once when the holder is created.
     */
    final class ProviderViewHolder extends ViewHolder {
        ImageCardView cardView;
        MediaProvider provider;
        int cardWidth;

        ProviderViewHolder(ImageCardView cardView, int cardWidth) {
            super(cardView);
            this.cardView = cardView;
            this.cardWidth = cardWidth;
        }

    }

}
