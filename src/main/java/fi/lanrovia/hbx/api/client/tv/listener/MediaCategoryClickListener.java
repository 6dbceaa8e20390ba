/*
 * Opens the grid screen for a clicked media category and narrows the listener's filter context to
 * that category's datalist term. The category's level is compared with a threshold read once from
 * the sub-collection level term, and the result decides whether the grid shows further categories
 * or VOD content.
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

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaCategoryClickListener extends AbstractClickListener {

    /**
     * Parsed when the class is initialised; a term that is not an integer string makes the parse
     * throw and the class fail to load.
     */
    private static final int subCollectionLevel = Integer.parseInt(MediaCategoryLevelTerm.SUB_COLLECTION.getTerm());

    private final FilterContext filterContext;

    public MediaCategoryClickListener(Fragment fragment, FilterContext theFilterContext) {
        super(fragment);
        filterContext = Preconditions.checkNotNull(theFilterContext);
    }

    public void onClick(@NonNull MediaCategory item, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                .toBundle();
        // Levels strictly below the threshold browse more categories, and levels equal to or above
        // it show VOD items; with a threshold of 3, level 2 opens a CATEGORY grid and level 3 a
        // VOD grid.
        if (item.getLevel() < subCollectionLevel) {
            intent.putExtra("mode", GridActivity.Mode.CATEGORY);
        } else {
            intent.putExtra("mode", GridActivity.Mode.VOD);
        }
        intent.putExtra("title", item.getTitle());
        // The next grid is narrowed to the clicked category.
        intent.putExtra("filterContext", filterContext.buildUpon().categories(new String[] {item.getDatalistTerm()}).build());
        getFragment().startActivity(intent, options);
    }

    /**
     * The cast throws ClassCastException for any item that is not a MediaCategory.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((MediaCategory) item, itemViewHolder);
    }

}
