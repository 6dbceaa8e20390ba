/*
 * Opens the details screen in PROGRAM mode for a clicked program item, passing only the item's
 * resource href as mediaItem rather than the item itself.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.app.ActivityOptionsCompat;

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProgramMediaClickListener extends AbstractClickListener {

    public ProgramMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull final ProgramMedia programMedia, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // The transition bundle names no shared element, so, unlike the recording and VOD cards,
        // no image is animated into the details screen.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                .toBundle();
        intent.putExtra("mode", DetailsActivity.Mode.PROGRAM);
        intent.putExtra("mediaItem", programMedia.getResourceHref());
        getFragment().startActivity(intent, options);
    }

    /**
     * The cast throws ClassCastException for any other item type.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((ProgramMedia) item, itemViewHolder);
    }

}
