/*
 * Shows recordings and media buckets in a RecyclerView, using data-bound rows that also load
 * poster or channel-logo images. Items enter through add or addFromReadableRepresentation, which
 * drop recordings without a playback link and keep every other resource. The inherited layout
 * selector turns each item's class into a layout resource id, and that id is used both as the view
 * type and as the layout inflated in onCreateViewHolder. onBindViewHolder fills the binding, picks
 * an image source and sets up the long-press gesture. Registering a data observer also subscribes
 * the adapter to the shared ChannelMediaHolder, so a change to the channel set triggers a full
 * rebind.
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
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordingsMediaRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener, ChannelMediaHolder.ChannelSetChangedListener {


    /**
     * Binds the data-binding object to the row when the holder is created; ivLogo stays null for
     * layouts without R.id.logo, which onBindViewHolder checks before loading images.
     */
    public static class ViewHolder extends MediaItemViewHolder {
        public ViewDataBinding binding;
        public ImageView ivLogo;

        public ViewHolder(View itemView, Context context) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
            // The context is the same for every row, so it goes into the binding once per holder
            // instead of on every bind.
            binding.setVariable(4, context);
            ivLogo = (ImageView) itemView.findViewById(R.id.logo);
        }

    }
    private final Context context;
    /**
     * Raw list of HalResource items; the two-argument constructor keeps the caller's list
     * reference, so later adds also change that list.
     */
    private final List mediaItems;
    private ImageFetcher channelImageFetcher;

    public RecordingsMediaRVAdapter(Context context) {
        super(context);
        this.context = context;
        mediaItems = new ArrayList();
    }

    public RecordingsMediaRVAdapter(Context context, List mediaItems) {
        super(context);
        this.context = context;
        this.mediaItems = mediaItems;
    }

    @Override
    public void add(List list) {
        if (list != null) {
            // The unchecked cast means an element that is not a HalResource fails with
            // ClassCastException partway through, leaving the earlier elements already added.
            for (HalResource media: (List<HalResource>)list) {
                if ( (media instanceof RecordingProgramMedia)) {
                    RecordingProgramMedia tempMedia = (RecordingProgramMedia) media;

                    if (tempMedia.hasPlaybackLink()) {
                        mediaItems.add(media);
                    }
                } else {
                    mediaItems.add(media);
                }

            }
        }

    }

    @Override
    public void addFromReadableRepresentation(List representations) {
        if (representations != null) {
            Iterator iterator = representations.iterator();
            while (iterator.hasNext()) {

                ReadableRepresentation r = (ReadableRepresentation) iterator.next();
                // Each representation is converted before filtering; buckets and any other
                // non-recording resources are kept without a playback-link check, the same rule
                // add applies.
                HalResource media = HalObjectInstantiator.getObjectFromReadableRepresentation(r);
                if (media instanceof RecordingProgramMedia) {
                    RecordingProgramMedia tempMedia = (RecordingProgramMedia) media;

                    if (tempMedia.hasPlaybackLink()) {
                        mediaItems.add(media);
                    }
                }  else {
                    mediaItems.add(media);
                }
            }
        }
    }

    public int getCount() {
        return mediaItems.size();
    }


    public HalResource getItem(int location) {
        return (HalResource) mediaItems.get(location);
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        HalResource media = (HalResource) mediaItems.get(position);
        // The returned value is a layout resource id, not a small index, because
        // onCreateViewHolder passes viewType straight to the inflater.
        return mMediaLayoutSelector.getLayout(media.getClass());
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        onBindViewHolder(((ViewHolder) viewHolder), position);
    }

    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.mediaItem = (HalResource) mediaItems.get(position);
        // Anything that is not a RecordingProgramMedia is treated as a bucket here, and that flag
        // later decides whether the long-press gesture is attached.
        boolean isBucket = true;
        if (viewHolder.mediaItem instanceof RecordingProgramMedia) {
            // Recordings and buckets fill different pairs of binding variables, so each pair of
            // ids has to exist in the generated binding for that item's layout.
            viewHolder.binding.setVariable(10, viewHolder.mediaItem);
            viewHolder.binding.setVariable(7, position);
            isBucket = false;

        } else { //MediaBucket
            viewHolder.binding.setVariable(1, viewHolder.mediaItem);
            viewHolder.binding.setVariable(2, position);
        }
        if (viewHolder.ivLogo != null && mImageFetcher != null) {
            // Holders are recycled, so the previous row's image is cleared first; otherwise it
            // would stay visible while the new image loads, or for good when there is nothing to
            // load.
            viewHolder.ivLogo.setImageDrawable(null);

            if (viewHolder.mediaItem instanceof MediaBucket) {

                MediaBucket bucket = (MediaBucket) viewHolder.mediaItem;
                // Top hits are scanned in order and the first poster found wins; for example, with
                // hits [A without poster, B with poster, C with poster] B's poster is loaded.
                // Every top hit is cast to RecordingProgramMedia.
                Iterator iterator = bucket.getTopHitList().iterator();
                Link posterLink = null;
                while(iterator.hasNext()) {
                    RecordingProgramMedia vodMedia = (RecordingProgramMedia) iterator.next();
                    if (vodMedia.getPosterLink() != null) {
                        posterLink = vodMedia.getPosterLink();
                        break;
                    }
                }
                viewHolder.ivLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (posterLink != null) {
                    mImageFetcher.loadImage(posterLink.getHref(), viewHolder.ivLogo);
                }

            } else  {

                Link posterLink = ((RecordingProgramMedia) viewHolder.mediaItem).getPosterLink();

                // The channel logo is used only when the recording has no poster and the resource
                // flag is on, and it is drawn with CENTER so it is not cropped; this branch relies
                // on setChannelImageFetcher having supplied a fetcher, and an unknown channel id
                // leaves the image empty.
                if (posterLink == null && context.getResources().getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                    ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(((RecordingProgramMedia) viewHolder.mediaItem).getChannelId());
                    if (channel != null) {
                        viewHolder.ivLogo.setScaleType(ImageView.ScaleType.CENTER);
                        channelImageFetcher.loadImage(channel.getChannelLogoUri(), viewHolder.ivLogo);
                    }
                } else {
                    viewHolder.ivLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (posterLink != null) {
                        mImageFetcher.loadImage(posterLink.getHref(), viewHolder.ivLogo);
                    }
                }

            }
        }
        // The listener is cleared in the other case so that a recycled holder does not keep a
        // previous recording's long-press action.
        if (context.getResources().getBoolean(R.bool.enable_push_gesture) && isBucket == false) {
            PushGestureListener pushGestureListener = new PushGestureListener(context, viewHolder.itemView, viewHolder.mediaItem);
            viewHolder.itemView.setOnLongClickListener(pushGestureListener);
        } else {
            viewHolder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public void onChannelsUpdated() {
        // Rebinding every row lets recordings that fell back to a channel logo pick up logos for
        // channels that were just loaded.
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(viewType, viewGroup, false);
        ViewHolder vh = new ViewHolder(view, context);
        // The adapter handles clicks for every row, and the row's tag holds its ViewHolder so the
        // click handler can find the item.
        view.setOnClickListener(this);

        View playView = view.findViewById(R.id.image_button_play);

        if (playView != null) {
            // The play button is tagged with its row view so its click can be traced back to the
            // row, and from there to the holder.
            playView.setTag(view);
            playView.setOnClickListener(this);
        }

        view.setTag(vh);
        return vh;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // Each observer registration also subscribes to the singleton, and
        // unregisterAdapterDataObserver reverses it, so the adapter only listens for channel
        // changes while a RecyclerView is observing it.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    }

    public void setChannelImageFetcher(ImageFetcher channelImageFetcher) {
        this.channelImageFetcher = channelImageFetcher;
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
    }

}
