// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
// (Internal helper shared by the stand-in's fragments; not part of the API.)
package android.support.v17.leanback.app;

import android.content.Context;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.BaseOnItemViewSelectedListener;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/** A vertical list of rows (a one-column VerticalGridView) and the adapter that hands row listeners on. */
final class RowsList {
    private RowsList() {
    }

    /** Hands the fragment's item listeners to each bound row view holder. */
    static class Bridge extends ItemBridgeAdapter {
        @SuppressWarnings("rawtypes")
        private BaseOnItemViewClickedListener clicked;
        @SuppressWarnings("rawtypes")
        private BaseOnItemViewSelectedListener selected;

        void setListeners(BaseOnItemViewClickedListener<?> clicked, BaseOnItemViewSelectedListener<?> selected) {
            if (clicked != this.clicked || selected != this.selected) {
                this.clicked = clicked;
                this.selected = selected;
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onBind(ItemBridgeAdapter.ViewHolder viewHolder) {
            Presenter.ViewHolder holder = viewHolder.getViewHolder();
            if (holder instanceof RowPresenter.ViewHolder) {
                ((RowPresenter.ViewHolder) holder).setOnItemViewClickedListener(clicked);
                ((RowPresenter.ViewHolder) holder).setOnItemViewSelectedListener(selected);
            }
        }
    }

    /** Makes the list; focus that lands on the list itself moves to the first row that appears. */
    static VerticalGridView create(Context context, Bridge bridge) {
        final VerticalGridView list = new VerticalGridView(context);
        list.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setPadding(0, 0, 0, TitleBar.dp(context, 24));
        list.setItemAnimator(null);
        list.setAdapter(bridge);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                if (list.isFocused()) {
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            if (list.isFocused()) {
                                view.requestFocus();
                            }
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return list;
    }
}
