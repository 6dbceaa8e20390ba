// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/** A vertically scrolling grid: a RecyclerView with a GridLayoutManager. */
public class VerticalGridView extends BaseGridView {

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new GridLayoutManager(context, 1));
    }

    /**
     * Package-private in this stub, while leanback's setNumColumns is public; here any count below
     * 1 becomes a single column.
     */
    void setNumColumns(int numColumns) {
        if (getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(Math.max(1, numColumns));
        } else {
            setLayoutManager(new GridLayoutManager(getContext(), Math.max(1, numColumns)));
        }
    }
}
