/*
 * Shows subscriptions as a checkable list in which clicking a row toggles whether it is selected.
 * Items are added directly or converted from HAL representations, and each one is cast to
 * Subscription, so any other resource type fails with ClassCastException. Every row is inflated
 * from the layout selector's default layout, tagged with its holder, and given the adapter as its
 * click listener. onClick changes both the selection set and the row's check mark at once, and
 * onBindViewHolder re-reads the set, so the checked state survives when holders are recycled.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscriptionRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener {
    private static final String className = SubscriptionRVAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List subscriptions;
    private Context context;
    private ImageFetcher logoImageFetcher;


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class SubscriptionViewHolder extends MediaItemViewHolder {
        public CheckedTextView ctvName;
        public ImageView ivLogo;
        public Subscription subscription;

        public SubscriptionViewHolder(View v) {
            super(v);
            ctvName = (CheckedTextView) v.findViewById(android.R.id.text1);
            ivLogo = (ImageView) v.findViewById(R.id.logo);
        }
    }

    private View.OnClickListener clickListener;


    /**
     * Selected subscriptions, found through Subscription's equals and hashCode; the set is kept
     * apart from the list, so a selection stays even if the item is no longer shown.
     */
    private final Set selectedSubscriptions = new HashSet();


    public SubscriptionRVAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        subscriptions = new ArrayList();
        this.context = context;
        // Stable ids are off, even though getItemId still returns a hash-based id.
        setHasStableIds(false);

    }


    public SubscriptionRVAdapter(Context context, int layoutResource, ImageFetcher imageFetcher) {
        super(context);
        inflater = LayoutInflater.from(context);
        subscriptions = new ArrayList();
        // Only one layout resource is supplied here, which matches onCreateViewHolder always
        // inflating the default layout.
        mMediaLayoutSelector = new MediaLayoutSelector(layoutResource);
        this.context = context;
        mImageFetcher = imageFetcher;
        setHasStableIds(false);

    }

    @Override
    public void add(List list) {

        if (list != null) {
            for (HalResource halResource: (List<HalResource>) list) {
                // Each element is cast individually, so a non-Subscription element throws and
                // leaves the earlier elements added.
                Subscription subscription = (Subscription) halResource;
                subscriptions.add(subscription);
            }
        }
    }

    @Override
    public void addFromReadableRepresentation(List representations) {

        if (representations != null) {
            Iterator iterator = representations.iterator();
            while (iterator.hasNext()) {
                ReadableRepresentation r = (ReadableRepresentation) iterator.next();
                Subscription s = (Subscription) HalObjectInstantiator.getObjectFromReadableRepresentation(r);
                subscriptions.add(s);
            } // while

        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the subscription's hashCode, so two equal subscriptions get the same id.
        return ((Subscription)subscriptions.get(position)).hashCode();
    }



    /**
     * Wraps the single layout in a selector for the inherited initAdapter, then stores the
     * separate fetcher meant for logos.
     */
    public void initAdapter(int layoutResource, ImageFetcher imageFetcher, ImageFetcher logoImageFetcher) {
        initAdapter(new MediaLayoutSelector(layoutResource), imageFetcher);
        this.logoImageFetcher = logoImageFetcher;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        onBindViewHolder(((SubscriptionViewHolder) viewHolder), position);
    }


    public void onBindViewHolder(SubscriptionViewHolder viewHolder, int position) {
        viewHolder.subscription = (Subscription) subscriptions.get(position);
        viewHolder.ctvName.setText(viewHolder.subscription.getName());
        // The check mark is recalculated on every bind, because a recycled holder may still show
        // the previous row's state.
        viewHolder.ctvName.setChecked(selectedSubscriptions.contains(viewHolder.subscription));

    }

    @Override
    public void onClick(View view) {
        // This depends on onCreateViewHolder having set the holder as the row's tag; a view
        // without that tag would fail the cast.
        SubscriptionViewHolder vh = (SubscriptionViewHolder) view.getTag();

        // The selection is toggled: a subscription clicked twice ends up removed from the set and
        // unchecked, just as it started.
        if ( selectedSubscriptions.contains(vh.subscription)) {
            selectedSubscriptions.remove(vh.subscription);
            vh.ctvName.setChecked(false);

        } else { //not found. add it
            selectedSubscriptions.add(vh.subscription);
            vh.ctvName.setChecked(true);

        }
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored, so every row uses the same layout.
        View view = inflater.inflate(mMediaLayoutSelector.getDefaultLayoutResource(), viewGroup, false);

        SubscriptionViewHolder vh = new SubscriptionViewHolder(view);
        view.setTag(vh);
        view.setOnClickListener(this);
        return vh;
    }


    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

}
