// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
// (Internal helper shared by ListRowPresenter and VerticalGridPresenter; not part of the API.)
package android.support.v17.leanback.widget;

import android.view.View;

/** Wires an item view of a row or grid: focusable, zoomed while focused, click and select listeners. */
final class ItemFocus {
    private ItemFocus() {
    }

    static float zoomFor(int focusZoomFactor) {
        switch (focusZoomFactor) {
            case 0: return 1f;
            case 1: return 1.1f;
            case 2: return 1.14f;
            case 4: return 1.06f;
            default: return 1.18f;
        }
    }

    /** Listeners are read when the event happens; a null click listener keeps the presenter's own. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void wire(final ItemBridgeAdapter.ViewHolder itemHolder, final float zoom,
                     final BaseOnItemViewClickedListener clicked,
                     final BaseOnItemViewSelectedListener selected,
                     final RowPresenter.ViewHolder rowHolder) {
        View view = itemHolder.itemView;
        view.setFocusable(true);
        if (clicked != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Row row = rowHolder == null ? null : rowHolder.getRow();
                    clicked.onItemClicked(itemHolder.getViewHolder(), itemHolder.getItem(), rowHolder, row);
                }
            });
        }
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The scale jumps at once here, while leanback's focus highlight animates the zoom
                // over a short duration.
                float scale = hasFocus ? zoom : 1f;
                v.setScaleX(scale);
                v.setScaleY(scale);
                if (hasFocus && selected != null) {
                    Row row = rowHolder == null ? null : rowHolder.getRow();
                    selected.onItemSelected(itemHolder.getViewHolder(), itemHolder.getItem(), rowHolder, row);
                }
            }
        });
    }

    static void reset(ItemBridgeAdapter.ViewHolder itemHolder) {
        itemHolder.itemView.setScaleX(1f);
        itemHolder.itemView.setScaleY(1f);
    }
}
