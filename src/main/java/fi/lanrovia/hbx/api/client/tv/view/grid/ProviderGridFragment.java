/*
 * Shows content providers as a paged grid, fetched with one POST media query per page and with no
 * bucket path. Only MediaProvider items get a click listener. The page transform is built for that
 * class, so results are read as providers rather than buckets. Dummy entries get a placeholder
 * card of provider size.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.content.res.Resources;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;
import android.view.View;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.MediaProviderClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.ProviderPresenter;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.RatingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;

public class ProviderGridFragment extends PaginatedGridFragment {

    @Override
    protected ClickListenerSelector getItemClickListenerSelector() {
        return ClickListenerSelector.builder()
                .addListener(MediaProvider.class, new MediaProviderClickListener(this))
                .build();
    }

    @Override
    public PresenterSelector createPresenterSelector() {
        final Resources resources = getResources();
        // These provider dimensions size only the placeholder card, because ProviderPresenter is
        // constructed without them.
        final int width = resources.getDimensionPixelSize(R.dimen.tv_provider_card_width);
        final int height = resources.getDimensionPixelSize(R.dimen.tv_provider_card_height);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        presenterSelector.addClassPresenter(Dummy.class, new DummyPresenter(width, height));
        presenterSelector.addClassPresenter(MediaProvider.class, new ProviderPresenter());

        return presenterSelector;
    }

    @Override
    protected View.OnClickListener getOnSearchClickedListener() {
        // Returning null means this grid hands no search click listener to the base fragment,
        // unlike the program, recording and VOD grids.
        return null;
    }

    @Override
    public HalLoader createQuery(int page) {
        // Profile, full view and paging are fixed here, and the explicit rating term is added with
        // Logic.MUST. Nothing from the filter context enters this query, so every page differs
        // only in its page number.
        MediaQueryFilter filter = new MediaQueryFilter()
                .addProfile(MediaProfileTerm.CONTENT_PROVIDER)
                .setPage(page)
                .setLimit(getPageSize())
                .setView(MediaQueryFilter.MediaView.FULL)
                .addTerm(RatingTerm.EXPLICIT, Logic.MUST);

        return HalRequest.builder()
                .method(HalRequest.Method.POST)
                .path(getMediaQueryLink().getHref())
                .body(filter)
                .transform(new HalResourceTransformFactory(getActivity()).getPageTransformForClass(MediaProvider.class))
                .build().toLoader(getActivity());
    }
}
