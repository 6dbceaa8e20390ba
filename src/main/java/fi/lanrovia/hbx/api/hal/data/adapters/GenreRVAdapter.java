/*
 * Shows a selectable list of media categories, seeded with two fixed entries ahead of categories
 * added from HAL resources, maps or representations. Each row binds a category title and takes its
 * highlight from the selection set. A click toggles the selection, keeping at most one category
 * selected, and is then passed to the base adapter's click handling.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenreRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener {

    /**
     * Both fixed entries are created once per adapter and stay at positions 0 and 1, because every
     * add method only appends after them.
     */
    public final MediaCategory allMediaCategory;
    public final MediaCategory purchasedMediaCategory;
    private final ArrayList items;
    /**
     * Lookups use contains, so which row counts as selected depends on MediaCategory's equals and
     * hashCode.
     */
    private Set selectedItems;

    public GenreRVAdapter(Context context) {
        super(context);

        allMediaCategory = new MediaCategory(context.getString(R.string.general_all_categories));
        purchasedMediaCategory = new MediaCategory(context.getString(R.string.general_purchased));

        this.items = new ArrayList();
        items.add(allMediaCategory);
        items.add(purchasedMediaCategory);
        selectedItems = new HashSet();
    }

    @Override
    public void add(List o) {
        if (o != null) {
            // A null list is ignored; any element that is not a MediaCategory throws
            // ClassCastException at the cast.
            for (HalResource r : (List<HalResource>) o) {
                items.add((MediaCategory) r);
            }
        }
    }

    public void addFromList(List resultList) {
        if (resultList != null) {
            for (Map m : (List<Map>) resultList) {
                // Each raw map becomes a new MediaCategory through its map constructor.
                items.add(new MediaCategory(m));
            }
        }
    }

    @Override
    public void addFromReadableRepresentation(List list) {
        if (list != null) {
            for (ReadableRepresentation r : (List<ReadableRepresentation>) list) {
                // The instantiator must return a MediaCategory for every representation, or the
                // cast fails.
                MediaCategory mc = (MediaCategory) HalObjectInstantiator.getObjectFromReadableRepresentation(r);
                items.add(mc);
            }
        }
    }

    public int getCount() {
        return items.size();
    }

    public MediaCategory getItem(int position) {
        // Any index at or past the end falls back to entry 0, the all-categories entry; a negative
        // index still throws from ArrayList.
        if (position>=items.size())
            return (MediaCategory) items.get(0);
        else return (MediaCategory) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the category's hash code, so two categories with equal hashes share an id.
        return ((MediaCategory)(items.get(position))).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder below only creates this adapter's ViewHolder.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(GenreRVAdapter.ViewHolder holder, int position) {

        holder.mediaItem = (HalResource) items.get(position);

        holder.tvTitle.setText( ((MediaCategory)holder.mediaItem).getTitle());

        // Recycled views keep their old state, so the highlight must be reset from the set on
        // every bind.
        holder.itemView.setSelected(selectedItems.contains(holder.mediaItem));
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Example: A is selected and B is tapped. B's view is highlighted, the set is cleared, a
        // refresh is requested so A's row rebinds unhighlighted, and B is added. Tapping B again
        // removes it and clears its highlight.
        if (selectedItems.contains(holder.mediaItem)) {
            selectedItems.remove(holder.mediaItem);
            v.setSelected(false);
        } else {
            v.setSelected(true);
            selectedItems.clear();
            notifyDataSetChanged();
            selectedItems.add(holder.mediaItem);
        }
        // The base handler reads the holder from the view tag and reports the click to the item
        // click listener.
        super.onClick(v);
    }

    @Override
    public GenreRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id from the base getItemViewType, so it is inflated
        // directly.
        View view = mInflater.inflate(viewType, parent, false);
        GenreRVAdapter.ViewHolder viewHolder = new GenreRVAdapter.ViewHolder(view);
        view.setOnClickListener(this);
        // onClick recovers the holder through this tag.
        view.setTag(viewHolder);
        return viewHolder;
    }

    public static class ViewHolder extends MediaItemViewHolder {
        public TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated layout must contain a TextView with id text.
            tvTitle = (TextView) itemView.findViewById(R.id.text);
        }
    }

}
