/*
 * A RecyclerView decoration that sets a left offset on the item at layout position 0 only.
 */
package fi.lanrovia.hbx.api.client.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This spacer adds extra spacing to the first item.
 */
public class VerticalSpacer extends RecyclerView.ItemDecoration {
	private final int spacing; // in pixels

	public VerticalSpacer(int height) {
		this.spacing = height;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Only the first item gets the left offset; all others are left unchanged.
		if (((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition() == 0) {
			outRect.left = spacing;
		}
	}
}
