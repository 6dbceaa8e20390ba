/*
 * RecyclerView decoration that adds a left inset to the item at layout position 0 only.
 */
package fi.lanrovia.hbx.api.client.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpacer extends RecyclerView.ItemDecoration
{
    private final int leftOffset;

    public HorizontalSpacer(int leftOffset)
    {
        this.leftOffset = leftOffset;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Other items get no inset from this decoration, so only the start of the list is pushed
        // in by leftOffset pixels.
        if(((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition()==0){
            outRect.left = this.leftOffset;
        }
    }
}
