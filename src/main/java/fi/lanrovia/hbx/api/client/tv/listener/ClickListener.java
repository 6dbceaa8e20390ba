package fi.lanrovia.hbx.api.client.tv.listener;

import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;

/**
 * Listener for handling clicks to content items.
 */
public interface ClickListener {

    /**
     * Implementations cast the item to their own data class.
     */
    void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder);

}
