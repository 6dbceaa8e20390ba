/*
 * Supplies the logo image for leanback's full-width details row, sized from this app's dimension
 * resources. Binding copies the DetailsOverviewRow's drawable into the image view. When
 * isBoundToImage passes, binding also tells the parent row presenter that the logo is bound.
 * LogoViewHolder returns the parent presenter and parent view holder stored in the base class
 * fields, and that call uses both.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.support.v17.leanback.widget.DetailsOverviewLogoPresenter;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.client.R;

public class VodLogoPresenter extends DetailsOverviewLogoPresenter {

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ImageView imageView = (ImageView) viewHolder.view;
        imageView.setImageDrawable(row.getImageDrawable());
        // isBoundToImage decides from the holder and the row whether the logo counts as bound.
        // Only then is the parent presenter notified, with its own view holder, and the cast
        // expects holders made by onCreateViewHolder here.
        if (isBoundToImage((LogoViewHolder) viewHolder, row)) {
            LogoViewHolder logoViewHolder = ((LogoViewHolder) viewHolder);
            logoViewHolder.getParentPresenter().notifyOnBindLogo(logoViewHolder.getParentViewHolder());
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lb_fullwidth_details_overview_logo,
                        parent, false);
        final Resources res = parent.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.tv_vod_description_logo_width);
        final int height = res.getDimensionPixelSize(R.dimen.tv_vod_description_logo_height);
        // New MarginLayoutParams replace the inflated layout's size, so each logo box has the
        // tv_vod_description_logo width and height. CENTER_CROP then fills that box and crops
        // whatever overflows.
        imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new LogoViewHolder(imageView);
    }

    static final class LogoViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {

        public LogoViewHolder(View view) {
            super(view);
        }

        @Override
        public final FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return this.mParentPresenter;
        }

        @Override
        public final FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return this.mParentViewHolder;
        }

    }

}
