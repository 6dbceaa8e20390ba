// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that remembers its selected (last focused) position and gives focus back to
 * it when focus enters the grid.
 */
public abstract class BaseGridView extends RecyclerView {
    public static final int FOCUS_SCROLL_ITEM = 1;

    private int focusScrollStrategy = FOCUS_SCROLL_ITEM;
    private int selectedPosition = NO_POSITION;
    private boolean focusPending;

    BaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /** Kept for the caller; the RecyclerView scrolls just enough to show the focused item. */
    public void setFocusScrollStrategy(int scrollStrategy) {
        focusScrollStrategy = scrollStrategy;
    }

    /** Scrolls to the position; focuses it now or once laid out if the grid has focus. */
    public void setSelectedPosition(int position) {
        selectPosition(position, false);
    }

    void selectPosition(int position, boolean smooth) {
        selectedPosition = position;
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (smooth && holder != null) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
        focusPending = hasFocus();
        if (focusPending) {
            focusSelected();
        }
    }

    private void focusSelected() {
        ViewHolder holder = findViewHolderForAdapterPosition(selectedPosition);
        if (holder != null) {
            focusPending = false;
            holder.itemView.requestFocus();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (focusPending && hasFocus()) {
            focusSelected();
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) {
            selectedPosition = position;
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (selectedPosition != NO_POSITION) {
            ViewHolder holder = findViewHolderForAdapterPosition(selectedPosition);
            if (holder != null && holder.itemView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
