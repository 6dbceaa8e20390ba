/*
 * Abstract base RecyclerView view holder that keeps, in a public field, the HalResource it was
 * last bound to.
 */
package fi.lanrovia.hbx.api.hal.data.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

public abstract class MediaItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Holds the last item passed to bind; it is null until bind is first called.
     */
    public HalResource mediaItem;

    public MediaItemViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Stores the given item whenever it differs by reference from the current one; binding the
     * same instance again leaves the field unchanged.
     */
    public void bind(MediaItemViewHolder viewHolderInstance, HalResource mediaItem) {
        if (this.mediaItem == null ||
                this.mediaItem != mediaItem) {
            this.mediaItem = mediaItem;
        }
    }
}
