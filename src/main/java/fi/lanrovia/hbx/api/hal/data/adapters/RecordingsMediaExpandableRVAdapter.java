/*
 * Backs a RecyclerView list of HAL media items (recordings, programs and buckets of programs). A
 * tap on a row either opens it in place or passes the tap to a RecordingButtonClickListener; a
 * boolean resource chooses which. Items are added with add or addFromReadableRepresentation.
 * getItemViewType turns each item's runtime class into a view type through the layout selector
 * given to initAdapter. onCreateViewHolder inflates that type's layout and builds the matching
 * inner holder from viewHolderSelector, and each holder's bind fills its views. The holders and
 * the button listeners share expandedPosition and clickListener. While at least one row is
 * attached, the adapter is registered with ChannelMediaHolder, so channel changes redraw every
 * row.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordingsMediaExpandableRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener, ChannelMediaHolder.ChannelSetChangedListener {

    private static final String logTag = RecordingsMediaExpandableRVAdapter.class.getSimpleName();
    /**
     * Pairs each of the three item classes with the inner holder class that onCreateViewHolder
     * builds for it. The holders are inner classes, which is why onCreateViewHolder passes this
     * adapter along with the inflated view. The field is static, so every adapter instance uses
     * the same mapping.
     */
    private static final MediaViewHolderSelector viewHolderSelector = new MediaViewHolderSelector()
            .addClassView(RecordingProgramMedia.class, RecordingViewHolder.class)
            .addClassView(ProgramMedia.class, ProgramViewHolder.class)
            .addClassView(MediaBucket.class, BucketViewHolder.class);
    private final Context context;
    /**
     * Holds HalResource objects, cast back on every read. add and addFromReadableRepresentation
     * append without notifying the RecyclerView, so callers must notify it themselves; only clear
     * notifies.
     */
    private final ArrayList items;
    /**
     * Default listener whose three methods do nothing, so clickListener is never null.
     * setRecordingButtonClickedListener puts it back when given null, and
     * onDetachedFromRecyclerView restores it.
     */
    private RecordingButtonClickListener noOpClickListener = new RecordingButtonClickListener() {
        @Override
        public void recordingButtonClicked(View view, RecordingProgramMedia item, int viewId) {
            // No operation
        }

        @Override
        public void programButtonClicked(View view, ProgramMedia item, int viewId) {
            // No operation
        }

        @Override
        public void bucketMoreButtonClicked(View view, MediaBucket item) {
            // No operation
        }
    };
    private RecordingButtonClickListener clickListener = noOpClickListener;
    /**
     * Needed only when an item has no poster link and uses_channel_logo_as_recording_poster is
     * true. In that case bind throws IllegalStateException if this fetcher was never set.
     */
    private ImageFetcher channelImageFetcher;
    /**
     * Position of the currently expanded item, or -1 when no item is expanded.
     */
    private int expandedPosition = -1;
    /**
     * Number of rows currently attached to the window.
     */
    private int attachedRowCount = 0;

    public RecordingsMediaExpandableRVAdapter(Context context) {
        super(context);
        this.context = context;
        items = new ArrayList();
    }

    @Override
    public void add(List items) {
        // A null list is ignored. Each element is cast to HalResource, so a wrong element throws
        // ClassCastException, and the elements before it stay added.
        if (items != null) {
            for(int i = 0; i < items.size(); i++) {
                HalResource mdr = (HalResource) items.get(i);
                this.items.add(mdr);
            }
        }
    }

    @Override
    public void addFromReadableRepresentation(List items)
    {
        if(items != null)
        {
            // Each ReadableRepresentation is turned into a HalResource subclass by
            // HalObjectInstantiator before it is stored. That subclass later decides the view type
            // and the holder.
            Iterator it = items.iterator();
            while(it.hasNext())
            {
                HalResource mdr = HalObjectInstantiator.getObjectFromReadableRepresentation((ReadableRepresentation) it.next());
                this.items.add(mdr);
            }
        }
    }

    public void clear() {
        // The size is read before clearing because afterwards it is 0. For example, with 5 items
        // this reports notifyItemRangeRemoved(0, 5).
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    public HalResource getItem(int pos) {
        return (HalResource) items.get(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the item's runtime class, so a RecordingProgramMedia and a plain
        // ProgramMedia can share one layout id and still get different holders.
        return mMediaLayoutSelector.getType(((HalResource) items.get(position)).getClass());
    }

    /**
     * Fire initialization for {@link RecordingsMediaExpandableRVAdapter}, simple version.
     *
     * @param layoutId                {@link RecordingsMediaExpandableRVAdapter} initializer.
     * @param imageFetcher            an {@link com.google.android.displaybitmaps.util.ImageFetcher}
     *                                instance.
     * @param channelImageFetcher     an {@link com.google.android.displaybitmaps.util.ImageFetcher}
     */
    public void initAdapter(int layoutId, ImageFetcher imageFetcher,
                            ImageFetcher channelImageFetcher) {
        // Both program classes get the same layoutId here. Their rows then differ only in the
        // holder class that viewHolderSelector picks from the type's class.
        initAdapter(new MediaLayoutSelector(layoutId)
                .addClassView(ProgramMedia.class, layoutId)
                .addClassView(RecordingProgramMedia.class, layoutId),
                imageFetcher);
        this.channelImageFetcher = channelImageFetcher;
    }

    /**
     * Fire initialization for {@link RecordingsMediaExpandableRVAdapter}.
     *
     * @param mediaLayoutSelector     {@link RecordingsMediaExpandableRVAdapter} initializer.
     * @param imageFetcher            an {@link com.google.android.displaybitmaps.util.ImageFetcher}
     *                                instance.
     * @param channelImageFetcher     an {@link com.google.android.displaybitmaps.util.ImageFetcher}
     */
    public void initAdapter(MediaLayoutSelector mediaLayoutSelector, ImageFetcher imageFetcher,
                            ImageFetcher channelImageFetcher) {
        initAdapter(mediaLayoutSelector, imageFetcher);
        this.channelImageFetcher = channelImageFetcher;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder built in onCreateViewHolder is a MediaItemViewHolder, so this cast holds
        // for all rows.
        onBindViewHolder((MediaItemViewHolder) holder, position);
    }

    public void onBindViewHolder(MediaItemViewHolder holder, int position) {
        // The holder is passed to its own bind. Each holder's bind casts the item to its own media
        // class, so the class-to-type mapping and viewHolderSelector must agree.
        holder.bind(holder, (HalResource) items.get(position));
    }

    @Override
    public void onChannelsUpdated() {
        // Channel names and logos are looked up from ChannelMediaHolder at bind time, so a full
        // rebind picks up the new channel set.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Handles row taps for bucket and program rows, and the bucket play image. In each case
        // the tag is the holder: onCreateViewHolder tags the root view, and BucketViewHolder tags
        // ivBtPlay with itself.
        MediaItemViewHolder vh = (MediaItemViewHolder) v.getTag();

        // Starts at 0, so when nothing was expanded before, row 0 is simply redrawn unchanged.
        int mLastExpandedPosition = 0;

        if (expandedPosition >= 0) {     // populated
            mLastExpandedPosition = expandedPosition;
        }

        // The item that is selected for expansion, if the expansion was clicked *again*, then
        // it will close, otherwise update expanded position for the particular view.
        expandedPosition = expandedPosition == vh.getLayoutPosition() ? -1 : vh.getLayoutPosition();

        // Expand mode: with row 2 expanded, a tap on row 5 sets mLastExpandedPosition to 2 and
        // expandedPosition to 5, and both rows rebind. A second tap on row 5 toggles
        // expandedPosition to -1, so the row rebinds collapsed.
        if (context.getResources().getBoolean(R.bool.expand_recording_bucket_view)) {
            // Refresh the previously expanded item
            notifyItemChanged(mLastExpandedPosition);
            // Refresh the newly expanded item
            notifyItemChanged(expandedPosition);
        } else {
            // In this mode expandedPosition goes back to -1 after every tap. The toggle above
            // therefore always yields the tapped row's position, and expandedPosition serves only
            // as a temporary index for sending the tap on.
            int viewType = getItemViewType(expandedPosition);
            // Dispatch compares the class registered for the view type, not instanceof, so each
            // class is matched exactly as mapped in the layout selector.
            Class clazz = mMediaLayoutSelector.getTypeClass(viewType);
            if (clazz == RecordingProgramMedia.class) {
                clickListener.recordingButtonClicked(v, (RecordingProgramMedia) getItem(expandedPosition), R.id.button_details);
            } else if (clazz == ProgramMedia.class) {
                clickListener.programButtonClicked(v, (ProgramMedia) getItem(expandedPosition), R.id.button_details);
            } else if (clazz == MediaBucket.class) {
                clickListener.bucketMoreButtonClicked(v, (MediaBucket) getItem(expandedPosition));
            }
            expandedPosition = -1;
        }
    }

    @Override
    public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The root view is tagged with its holder. Click handlers can then get from a tapped view
        // back to the holder, either directly or through a button whose tag is the root view.
        View v = mInflater.inflate(mMediaLayoutSelector.getLayout(type), parent, false);
        MediaItemViewHolder mvh = viewHolderSelector.getViewHolder(mMediaLayoutSelector.getTypeClass(type), this, v);
        v.setTag(mvh);
        return mvh;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After detaching, taps no longer reach the old listener. The listener has to be set again
        // if the adapter is attached once more.
        clickListener = noOpClickListener;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onViewAttachedToWindow((MediaItemViewHolder) holder);
    }

    public void onViewAttachedToWindow(MediaItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Registers this adapter when the first row attaches. It is unregistered when the last
        // attached row detaches.
        if (attachedRowCount++ == 0) {
            ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onViewDetachedFromWindow((MediaItemViewHolder) holder);
    }

    public void onViewDetachedFromWindow(MediaItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Example: three attached rows give a count of 3. Only the third detach brings it to 0 and
        // unregisters, so channel updates keep arriving while any row is on screen.
        if (--attachedRowCount == 0) {
            ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        }
    }

    public void remove(int position) {
        // Only the list changes. The caller must notify the RecyclerView, and expandedPosition
        // keeps its numeric value.
        items.remove(position);
    }

    public void setChannelImageFetcher(ImageFetcher channelImageFetcher) {
        this.channelImageFetcher = channelImageFetcher;
    }

    public void setRecordingButtonClickedListener(RecordingButtonClickListener listener) {
		// A null listener falls back to the no-op listener, so clickListener is never null.
		clickListener = (null == listener) ? noOpClickListener : listener;
	}

    /**
     * viewId tells the receiver which control was used: R.id.button_details for row and details
     * taps, R.id.button_play for play images, or the tapped button's own id.
     */
    public interface RecordingButtonClickListener {
        public void recordingButtonClicked(View view, RecordingProgramMedia rpm, int viewId);

        public void programButtonClicked(View view, ProgramMedia pm, int viewId);

        public void bucketMoreButtonClicked(View view, MediaBucket mb);
    }

    /**
     * Shows a bucket through its first top-hit program. The expanded area holds a nested list of
     * every program in the bucket, and row taps go to the adapter's onClick.
     */
    public class BucketViewHolder extends MediaItemViewHolder {

        public TextView tvTitle;
        public TextView tvLength;
        public TextView tvDescription;
        public TextView tvAired;
        public TextView tvChannel;
        public ImageView ivLogo;
        public LinearLayout llExpandedArea;
        public RecyclerView rvEpisodeList;
        public Button btMore;
        public ImageView ivBtPlay;

        public BucketViewHolder(View view) {
            super(view);
            view.setOnClickListener(RecordingsMediaExpandableRVAdapter.this);
            tvTitle = (TextView) view.findViewById(R.id.program_poster_title);
            tvLength = (TextView) view.findViewById(R.id.program_poster_length);
            tvDescription = (TextView) view.findViewById(R.id.program_poster_description);
            tvAired = (TextView) view.findViewById(R.id.program_poster_aired);
            tvChannel = (TextView) view.findViewById(R.id.program_aired_on_channel);
            ivLogo = (ImageView) view.findViewById(R.id.logo);
            llExpandedArea = (LinearLayout) view.findViewById(R.id.expanded_area);
            rvEpisodeList = (RecyclerView) view.findViewById(R.id.recordings_list);
            // The nested list gets its layout manager once here, because bind replaces only its
            // adapter.
            rvEpisodeList.setLayoutManager(new LinearLayoutManager(context));
            btMore = (Button) view.findViewById(R.id.button_more);
            if (null != btMore) {
                // The More button reads the bucket at expandedPosition, not at this holder's
                // position.
                btMore.setOnClickListener(moreClickListener);
            }
            ivBtPlay = (ImageView) view.findViewById(R.id.image_button_play);
            if (null != ivBtPlay) {
                ivBtPlay.setOnClickListener(RecordingsMediaExpandableRVAdapter.this);
                // Tagged with the holder itself rather than the root view, because the adapter's
                // onClick reads the holder straight from the tag. A tap on the play image
                // therefore acts like a tap on the row.
                ivBtPlay.setTag(this);
            }
        }

        @Override
        public void bind(MediaItemViewHolder holder, HalResource resource)
        {
            bind(holder, (MediaBucket) resource);
        }

        public void bind(MediaItemViewHolder holder, MediaBucket mediaBucket)
        {
            super.bind(holder, mediaBucket);

            // Details come from getTopHitList().get(0), so a bucket with an empty top-hit list
            // makes bind throw IndexOutOfBoundsException.
            BucketViewHolder bucketVH = (BucketViewHolder) holder;

            // The first program of the bucket supplies the shown details
            ProgramMedia program = (ProgramMedia) ((MediaBucket) bucketVH.mediaItem).getTopHitList().get(0);

            bucketVH.tvTitle.setText(((MediaBucket) bucketVH.mediaItem).getName());
            bucketVH.tvDescription.setText(program.getDescription());
            // holder is this same object, since onBindViewHolder passes a holder to its own bind.
            // tvLength and rvEpisodeList therefore name the same views as bucketVH's fields.
            if (tvLength != null) {
                // The bucket's count chooses the plural form and also fills the number into it.
                // For example, a count of 3 picks the plural form for 3 and formats 3 into it.
                bucketVH.tvLength.setText(context.getResources().getQuantityString(R.plurals.general_item_count, ((MediaBucket) bucketVH.mediaItem).getCount(), ((MediaBucket) bucketVH.mediaItem).getCount()));
            }
            // The first program's start time is formatted twice, with the date-time formatter and
            // then the time format, and the two are joined by a space.
            bucketVH.tvAired.setText(program.mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context)) + " " + program.mStartTime.toString(DateFormatHelper.getTimeFormat(context)));
            // Recordings show the original channel name stored on the recording. Other programs
            // show their channel name.
            if (program instanceof RecordingProgramMedia) {
                bucketVH.tvChannel.setText(((RecordingProgramMedia) program).getOriginalChannelName());
            } else {
                bucketVH.tvChannel.setText(program.getChannelName());
            }

            // set visibility for expanded item
            final boolean isExpanded = bucketVH.getLayoutPosition() == expandedPosition;
            // 100 lines lets an expanded description show in full, while a collapsed row stops at
            // 2 lines.
            if (isExpanded) {
                bucketVH.llExpandedArea.setVisibility(View.VISIBLE);
                bucketVH.tvDescription.setMaxLines(100);
            } else {
                bucketVH.llExpandedArea.setVisibility(View.GONE);
                bucketVH.tvDescription.setMaxLines(2);
            }

            if (program instanceof RecordingProgramMedia) {
                // The first program's class decides the nested adapter for the whole top-hit list.
                // A new adapter with a null image fetcher is built on every bind.
                RecordingsMediaRVAdapter adapter = new RecordingsMediaRVAdapter(context, ((MediaBucket) bucketVH.mediaItem).getTopHitList());
                adapter.initAdapter(new MediaLayoutSelector(R.layout.recording_media_simple_list_item), null);
                // Taps in the nested list go through itemClickListener2, which sends them on to
                // clickListener.
                adapter.setOnClickListener(itemClickListener2);
                rvEpisodeList.setAdapter(adapter);
            } else {
                ProgramMediaRVAdapter adapter = new ProgramMediaRVAdapter(context, ((MediaBucket) bucketVH.mediaItem).getTopHitList());
                adapter.initAdapter(new MediaLayoutSelector(R.layout.program_media_simple_list_item), null);
                adapter.setOnClickListener(itemClickListener2);
                rvEpisodeList.setAdapter(adapter);
            }

            Link link = program.getPosterLink();
            // With no poster and the channel-logo flag on, the channel is looked up by id first,
            // then through getChannelsByChannelId, taking the first match. A missing
            // channelImageFetcher throws before the channel is checked, even when no channel is
            // found.
            if (link == null && context.getResources().getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(program.getChannelId());
                if (channel == null) {
                    Log.w(logTag, "Using channel id to locate channel for: " + program);
                    List<ChannelMedia> channels = ChannelMediaHolder.getInstance().getChannelsByChannelId(program);
                    channel = (channels.isEmpty()) ? null : channels.get(0);
                }
                if (channelImageFetcher == null)
                    throw new IllegalStateException("You need to set the channel image fetcher before using this method");
                if (channel != null) {
                    // CENTER draws the channel logo unscaled. CENTER_CROP below scales a poster to
                    // fill the view and crops the overflow.
                    bucketVH.ivLogo.setScaleType(ImageView.ScaleType.CENTER);
                    channelImageFetcher.loadImage(channel.getChannelLogoUri(), bucketVH.ivLogo);
                }
            } else if (link != null) {
                bucketVH.ivLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageFetcher.loadImage(link.getHref(), bucketVH.ivLogo);
            }

            /*
             * Long press triggers the push gesture
             */
            if (context.getResources().getBoolean(R.bool.enable_push_gesture)) {
                // The long-press gesture acts on the bucket's first program, not the bucket
                // itself. A new listener is set on each bind, and only when enable_push_gesture is
                // true.
                PushGestureListener gestureListener = new PushGestureListener(context, bucketVH.itemView, program);
                bucketVH.itemView.setOnLongClickListener(gestureListener);
            }
        }
    }

    public class ProgramViewHolder extends MediaItemViewHolder {

        /**
         * Used by the More button. Its tag is the root view and the root view's tag is the holder,
         * which makes two hops. It always reports R.id.button_details.
         */
        private final View.OnClickListener programClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgramViewHolder pvh = (ProgramViewHolder) ((View) v.getTag()).getTag();
                clickListener.programButtonClicked(v, (ProgramMedia) pvh.mediaItem, R.id.button_details);
            }
        };

        public TextView tvTitle;
        public TextView tvLength;
        public TextView tvDescription;
        public TextView tvAired;
        public TextView tvChannel;
        public ImageView ivLogo;
        public LinearLayout llExpandedArea;
        public View btPlay;
        public View btDetails;
        public View btMore;

        public ProgramViewHolder(View view) {
            super(view);
            // Row taps go to the adapter's onClick, which either expands the row or sends the tap
            // to the listener.
            view.setOnClickListener(RecordingsMediaExpandableRVAdapter.this);
            tvTitle = (TextView) view.findViewById(R.id.program_poster_title);
            tvLength = (TextView) view.findViewById(R.id.program_poster_length);
            tvDescription = (TextView) view.findViewById(R.id.program_poster_description);
            tvAired = (TextView) view.findViewById(R.id.program_poster_aired);
            tvChannel = (TextView) view.findViewById(R.id.program_aired_on_channel);
            ivLogo = (ImageView) view.findViewById(R.id.logo);
            llExpandedArea = (LinearLayout) view.findViewById(R.id.expanded_area);
            btPlay = (View) view.findViewById(R.id.button_play);
            if (null != btPlay) {
                // The play button's tag is the root view, so its listener can reach the holder
                // through the root view's tag. It reports the button's own id.
                btPlay.setTag(view);
                btPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View parent = (View) v.getTag();
                        ProgramViewHolder pvh = (ProgramViewHolder) parent.getTag();
                        clickListener.programButtonClicked(v, (ProgramMedia) pvh.mediaItem, v.getId());
                    }
                });
            }
            btDetails = (Button) view.findViewById(R.id.button_details);
            if (null != btDetails) {
                // The details listener reads the item at expandedPosition, not the row that holds
                // the button.
                btDetails.setOnClickListener(detailsClickListener);
            }
            btMore = (Button) view.findViewById(R.id.button_more);
            if (null != btMore) {
                btMore.setTag(view);
                btMore.setOnClickListener(programClickListener);
            }
        }

        @Override
        public void bind(MediaItemViewHolder holder, HalResource resource)
        {
            bind(holder, (ProgramMedia) resource);
        }

        public void bind(MediaItemViewHolder holder, ProgramMedia programMedia)
        {
            super.bind(holder, programMedia);

            ProgramViewHolder pvh = (ProgramViewHolder) holder;

            pvh.tvTitle.setText(((ProgramMedia) pvh.mediaItem).getTitle());
            pvh.tvDescription.setText(((ProgramMedia) pvh.mediaItem).getDescription());
            if (pvh.tvLength != null) {
                pvh.tvLength.setText(((ProgramMedia) pvh.mediaItem).getDuration(context));
            }
            if (pvh.tvAired != null) {
                pvh.tvAired.setText(((ProgramMedia) pvh.mediaItem).mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context)) + " " + ((ProgramMedia) pvh.mediaItem).mStartTime.toString(DateFormatHelper.getTimeFormat(context)));
            }
            String channelId = ((ProgramMedia) pvh.mediaItem).getChannelId();
            // The channel is looked up once and used for both the name and the logo. A null
            // channel leaves the channel text and the logo as they were.
            ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(channelId);

            if (channel != null && pvh.tvChannel != null) {
                pvh.tvChannel.setText(channel.getName());
            }

            // set visibility for expanded item
            final boolean isExpanded = pvh.getLayoutPosition() == expandedPosition;
            if (isExpanded) {
                pvh.llExpandedArea.setVisibility(View.VISIBLE);
                pvh.tvDescription.setMaxLines(100);
            } else {
                pvh.llExpandedArea.setVisibility(View.GONE);
                pvh.tvDescription.setMaxLines(2);
            }

            Link link = ((ProgramMedia) pvh.mediaItem).getPosterLink();
            // Unlike the bucket holder, there is no second lookup through getChannelsByChannelId.
            // An unknown channel id simply skips the logo.
            if (link == null && context.getResources().getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                if (channelImageFetcher == null)
                    throw new IllegalStateException("You need to set the channel image fetcher before using this method");
                if (channel != null) {
                    pvh.ivLogo.setScaleType(ImageView.ScaleType.CENTER);
                    channelImageFetcher.loadImage(channel.getChannelLogoUri(), pvh.ivLogo);
                }
            } else if (link != null) {
                pvh.ivLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageFetcher.loadImage(link.getHref(), pvh.ivLogo);
            }
        }
    }

    /**
     * Its root view gets its own listener instead of the adapter's. A tap on a recording row
     * therefore reports button_details directly and never changes expandedPosition.
     */
    public class RecordingViewHolder extends MediaItemViewHolder {

        public TextView tvTitle;
        public TextView tvLength;
        public TextView tvDescription;
        public TextView tvAired;
        public TextView tvChannel;
        public ImageView ivLogo;
        public LinearLayout llExpandedArea;
        public View btPlay;
        public ImageView ivBtPlay;
        public View btDetails;

        public RecordingViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the root view, which onCreateViewHolder tags with this holder.
                    final RecordingViewHolder rvh = (RecordingViewHolder) v.getTag();
                    clickListener.recordingButtonClicked(v, (RecordingProgramMedia) rvh.mediaItem, R.id.button_details);
                }
            });
            tvTitle = (TextView) view.findViewById(R.id.program_poster_title);
            tvLength = (TextView) view.findViewById(R.id.program_poster_length);
            tvDescription = (TextView) view.findViewById(R.id.program_poster_description);
            tvAired = (TextView) view.findViewById(R.id.program_poster_aired);
            tvChannel = (TextView) view.findViewById(R.id.program_aired_on_channel);
            ivLogo = (ImageView) view.findViewById(R.id.logo);
            llExpandedArea = (LinearLayout) view.findViewById(R.id.expanded_area);
            btPlay = (View) view.findViewById(R.id.button_play);
            if (null != btPlay) {
                // Tagged with the root view, so the listener reaches the holder through the root
                // view's tag and reports the play button's own id.
                btPlay.setTag(view);
                btPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View parent = (View) v.getTag();
                        final RecordingViewHolder rvh = (RecordingViewHolder) parent.getTag();
                        clickListener.recordingButtonClicked(v, (RecordingProgramMedia) rvh.mediaItem, v.getId());
                    }
                });
            }
            ivBtPlay = (ImageView) view.findViewById(R.id.image_button_play);
            if (null != ivBtPlay) {
                // Reports R.id.button_play instead of the image's own id, so the listener sees the
                // same id from either play control.
                ivBtPlay.setTag(view);
                ivBtPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View parent = (View) v.getTag();
                        final RecordingViewHolder rvh = (RecordingViewHolder) parent.getTag();
                        clickListener.recordingButtonClicked(v, (RecordingProgramMedia) rvh.mediaItem, R.id.button_play);
                    }
                });
            }
            btDetails = (Button) view.findViewById(R.id.button_details);
            if (null != btDetails) {
                btDetails.setOnClickListener(detailsClickListener);
            }
        }

        @Override
        public void bind(MediaItemViewHolder holder, HalResource resource)
        {
            bind(holder, (RecordingProgramMedia) resource);
        }

        public void bind(MediaItemViewHolder holder, RecordingProgramMedia rpm)
        {
            super.bind(holder, rpm);

            RecordingViewHolder pvh = (RecordingViewHolder) holder;

            pvh.tvTitle.setText(((RecordingProgramMedia) pvh.mediaItem).getTitle());
            pvh.tvDescription.setText(((RecordingProgramMedia) pvh.mediaItem).getDescription());
            if (pvh.tvLength != null) {
                pvh.tvLength.setText(((RecordingProgramMedia) pvh.mediaItem).getDuration(context));
            }
            // Unlike ProgramViewHolder, tvAired and tvChannel are used without null checks, so the
            // recording layouts must contain both views.
            pvh.tvAired.setText(((RecordingProgramMedia) pvh.mediaItem).mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context)) + " " + ((RecordingProgramMedia) pvh.mediaItem).mStartTime.toString(DateFormatHelper.getTimeFormat(context)));
            pvh.tvChannel.setText(((RecordingProgramMedia) pvh.mediaItem).getOriginalChannelName());

            // set visibility for expanded item
            final boolean isExpanded = pvh.getLayoutPosition() == expandedPosition;
            if (isExpanded) {
                pvh.llExpandedArea.setVisibility(View.VISIBLE);
                pvh.tvDescription.setMaxLines(100);
            } else {
                pvh.llExpandedArea.setVisibility(View.GONE);
                pvh.tvDescription.setMaxLines(2);
            }

            Link link = ((RecordingProgramMedia) pvh.mediaItem).getPosterLink();
            if (link == null && context.getResources().getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                // The channel is looked up only by id, with no second lookup. An unknown id skips
                // the logo, but a missing channelImageFetcher still throws.
                ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(((RecordingProgramMedia) pvh.mediaItem).getChannelId());
                if (channelImageFetcher == null)
                    throw new IllegalStateException("You need to set the channel image fetcher before using this method");
                if (channel != null) {
                    pvh.ivLogo.setScaleType(ImageView.ScaleType.CENTER);
                    channelImageFetcher.loadImage(channel.getChannelLogoUri(), pvh.ivLogo);
                }
            } else if (link != null) {
                pvh.ivLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageFetcher.loadImage(link.getHref(), pvh.ivLogo);
            }

            /*
             * Long press triggers the push gesture
             */
            if (context.getResources().getBoolean(R.bool.enable_push_gesture)) {
                // The long-press gesture here acts on the recording itself.
                PushGestureListener gestureListener = new PushGestureListener(context, pvh.itemView, pvh.mediaItem);
                pvh.itemView.setOnLongClickListener(gestureListener);
            }
        }
    }

    /**
     * Turns taps from a bucket's nested list into clickListener calls. Bucket items go to
     * bucketMoreButtonClicked.
     */
    private RRRecyclerViewAdapter.OnItemClickListener itemClickListener2 = new RRRecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onBucketItemClick(View v, MediaBucket item, int position) {
            clickListener.bucketMoreButtonClicked(v, item);
        }

        @Override
        public void onMediaItemClick(View v, Media item, int position) {
            if (item instanceof RecordingProgramMedia) {
                // For recordings, a tap on image_button_play is reported as R.id.button_play and a
                // tap on any other view as R.id.button_details.
                switch (v.getId()) {
                    case R.id.image_button_play:
                        clickListener.recordingButtonClicked(v, (RecordingProgramMedia) item, R.id.button_play);
                        break;

                    default:
                        clickListener.recordingButtonClicked(v, (RecordingProgramMedia) item, R.id.button_details);

                }
            } else if (item instanceof ProgramMedia) {
                // Program items from the nested list always report R.id.button_play, whichever
                // view was tapped.
                clickListener.programButtonClicked(v, (ProgramMedia) item, R.id.button_play);
            }
        }
    };

    private View.OnClickListener detailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item comes from expandedPosition, not the tapped view, so this listener relies
            // on a row being expanded. At -1, getItemViewType reads items.get(-1) and throws.
            int viewType = getItemViewType(expandedPosition);
            getItem(expandedPosition);
            Class clazz = mMediaLayoutSelector.getTypeClass(viewType);
            // Only recording and program classes are handled. A bucket at expandedPosition leads
            // to no call.
            if (clazz == RecordingProgramMedia.class) {
                clickListener.recordingButtonClicked(v, (RecordingProgramMedia) getItem(expandedPosition), v.getId());
            } else if (clazz == ProgramMedia.class) {
                clickListener.programButtonClicked(v, (ProgramMedia) getItem(expandedPosition), v.getId());
            }
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item at expandedPosition is cast to MediaBucket, so the expanded row must be a
            // bucket when More is tapped.
            clickListener.bucketMoreButtonClicked(v, (MediaBucket) items.get(expandedPosition));
        }
    };
}
