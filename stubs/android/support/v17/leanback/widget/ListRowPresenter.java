// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a ListRow as its header text above a horizontal list of its items. The row's click and
 * select listeners are attached to item views after their presenter's bind.
 */
public class ListRowPresenter extends RowPresenter {

    /** Selects (scrolls to and, if the row has focus, focuses) an item of a ListRow. */
    public static class SelectItemViewHolderTask extends Presenter.ViewHolderTask {
        private final int itemPosition;
        private boolean smoothScroll = true;

        public SelectItemViewHolderTask(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        public void setSmoothScroll(boolean smoothScroll) {
            this.smoothScroll = smoothScroll;
        }

        @Override
        public void run(Presenter.ViewHolder holder) {
            if (holder instanceof ViewHolder) {
                ((ViewHolder) holder).list.selectPosition(itemPosition, smoothScroll);
            }
        }
    }

    /** The horizontal list of a row. */
    static final class ItemList extends BaseGridView {
        ItemList(Context context, AttributeSet attrs) {
            super(context, attrs, 0);
            // A LinearLayoutManager scrolls only as far as needed to show the focused item,
            // whereas leanback's HorizontalGridView keeps the selection aligned at a set position
            // of the window.
            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    static final class ViewHolder extends RowPresenter.ViewHolder {
        final TextView header;
        final ItemList list;
        ItemBridgeAdapter bridge;

        ViewHolder(View view, TextView header, ItemList list) {
            super(view);
            this.header = header;
            this.list = list;
        }

        @Override
        void onListenersChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    private static final float ITEM_ZOOM = 1.1f;

    public ListRowPresenter() {
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        final int gap = dp(context, 12);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The header is a plain TextView styled here, where leanback draws it through the row
        // presenter's RowHeaderPresenter and the theme.
        TextView header = new TextView(context);
        header.setTextColor(Color.WHITE);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setPadding(dp(context, 24), gap, dp(context, 24), dp(context, 4));
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ItemList list = new ItemList(context, null);
        list.setPadding(dp(context, 24), gap, dp(context, 24), gap);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView rv, RecyclerView.State state) {
                outRect.right = gap;
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ViewHolder holder = new ViewHolder(root, header, list);
        holder.bridge = new ItemBridgeAdapter() {
            @Override
            protected void onBind(ItemBridgeAdapter.ViewHolder itemHolder) {
                ItemFocus.wire(itemHolder, ITEM_ZOOM, holder.clickedListener, holder.selectedListener, holder);
            }

            @Override
            protected void onUnbind(ItemBridgeAdapter.ViewHolder itemHolder) {
                ItemFocus.reset(itemHolder);
            }
        };
        list.setAdapter(holder.bridge);
        return holder;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ViewHolder holder = (ViewHolder) viewHolder;
        ListRow row = (ListRow) item;
        holder.row = row;
        HeaderItem headerItem = row.getHeaderItem();
        if (headerItem != null && headerItem.getName() != null) {
            holder.header.setText(headerItem.getName());
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }
        holder.bridge.setAdapter(row.getAdapter());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.bridge.setAdapter(null);
        holder.row = null;
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
