// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the rows of its adapter (a details overview row and list rows) in a vertical list.
 * onSetDetailsOverviewRowStatus is called whenever a details overview row is bound.
 */
public class DetailsFragment extends Fragment {
    private final RowsList.Bridge bridge = new RowsList.Bridge() {
        @Override
        protected void onBind(ItemBridgeAdapter.ViewHolder viewHolder) {
            super.onBind(viewHolder);
            Presenter presenter = viewHolder.getPresenter();
            Presenter.ViewHolder holder = viewHolder.getViewHolder();
            if (presenter instanceof FullWidthDetailsOverviewRowPresenter
                    && holder instanceof FullWidthDetailsOverviewRowPresenter.ViewHolder) {
                onSetDetailsOverviewRowStatus((FullWidthDetailsOverviewRowPresenter) presenter,
                        (FullWidthDetailsOverviewRowPresenter.ViewHolder) holder,
                        viewHolder.getLayoutPosition(), 0, 0);
            }
        }
    };
    private VerticalGridView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = RowsList.create(inflater.getContext(), bridge);
        return list;
    }

    @Override
    public void onDestroyView() {
        if (list != null) {
            list.setAdapter(null);
            list = null;
        }
        super.onDestroyView();
    }

    public void setAdapter(ObjectAdapter adapter) {
        bridge.setAdapter(adapter);
    }

    /** Called when a details overview row is bound; the default keeps the presenter's state. */
    protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter presenter,
                                                 FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder,
                                                 int adapterPosition, int selectedPosition,
                                                 int selectedSubPosition) {
    }

    /** Entrance transitions are not animated: preparing does nothing. */
    public void prepareEntranceTransition() {
    }

    /** Entrance transitions are not animated: the screen is already shown. */
    public void startEntranceTransition() {
    }
}
