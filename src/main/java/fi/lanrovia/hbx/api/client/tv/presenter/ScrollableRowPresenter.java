/*
 * Renders a ListRow as a horizontally scrolling RecyclerView. onCreateViewHolder builds the list
 * with a spacing decoration and an empty ItemBridgeAdapter. onBindViewHolder hands that bridge the
 * row's own adapter, and the row's item presenters then draw the cards.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.graphics.Rect;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.Presenter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.util.SpaceDecoration;

public class ScrollableRowPresenter extends Presenter {

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final ListRow listRow = (ListRow) item;
        final RecyclerView rv = (RecyclerView) viewHolder.view;

        // A recycled row reuses the bridge created with its view and only swaps in the new row's
        // items. Unbind clears nothing, so the old adapter stays until the next bind.
        final ItemBridgeAdapter itemBridgeAdapter = (ItemBridgeAdapter) rv.getAdapter();
        itemBridgeAdapter.setAdapter(listRow.getAdapter());
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        // Nothing to unbind
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
        final RecyclerView recyclerView = new RecyclerView(parent.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // SpaceDecoration puts a spacing of 5 on the left and right of each item, and the override
        // then widens the two outer edges of the row.
        recyclerView.addItemDecoration(new SpaceDecoration(5, SpaceDecoration.Direction.LEFT, SpaceDecoration.Direction.RIGHT) {
            @Override
            public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int pos = parent.getChildAdapterPosition(view);
                // Views without an adapter position, such as those being removed, keep only the
                // base spacing.
                if (pos != RecyclerView.NO_POSITION) {
                    int itemCount = state.getItemCount();

                    // padding for the first item
                    if (pos == 0) {
                        outRect.left = 50;
                    }
                    // padding for the last item
                    if (pos == (--itemCount)) {
                        outRect.right = 50;
                    }
                }
            }

        });

        // The adapter for each row
        final ItemBridgeAdapter itemBridgeAdapter = new ItemBridgeAdapter();
        recyclerView.setAdapter(itemBridgeAdapter);
        return new ViewHolder(recyclerView);
    }
}
