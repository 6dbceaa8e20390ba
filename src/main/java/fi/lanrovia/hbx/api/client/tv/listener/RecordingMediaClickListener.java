/*
 * Opens the details screen in RECORDING mode for a clicked recording, passing its resource href as
 * mediaItem and animating the card's main image into the new screen.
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
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordingMediaClickListener extends AbstractClickListener {

    public RecordingMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull final RecordingProgramMedia recordingMedia, @NonNull Presenter.ViewHolder itemViewHolder) {
        final Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // The holder's view must be an ImageCardView, or this cast throws ClassCastException.
        ImageCardView cardView = (ImageCardView) itemViewHolder.view;
        // The main image is the shared element under the transition name hero; the animation pairs
        // it with a view of the same name in the started activity.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity(),
                cardView.getMainImageView(),
                "hero")
                .toBundle();
        intent.putExtra("mode", DetailsActivity.Mode.RECORDING);
        intent.putExtra("mediaItem", recordingMedia.getResourceHref());
        getFragment().startActivity(intent, options);
    }

    /**
     * Any item that is not a RecordingProgramMedia fails the cast.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((RecordingProgramMedia) item, itemViewHolder);
    }

}
