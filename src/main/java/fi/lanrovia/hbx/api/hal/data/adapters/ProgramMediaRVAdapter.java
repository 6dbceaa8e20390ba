/*
 * Shows a mixed list of program recordings and media buckets, binding each row through Android
 * data binding. The layout is chosen from the item's class, and the poster image comes from the
 * item, from a bucket's top hits, or from a channel logo. Long-press push gestures are attached
 * per row. While any adapter observer is registered, the adapter also listens to the shared
 * channel holder and refreshes every row whenever the channel set changes.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;

public class ProgramMediaRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener, ChannelMediaHolder.ChannelSetChangedListener {

    /**
     * Elements are ProgramMedia or MediaBucket; other types fail the casts in add and
     * onBindViewHolder.
     */
    private final List items;
    private final Context context;

    /**
     * This must be set through setChannelImageFetcher before any bind reaches the channel-logo
     * fallback, because it is used without a null check.
     */
    private ImageFetcher channelImageFetcher;

    public ProgramMediaRVAdapter(Context context) {
        super(context);
        this.context = context;
        this.items = new ArrayList();
    }

    public ProgramMediaRVAdapter(Context context, List items) {
        super(context);
        this.context = context;
        // The caller's list is stored as given, so later additions also appear in that list.
        this.items = items;
    }

    @Override
    public void add(List o) {
        if (o != null) {
            for (HalResource r : (List<HalResource>) o) {
                if (r instanceof ProgramMedia) {
                    ProgramMedia pm = (ProgramMedia) r;
                    items.add(pm);
                } else {
                    // Anything that is not a ProgramMedia is assumed to be a bucket; any other
                    // type throws ClassCastException.
                    MediaBucket mb = (MediaBucket) r;
                    items.add(mb);
                }
            }
        }
    }

    @Override
    public void addFromReadableRepresentation(List list) {
        if (list != null) {
            for (ReadableRepresentation r : (List<ReadableRepresentation>) list) {
                // Every representation must instantiate to a ProgramMedia for this cast to hold.
                ProgramMedia pm = (ProgramMedia) HalObjectInstantiator.getObjectFromReadableRepresentation(r);
                items.add(pm);
            }
        }
    }

    public int getCount() {
        return items.size();
    }

    public HalResource getItem(int position) {
        return (HalResource) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        HalResource mc = (HalResource) items.get(position);
        // The layout resource returned for the item's class serves as the view type, and
        // onCreateViewHolder inflates it directly.
        return mMediaLayoutSelector.getLayout(mc.getClass());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mediaItem = (HalResource) items.get(position);
        // The numeric ids are generated binding variable ids, and each row layout uses only the
        // variables it declares. setVariable reports whether the layout used the variable rather
        // than failing.
        holder.binding.setVariable(9, holder.mediaItem);
        holder.binding.setVariable(7, position);
        boolean isMediaBucket = false;

        if (holder.mediaItem instanceof ProgramMedia) {
            holder.binding.setVariable(10, holder.mediaItem);
            holder.binding.setVariable(7, position);
        } else {
            isMediaBucket = true;
            holder.binding.setVariable(1, holder.mediaItem);
            holder.binding.setVariable(2, position);
        }

        // Images are bound only when the layout has a logo view and initAdapter has supplied a
        // fetcher.
        if (null != holder.ivLogo && null != mImageFetcher) {
            // Bind logo URL; for a bucket, fall back to the last top hit seen without a poster
            Link logoLink = null;
            ProgramMedia pm = null;
            if (holder.mediaItem instanceof MediaBucket) {
                // Example: top hits [A with no poster, B with no poster, C with a poster] give
                // logoLink set to C's poster and pm set to B. If no hit has a poster, pm ends as
                // the last non-null hit.
                for (ProgramMedia pms : (List<ProgramMedia>) ((MediaBucket) holder.mediaItem).getTopHitList()) {
                    if (null == pms) {
                        continue;
                    }
                    if (pms.getPosterLink() != null) {
                        logoLink = pms.getPosterLink();
                        break;
                    }
                    pm = pms;
                }
            } else {
                pm = (ProgramMedia) holder.mediaItem;
                logoLink = pm.getPosterLink();
            }

            // The channel logo is used only when no poster was found and the resource flag allows
            // it; it needs pm for the channel id.
            if (logoLink == null && context.getResources().getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                ChannelMedia channelMedia = null == pm ? null : ChannelMediaHolder.getInstance().getChannelById(pm.getChannelId());
                if (null != channelMedia) {
                    // Fetch the channel logo
                    channelImageFetcher.loadImage(channelMedia.getChannelLogoUri(), holder.ivLogo, false);
                }
            } else if (logoLink != null) {
                // mImageFetcher loads the poster URL into the logo view, which is set to
                // center-crop.
                mImageFetcher.loadImage(logoLink.getHref(), holder.ivLogo);
                holder.ivLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        // Add drag and drop to push to TV feature.
        if (context.getResources().getBoolean(R.bool.enable_push_gesture) && !isMediaBucket) {
            PushGestureListener cl = new PushGestureListener(context, holder.itemView, holder.mediaItem);
            holder.itemView.setOnLongClickListener(cl);
        } else {
            // Recycled holders would otherwise keep a push listener from an earlier ProgramMedia
            // row.
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public void onChannelsUpdated() {
        // Channel logos used as poster fallbacks depend on the channel set, so every row rebinds.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(viewType, parent, false);
        ViewHolder viewHolder = new ViewHolder(view, context);
        view.setOnClickListener(this);
        view.setTag(viewHolder);
        return viewHolder;
    }

    public void setChannelImageFetcher(ImageFetcher logoFetcher) {
        channelImageFetcher = logoFetcher;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        super.registerAdapterDataObserver(adapterDataObserver);
        // Each observer registration subscribes this adapter to channel changes, and
        // unregisterAdapterDataObserver undoes it, tying the subscription to the RecyclerView
        // attachment.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        super.unregisterAdapterDataObserver(adapterDataObserver);
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
    }

    public static class ViewHolder extends MediaItemViewHolder {
        public ImageView ivLogo;
        public ViewDataBinding binding;

        public ViewHolder(View itemView, Context context) {
            super(itemView);
            // bind returns the binding for a layout that data binding generated; the context is
            // set once per holder here, not on each bind.
            binding = DataBindingUtil.bind(itemView);
            binding.setVariable(4, context);
            // The layout may lack a logo view, in which case ivLogo is null and onBindViewHolder
            // skips image loading.
            ivLogo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }
}
