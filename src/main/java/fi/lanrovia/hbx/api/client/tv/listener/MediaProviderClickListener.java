/*
 * Opens a VOD grid for a clicked media provider, titled with its name. A new filter context is
 * built for VOD, with the provider's datalist term as its only provider, rather than extending an
 * existing context.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.app.ActivityOptionsCompat;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;

public class MediaProviderClickListener extends AbstractClickListener {

    public MediaProviderClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull MediaProvider item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // Start grid browsing with a context built around the provider filter
        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                .toBundle();
        intent.putExtra("mode", GridActivity.Mode.VOD);
        intent.putExtra("title", item.getName());
        FilterContext filterContext = FilterContext.builder()
                .type(FilterContext.Profile.VOD)
                .title(item.getName())
                .providers(new String[] {item.getDatalistTerm()})
                .build();
        intent.putExtra("filterContext", filterContext);
        // The unlock form link is added only when the provider needs conditional auth and also has
        // a form link; otherwise the grid starts without unlockFormLink.
        if (item.needsConditionalAuth()) {
            if (item.getConditionalAuthFormLink() != null) {
                intent.putExtra("unlockFormLink", item.getConditionalAuthFormLink().getHref());
            }
        }
        getFragment().startActivity(intent, options);
    }

    /**
     * The cast throws ClassCastException for any item that is not a MediaProvider.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((MediaProvider) item, itemViewHolder);
    }

}
