/*
 * Shows each ChannelCategory as a focusable, centred text tile and keeps its colour and selected
 * state in step with the shared ChannelMediaHolder. Binding sets the title, applies colours and
 * registers the view holder as a channel-set listener; unbinding removes it. Each bind must
 * therefore be matched by an unbind, or the holder stays registered and keeps repainting. When the
 * channel set changes, onChannelsUpdated reruns updateColors.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v17.leanback.widget.Presenter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory;

public class ChannelCategoryPresenter extends Presenter {

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        CategoryViewHolder vh = (CategoryViewHolder) viewHolder;
        ChannelCategory category = (ChannelCategory) item;
        vh.category = category;
        if (category != null) {
            vh.titleView.setText(category.getTitle());
        } else {
            // A null item clears the title, and updateColors then falls back to the default
            // background.
            vh.titleView.setText("");
        }
        vh.updateColors();
        // Registering after updateColors means the tile already shows the current state before any
        // later notification arrives.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(vh);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView contentTextView = new TextView(parent.getContext());
        Resources res = parent.getResources();
        int width = res.getDimensionPixelSize(R.dimen.tv_category_width);
        int height = res.getDimensionPixelSize(R.dimen.tv_category_height);
        contentTextView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        contentTextView.setFocusable(true);
        contentTextView.setFocusableInTouchMode(true);
        contentTextView.setBackgroundColor(parent.getResources().getColor(R.color.tv_card_background));
        contentTextView.setTextColor(parent.getResources().getColor(R.color.tv_card_text));
        contentTextView.setGravity(Gravity.CENTER);
        return new CategoryViewHolder(contentTextView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        CategoryViewHolder cvh = (CategoryViewHolder) viewHolder;
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(cvh);
    }

    final class CategoryViewHolder extends Presenter.ViewHolder implements ChannelMediaHolder.ChannelSetChangedListener {
        ChannelCategory category;
        TextView titleView;

        public CategoryViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }

        final void updateColors() {
            // With a colour string, the tile takes that colour and is marked selected only if the
            // holder's checked list contains this category. Without one, the default background is
            // used and the selected flag keeps whatever value a previous bind left.
            if (category != null && category.getColor() != null) {
                titleView.setBackgroundColor(Color.parseColor(category.getColor()));
                if (ChannelMediaHolder.getInstance().getCheckedChannelCategoriesList().contains(category)) {
                    titleView.setSelected(true);
                } else {
                    titleView.setSelected(false);
                }
            } else {
                titleView.setBackgroundColor(titleView.getResources().getColor(R.color.tv_card_background));
            }
        }

        @Override
        public final void onChannelsUpdated() {
            updateColors();
        }
    }
}
