/*
 * RecyclerView adapter for a checkable list of channel categories. The checked state lives in the
 * shared ChannelMediaHolder singleton, not in the rows. Categories are supplied only through
 * setCategoryList; the generic add entry points throw. Binding reads the shared checked set to set
 * each checkbox and its colour swatch. Tapping a row toggles its checkbox, and the checkbox
 * listener writes the new state back through addCheckedChannelCategory or
 * removeCheckedChannelCategory. The singleton's all-channels category gets its label and colour
 * from resources when it is bound.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.displaybitmaps.util.Utils;
import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelCategoryRVAdapter extends RRRecyclerViewAdapter<ChannelCategoryRVAdapter.ViewHolder>
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = ChannelCategoryRVAdapter.class.getSimpleName();

    private final List categoryList;
    private final Context context;

    public ChannelCategoryRVAdapter(Context context) {
        super(context);
        this.context = context;

        categoryList = new ArrayList();
    }

    @Override
    public void add(List theList) {
        // This adapter is filled only through setCategoryList, so calling either list-based add
        // method throws IllegalStateException.
        throw new IllegalStateException("Not implemented!");
    }

    @Override
    public void addFromReadableRepresentation(List theList) {
        throw new IllegalStateException("Not implemented!");
    }

    public ChannelCategory getItem(int position) {
        return (ChannelCategory) categoryList.get(position);
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    /*
    * Get an ID for a media item
    */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /*
    * Returns an ID (R.layout....) for the view holder (it can be used with getLayout to get
    * a layout id
    */
    @Override
    public int getItemViewType(int position) {
            // Every position reports the one type the selector assigns to ChannelCategory, and
            // onCreateViewHolder maps it back to a layout through getLayout.
            return mMediaLayoutSelector.getType(ChannelCategory.class);
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChannelCategory category = (ChannelCategory) categoryList.get(position);
        // Stores the category, tags the checkbox with this holder (onCheckedChanged depends on
        // that tag) and caches the category colour.
        holder.setCategoryItem(category, position);

        // The checked state is rebuilt from the shared set on every bind, so a recycled holder
        // never carries over the previous row's state.
        holder.isChecked = ChannelMediaHolder.getInstance().mCheckedChannelCategorySet.contains(category);

        // This is an identity check against the singleton's all-channels category, whose colour is
        // overwritten from a resource. For example, an ARGB value of 0xFFFF0000 becomes "ffff0000"
        // through toHexString and then "#ffff0000", which Color.parseColor reads as #AARRGGBB.
        if (holder.mediaItem == ChannelMediaHolder.getInstance().mAllChannelsCategory) {
            holder.cbCategoryName.setText(context.getText(R.string.general_all));
            ((ChannelCategory)holder.mediaItem).setColor("#" + Integer.toHexString(context.getResources().getColor(R.color.all_categories_color)));
            holder.color = ((ChannelCategory)holder.mediaItem).getColor();
        } else {
            holder.cbCategoryName.setText(category.toString());
        }

        // On a recycled holder the listener from an earlier bind is still attached, so this call
        // can fire onCheckedChanged. The holder already points at the new category, and the value
        // came from the shared set, so that callback only reapplies the existing state.
        holder.cbCategoryName.setChecked(holder.isChecked);
        holder.cbCategoryName.setOnCheckedChangeListener(this);

        GradientDrawable gd = new GradientDrawable();
        // View.setBackground needs API 16 (Jelly Bean), so older devices skip the colour swatch
        // entirely.
        if (Utils.hasJellyBean()) {

            // With a null or empty colour the drawable gets no fill colour.
            if (!Strings.isNullOrEmpty(holder.color))
                gd.setColor(Color.parseColor(holder.color));

            holder.vCategoryColor.setBackground(gd);

            // A resource flag can hide the swatch of unchecked rows. INVISIBLE keeps the swatch's
            // space, so the row layout does not shift.
            if (context.getResources().getBoolean(R.bool.hide_category_color_when_unchecked))
                holder.vCategoryColor.setVisibility(holder.isChecked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent,false);

        ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(this);
        view.setTag(holder);

        return holder;
    }

    @Override
    public void onClick(View v) { // View was clicked set checkbox state accordingly
        ViewHolder holder = (ViewHolder) v.getTag();
        // Toggling the checkbox fires onCheckedChanged, so both row clicks and direct checkbox
        // taps update the shared set in one place.
        holder.cbCategoryName.setChecked(!holder.cbCategoryName.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The checkbox tag is the holder that setCategoryItem stored. The setChecked calls below
        // pass the current value, and CompoundButton does not notify its listener when the state
        // is unchanged.
        ViewHolder holder = (ViewHolder) buttonView.getTag();
        ChannelCategory category = (ChannelCategory) holder.mediaItem;

        if (holder.cbCategoryName.isChecked()) {
            ChannelMediaHolder.getInstance().addCheckedChannelCategory(category);
            holder.cbCategoryName.setChecked(true);
        } else {
            ChannelMediaHolder.getInstance().removeCheckedChannelCategory(category);
            holder.cbCategoryName.setChecked(false);
        }
    }

    public void remove(int position) {
        // Removes the item from the backing list only; no notify call is made here.
        categoryList.remove(position);
    }

    public void setCategoryList(final List<ChannelCategory> categories) {
        // Appends rather than replaces, so calling this twice with the same list duplicates every
        // category.
        this.categoryList.addAll(categories);
    }

    public static class ViewHolder extends MediaItemViewHolder {
        public CheckBox cbCategoryName;
        public String color;
        /**
         * The position at bind time; it is not updated if items move afterwards.
         */
        public int iPosition;
        public View vCategoryColor;
        public boolean isChecked;
        public ViewHolder(View itemView) {
            super(itemView);
            cbCategoryName = (CheckBox) itemView.findViewById(R.id.cb_category_name);
            vCategoryColor = itemView.findViewById(R.id.category_color);
            // The row is focusable for key navigation, but not in touch mode, so a tap acts as a
            // click straight away instead of first taking focus.
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(false);
        }

        public void setCategoryItem(ChannelCategory category, int pos) {
            mediaItem = category;
            cbCategoryName.setTag(this);
            color = category.getColor();
            iPosition = pos;
        }
    }
}
