/*
 * VerticalGridPresenter variant that inflates the leanback vertical grid layout under a
 * caller-supplied style resource. The grid therefore picks up attributes from that theme, while
 * the zoom and dimmer options passed to the parent class still apply.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.support.annotation.StyleRes;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.R;

public class CustomGridPresenter extends VerticalGridPresenter {

    /**
     * Themed wrapper built on the first createGridViewHolder call and reused afterwards, so it
     * stays tied to the first parent's context.
     */
    private Context context;
    @StyleRes private final int styleRes;

    public CustomGridPresenter(@StyleRes int style) {
        super();
        this.styleRes = style;
    }
    public CustomGridPresenter(@StyleRes int style, int focusZoomFactor) {
        super(focusZoomFactor);
        this.styleRes = style;
    }
    public CustomGridPresenter(@StyleRes int style, int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
        this.styleRes = style;
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        if (context == null) {
            context = new ContextThemeWrapper(parent.getContext(), styleRes);
        }
        View root = LayoutInflater.from(context)
                .inflate(R.layout.lb_vertical_grid, parent, false);
        // Only the browse_grid view is handed to the holder, not the inflated root.
        return new ViewHolder((VerticalGridView) root.findViewById(R.id.browse_grid));
    }
}
