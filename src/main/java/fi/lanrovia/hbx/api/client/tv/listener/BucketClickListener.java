/*
 * Turns a click on a media bucket into a launch of the grid screen. The constructor fixes a Type
 * and a filter context. onClick copies the bucket name and that context into the intent, then lets
 * the Type choose the grid mode and which link href is passed as bucketLink. The untyped onClick
 * from ClickListener only casts and delegates, so it must receive a MediaBucket.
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

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BucketClickListener extends AbstractClickListener {

    /**
     * Chooses the grid mode and the link policy for each listener; only VOD can put a season link
     * in place of the media link.
     */
    public enum Type {
        RECORDING,
        VOD,
        PROGRAM
    }

    private final FilterContext filterContext;
    private final Type type;

    public BucketClickListener(Fragment fragment, Type theType, FilterContext theFilterContext) {
        super(fragment);
        type = Preconditions.checkNotNull(theType);
        filterContext = Preconditions.checkNotNull(theFilterContext);
    }

    /**
     * A bucket without a media link is ignored: no intent is built and nothing starts, even for
     * VOD, where a season link might exist.
     */
    public void onClick(@NonNull MediaBucket bucket, @NonNull Presenter.ViewHolder itemViewHolder) {
        Link bucketLink = bucket.getMediaLink();
        if (bucketLink != null) {
            Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                    .toBundle();
            intent.putExtra("title", bucket.getName());
            intent.putExtra("filterContext", filterContext);

            switch (type) {
                case RECORDING:
                    intent.putExtra("mode", GridActivity.Mode.RECORDING);
                    intent.putExtra("bucketLink", bucketLink.getHref());
                    break;
                case VOD:
                    intent.putExtra("mode", GridActivity.Mode.VOD);
                    // Prefer the season link as the bucket when one is present
                    Optional<Link> seasonLink =  bucket.getOptionalSeasonMediaLink();
                    if (seasonLink.isPresent()) {
                        intent.putExtra("bucketLink", seasonLink.get().getHref());
                    } else {
                        intent.putExtra("bucketLink", bucketLink.getHref());
                    }
                    break;
                case PROGRAM:
                    intent.putExtra("mode", GridActivity.Mode.PROGRAM);
                    intent.putExtra("bucketLink", bucketLink.getHref());
                    break;
                // Every current Type constant has a case above, so this branch is reached only for
                // a Type constant that has no case here.
                default:
                    throw new IllegalArgumentException("Unsupported type: " + type);
            }
            getFragment().startActivity(intent, options);
        }
    }

    /**
     * The cast throws ClassCastException for any item that is not a MediaBucket.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((MediaBucket) item, itemViewHolder);
    }

}
