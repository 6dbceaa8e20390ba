/*
 * Shows any item as centred text, from String.valueOf, in a focusable TextView whose size comes
 * from the grid item dimensions.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ObjectPresenter extends Presenter {

    /**
     * String.valueOf turns a null item into the text "null" instead of throwing.
     */
    @Override
    public void onBindViewHolder(ViewHolder vh, Object o) {
        ((TextView) vh.view).setText(String.valueOf(o));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());

        final Resources res = parent.getResources();
        final int WIDTH = res.getDimensionPixelSize(R.dimen.tv_grid_item_width);
        final int HEIGHT = res.getDimensionPixelSize(R.dimen.tv_grid_item_height);

        // A fixed width and height from resources keeps every grid cell the same size, whatever
        // the text length.
        textView.setLayoutParams(new ViewGroup.LayoutParams(WIDTH, HEIGHT));

        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tv_card_background));
        textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.tv_card_text));
        textView.setGravity(Gravity.CENTER);

        // A plain Presenter.ViewHolder is enough because binding only needs the view itself.
        return new Presenter.ViewHolder(textView);
    }

    /**
     * Binding adds no listeners or loads, so there is nothing to release.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
