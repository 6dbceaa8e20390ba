/*
 * Lists media providers as logo tiles that work as a single-choice filter. Providers are appended
 * from HAL resources, maps or representations. A tap toggles the provider in the selection set and
 * always reports the whole set to the registered listener. setSelectedMediaProvider can preselect
 * providers without touching the views.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProviderFilterRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener {

    /**
     * Providers stay in insertion order, and positions index into this list.
     */
    private final ArrayList providers = new ArrayList<>();
    private OnProviderSelectionListener listener;
    /**
     * Taps keep at most one entry here, but setSelectedMediaProvider adds entries without clearing
     * the set.
     */
    private Set selectedProviders = new HashSet<>();

    public ProviderFilterRVAdapter(Context context) {
        super(context);
    }

    @Override
    public void add(List o) {
        if (o != null) {
            for (HalResource r : (List<HalResource>) o) {
                // A null list is ignored; any element that is not a MediaProvider throws
                // ClassCastException.
                providers.add((MediaProvider) r);
            }
        }
    }

    public void addFromList(List resultList) {
        if (resultList != null) {
            for (Map m : (List<Map>) resultList) {
                providers.add(new MediaProvider(m));
            }
        }
    }

    // TODO Refactor out
    public void addFromListOfRR(List resultList) {
        // Same as addFromList, but each representation is passed straight to the MediaProvider
        // constructor rather than through HalObjectInstantiator.
        if (resultList != null) {
            for (ReadableRepresentation m : (List<ReadableRepresentation>) resultList) {
                providers.add(new MediaProvider(m));
            }
        }
    }

    @Override
    public void addFromReadableRepresentation(List list) {
        if (list != null) {
            MediaProvider mp;
            for (ReadableRepresentation r : (List<ReadableRepresentation>) list) {
                mp = (MediaProvider) HalObjectInstantiator.getObjectFromReadableRepresentation(r);
                providers.add(mp);
            }
        }
    }

    public MediaProvider getItem(int position) {
        return (MediaProvider) providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move if providers are inserted before an existing
        // one.
        return position;
    }

    @Override
    public int getItemCount() {
        return providers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, which onCreateViewHolder maps back to a layout through
        // the selector.
        return mMediaLayoutSelector.getType(MediaProvider.class);
    }

    public MediaProvider getProviderByTerm(String term) {
        for (Object provider : providers) {
            MediaProvider mp = (MediaProvider) provider;
            // The first provider whose term is exactly equal wins; with no match the method
            // returns null.
            if (mp.getDatalistTerm().compareTo(term) == 0) {
                return mp;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mediaItem = (HalResource) providers.get(position);
        // The fetcher comes from initAdapter and must be set before the first bind.
        mImageFetcher.loadImage(((MediaProvider) holder.mediaItem).getLogoUri(), holder.ivProviderImage, false);
        // Recycled views must get their highlight reset from the set on each bind.
        holder.itemView.setSelected(selectedProviders.contains(holder.mediaItem));
    }

    @Override
    public void onClick(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Example: with X selected, tapping Y clears X, requests a refresh so X's row rebinds
        // unhighlighted, and highlights and adds Y. Tapping Y again leaves the set empty.
        if (selectedProviders.contains(holder.mediaItem)) {
            selectedProviders.remove(holder.mediaItem);
            view.setSelected(false);
        } else {
            selectedProviders.clear();
            notifyDataSetChanged();
            view.setSelected(true);
            selectedProviders.add(holder.mediaItem);
        }
        // The listener must be registered through setProviderAdapterListener before any tap, and
        // it receives the live set, not a copy.
        listener.onUpdateProviderSelection(selectedProviders);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unlike the other adapters, the view type here is a type key that getLayout converts to a
        // layout resource.
        View view = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setOnClickListener(this);
        view.setTag(viewHolder);
        return viewHolder;
    }

    public void setProviderAdapterListener(OnProviderSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedMediaProvider(MediaProvider mp) {
        // This does not refresh the rows; their highlight changes only on the next bind.
        selectedProviders.add(mp);
    }

    public void setSelectedMediaProvider(Collection sp) {
        selectedProviders.addAll(sp);
    }

    public static class ViewHolder extends MediaItemViewHolder {

        public ImageView ivProviderImage;

        public ViewHolder(View itemView) {
            super(itemView);
            // The layout must contain an ImageView with id provider_image.
            ivProviderImage = (ImageView) itemView.findViewById(R.id.provider_image);
        }
    }

    /**
     * Receives the current selection after every tap, including an empty set after deselecting.
     */
    public interface OnProviderSelectionListener {

        void onUpdateProviderSelection(Collection<MediaProvider> mediaproviders);
    }
}
