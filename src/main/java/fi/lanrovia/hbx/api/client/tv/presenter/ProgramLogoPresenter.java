/*
 * Shows a details row's image as a logo in an ImageView of fixed pixel size with a channel
 * background colour. LogoViewHolder exposes the parent presenter and parent view holder, so that
 * bind can tell the parent when the logo holds an image.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.support.v17.leanback.widget.DetailsOverviewLogoPresenter;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.client.R;

public class ProgramLogoPresenter extends DetailsOverviewLogoPresenter {

    private final int logoWidth;

    private final int logoHeight;

    public ProgramLogoPresenter(int logoWidth, int logoHeight) {
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
    }

    /**
     * ViewHolder for the logo view in a details row
     */
    static final class LogoViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
        public LogoViewHolder(View view) {
            super(view);
        }

        /**
         * Returns the parent presenter field stored by the base view holder.
         */
        @Override
        public final FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        @Override
        public final FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ImageView logoImageView = (ImageView) vh.view;
        // The row's drawable is set on every bind, so a row without one clears the previous logo.
        logoImageView.setImageDrawable(row.getImageDrawable());

        // The cast holds because onCreateViewHolder only creates LogoViewHolder instances; the
        // parent presenter is told via notifyOnBindLogo only when isBoundToImage accepts this row.
        if (isBoundToImage((LogoViewHolder) vh, row)) {
            LogoViewHolder logoVh = (LogoViewHolder) vh;
            logoVh.getParentPresenter().notifyOnBindLogo(logoVh.getParentViewHolder());
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(
                R.layout.lb_fullwidth_details_overview_logo, parent, false);

        // New MarginLayoutParams replace the inflated layout's size with the width and height
        // given to the constructor.
        imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(logoWidth, logoHeight));

        // The background colour fills any part of the fixed logo area that the image does not
        // cover.
        imageView.setBackgroundColor(
                ContextCompat.getColor(parent.getContext(), R.color.tv_channel_card_background));

        return new LogoViewHolder(imageView);
    }
}
