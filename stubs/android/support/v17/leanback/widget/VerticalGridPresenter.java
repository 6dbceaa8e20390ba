// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Shows an ObjectAdapter (the bound item) in a VerticalGridView. Its item click listener is
 * attached to item views after their presenter's bind; without one, a presenter's own click
 * listener stays.
 */
public class VerticalGridPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        final VerticalGridView gridView;
        ItemBridgeAdapter bridge;

        public ViewHolder(VerticalGridView view) {
            super(view);
            gridView = view;
        }

        public VerticalGridView getGridView() {
            return gridView;
        }
    }

    private int numColumns = 1;
    private final float zoom;
    @SuppressWarnings("rawtypes")
    private BaseOnItemViewClickedListener clickedListener;

    public VerticalGridPresenter() {
        this(3);
    }

    public VerticalGridPresenter(int focusZoomFactor) {
        this(focusZoomFactor, true);
    }

    /** The dimmer flag is accepted and not used. */
    public VerticalGridPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        zoom = ItemFocus.zoomFor(focusZoomFactor);
    }

    /**
     * No range check in this stub: any count is stored and VerticalGridView.setNumColumns later
     * raises counts below 1 to 1, while leanback's presenter throws IllegalArgumentException for a
     * negative count.
     */
    public void setNumberOfColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public final void setOnItemViewClickedListener(BaseOnItemViewClickedListener<?> listener) {
        clickedListener = listener;
    }

    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        VerticalGridView grid = new VerticalGridView(parent.getContext());
        grid.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(grid);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ViewHolder holder = createGridViewHolder(parent);
        View view = holder.view;
        if (view.getParent() instanceof ViewGroup) {
            // A grid found inside an inflated layout is taken out so callers can add it anywhere.
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.gridView.setNumColumns(numColumns);
        holder.bridge = new ItemBridgeAdapter() {
            @Override
            protected void onBind(ItemBridgeAdapter.ViewHolder itemHolder) {
                ItemFocus.wire(itemHolder, zoom, clickedListener, null, null);
            }

            @Override
            protected void onUnbind(ItemBridgeAdapter.ViewHolder itemHolder) {
                ItemFocus.reset(itemHolder);
            }
        };
        holder.gridView.setAdapter(holder.bridge);
        return holder;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((ViewHolder) viewHolder).bridge.setAdapter((ObjectAdapter) item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ((ViewHolder) viewHolder).bridge.setAdapter(null);
    }
}
