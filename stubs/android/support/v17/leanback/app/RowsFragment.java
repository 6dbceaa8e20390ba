// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.BaseOnItemViewSelectedListener;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Shows the rows of an ObjectAdapter in a vertical list (BrowseFragment hosts one). */
public class RowsFragment extends Fragment {
    private final RowsList.Bridge bridge = new RowsList.Bridge();
    private VerticalGridView list;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private Presenter.ViewHolderTask pendingTask;

    public RowsFragment() {
    }

    void setAdapter(ObjectAdapter adapter) {
        bridge.setAdapter(adapter);
    }

    void setListeners(BaseOnItemViewClickedListener<?> clicked, BaseOnItemViewSelectedListener<?> selected) {
        bridge.setListeners(clicked, selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = RowsList.create(inflater.getContext(), bridge);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (pendingPosition != RecyclerView.NO_POSITION
                        && list.getChildAdapterPosition(view) == pendingPosition) {
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            runPendingTask();
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        if (pendingPosition != RecyclerView.NO_POSITION) {
            list.setSelectedPosition(pendingPosition);
        }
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

    /**
     * Selects a row and, once that row is shown, runs the task on its view holder (for example
     * ListRowPresenter.SelectItemViewHolderTask). Scrolling is not animated.
     */
    public void setSelectedPosition(int rowPosition, boolean smooth, Presenter.ViewHolderTask rowHolderTask) {
        pendingPosition = rowPosition;
        pendingTask = rowHolderTask;
        if (list != null) {
            list.setSelectedPosition(rowPosition);
            runPendingTask();
        }
    }

    private void runPendingTask() {
        if (list == null || pendingPosition == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pendingPosition);
        if (holder instanceof ItemBridgeAdapter.ViewHolder) {
            Presenter.ViewHolderTask task = pendingTask;
            pendingPosition = RecyclerView.NO_POSITION;
            pendingTask = null;
            if (task != null) {
                task.run(((ItemBridgeAdapter.ViewHolder) holder).getViewHolder());
            }
        }
    }
}
