/*
 * RecyclerView adapter for category posters. It keeps MediaCategory items in a list filled from
 * HAL resources or readable representations. Binding sets each row's title and either loads the
 * poster link through the shared image fetcher or shows a placeholder drawable. Each created row
 * registers this adapter as its click listener and carries its holder as the view tag, so a
 * handler that receives only the view can reach the bound item.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryRVAdapter extends RRRecyclerViewAdapter<CategoryRVAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Raw list whose elements are all treated as MediaCategory by the casts in the accessors and
     * in binding.
     */
    private final ArrayList categoryList;

    public CategoryRVAdapter(Context context) {
        super(context);

        categoryList = new ArrayList();
    }

    @Override
    public void add(List theList) {
        // A null list is ignored. No notify call is made here, so the caller has to trigger a
        // refresh after adding.
        if (theList == null)
            return;

        for (HalResource res : (List<HalResource>)theList )
            categoryList.add((MediaCategory) res);
    }

    @Override
    public void addFromReadableRepresentation(List theList) {

        if (theList == null)
            return;

        for (ReadableRepresentation res : (List<ReadableRepresentation>)theList ) {
            MediaCategory category = (MediaCategory) HalObjectInstantiator.getObjectFromReadableRepresentation(res);
            categoryList.add(category);
        }
    }

    public int getCount() {
        return categoryList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the category's hashCode, so two categories with equal hash codes get
        // equal ids.
        return categoryList.get(position).hashCode();
    }

    public MediaCategory getItem(int position) {
        return (MediaCategory) categoryList.get(position);
    }

    @Override
    public int getItemCount() {
        // Reports the same size as getCount; both read the one backing list.
        return categoryList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mediaItem = (MediaCategory) categoryList.get(position);
        holder.tvTitle.setText(((MediaCategory) holder.mediaItem).getTitle());

        // When there is no poster link the placeholder is set explicitly, so a recycled holder
        // does not keep the previous row's poster.
        final Link poster = ((MediaCategory) holder.mediaItem).getPosterLink();

        if (poster != null) {
            mImageFetcher.loadImage(poster.getHref(), holder.ivPoster);
        } else {
            holder.ivPoster.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.image_placeholder));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is passed straight to inflate as a layout resource id, so the view type
        // reported for each position must be a layout id.
        final View view = mInflater.inflate(viewType, parent,false);

        ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(this);
        view.setTag(holder);

        return holder;
    }

    public static class ViewHolder extends MediaItemViewHolder {
        public ImageView ivPoster;
        public TextView tvTitle;
        public ViewHolder(View itemView) {
            super(itemView);
            // View lookups happen once per holder, and binding reuses the references for every
            // position.
            ivPoster = (ImageView) itemView.findViewById(R.id.logo);
            tvTitle = (TextView) itemView.findViewById(R.id.category_poster_title);
        }
    }

}
