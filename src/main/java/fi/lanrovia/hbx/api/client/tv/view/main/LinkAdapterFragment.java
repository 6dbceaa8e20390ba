/*
 * Shows only the TVLinks passed in the fragment arguments. Each is drawn with the grid-sized
 * LinkPresenter and handled by LinkClickListener. The content is static, so onCreate fills the
 * adapter and signals onLoad straight away.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.os.Bundle;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;

public class LinkAdapterFragment extends AbstractAdapterFragment {

    private ArrayObjectAdapter adapter;

    @Override
    public ObjectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public ClickListenerSelector getClickListenerSelector() {
        return ClickListenerSelector.builder()
                .addListener(TVLink.class,
                        new LinkClickListener(this))
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayObjectAdapter(
                new LinkPresenter(R.dimen.tv_grid_item_width, R.dimen.tv_grid_item_height)
        );

        // super.onCreate guarantees a non-null list, so a missing links argument yields an empty
        // row.
        adapter.addAll(0, getLinks());

        onLoad();
    }
}
