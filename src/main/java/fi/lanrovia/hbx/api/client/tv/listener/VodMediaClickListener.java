/*
 * Opens the details screen in VOD mode for a clicked VOD item, passing its resource href as
 * mediaItem and animating the card's main image as the shared element.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.app.ActivityOptionsCompat;

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VodMediaClickListener extends AbstractClickListener {

    public VodMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull final VodMedia vodMedia, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // The holder's view must be an ImageCardView, otherwise this cast throws
        // ClassCastException before anything starts.
        ImageCardView cardView = (ImageCardView) itemViewHolder.view;
        // hero is the transition name by which the shared image is matched in the started
        // activity.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity(),
                cardView.getMainImageView(),
                "hero")
                .toBundle();
        intent.putExtra("mode", DetailsActivity.Mode.VOD);
        intent.putExtra("mediaItem", vodMedia.getResourceHref());
        getFragment().startActivity(intent, options);
    }

    /**
     * Items of any other class fail the cast to VodMedia.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((VodMedia) item, itemViewHolder);
    }

}
