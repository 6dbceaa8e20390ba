/*
 * Renders a ListRow as header text above a horizontally scrolling RecyclerView of the row's items.
 * Each holder gets its layout manager, spacing decoration and an empty ItemBridgeAdapter once, at
 * creation. Each bind sets the header name, swaps in a new ItemBridgeAdapter wrapping the row's
 * adapter, then clears the adapter it replaced.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.Presenter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.SpaceDecoration;

public class GridRowPresenter extends Presenter {

    public static class GridRowViewHolder extends Presenter.ViewHolder {
        public TextView headerView;
        public RecyclerView listView;
        public GridRowViewHolder(View view) {
            super(view);
            headerView = (TextView) view.findViewById(R.id.grid_row_header);
            listView = (RecyclerView) view.findViewById(R.id.grid_row_list);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items must be a ListRow whose header item is set, since its name is read directly.
        ListRow row = (ListRow) item;
        GridRowViewHolder vh = (GridRowViewHolder) viewHolder;
        vh.headerView.setText(row.getHeaderItem().getName());
        RecyclerView.Adapter oldAdapter = vh.listView.getAdapter();
        // The old bridge is cleared only after the swap, so the list never holds a cleared adapter
        // while it is attached.
        vh.listView.swapAdapter(new ItemBridgeAdapter(row.getAdapter()), false);
        if (oldAdapter instanceof ItemBridgeAdapter) {
            ((ItemBridgeAdapter) oldAdapter).clear();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_grid_row, parent, false);

        // The layout manager, decoration and empty adapter are set only here, once per holder.
        // Adding the decoration on every bind would stack the spacing. The empty adapter ensures
        // the first bind also finds an ItemBridgeAdapter to clear.
        GridRowViewHolder vh = new GridRowViewHolder(view);

        // Set layout manager so that we can have horizontal scrolling
        vh.listView.setLayoutManager(new LinearLayoutManager(parent.getContext(),
                LinearLayoutManager.HORIZONTAL, false));

        // Add item decoration so that there is a space between item views
        SpaceDecoration decoration = new SpaceDecoration(2, SpaceDecoration.Direction.LEFT,
                SpaceDecoration.Direction.RIGHT);
        // The decoration spaces item views on their left and right sides with the value 2 passed
        // to SpaceDecoration.
        vh.listView.addItemDecoration(decoration);

        // Pre-set a default empty adapter
        vh.listView.setAdapter(new ItemBridgeAdapter());
        return vh;
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
