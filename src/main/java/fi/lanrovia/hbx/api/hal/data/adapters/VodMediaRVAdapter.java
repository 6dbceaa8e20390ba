/*
 * Shows VOD titles and media buckets as poster rows or cards, with one holder class for each item
 * type. The static viewHolderSelector maps VodMedia to VodViewHolder and MediaBucket to
 * BucketViewHolder, while the inherited layout selector maps an item's class to a view type and
 * maps that type back to a layout and a class. onCreateViewHolder inflates the layout and builds
 * the matching holder; because both holders are inner classes, they are constructed with this
 * adapter. onBindViewHolder then hands the item to the holder's own bind, which fills the text,
 * sizes the poster from the image fetcher's dimensions and starts the image load. Stable ids are
 * on and come from each resource link's hash.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VodMediaRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener {


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */

    public class BucketViewHolder extends MediaItemViewHolder {
        public TextView tvTitle;
        public TextView tvGenre;
        public TextView tvYear;
        public TextView tvDescription;
        public TextView tvCount;
        public ImageView ivPoster;

        /**
         * Genre, count, year and description views are optional and are null-checked in bind, but
         * title and poster are used without checks, so every bucket layout must contain them.
         */
        public BucketViewHolder(View v) {
            super(v);
            tvTitle = (TextView) v.findViewById(R.id.movie_poster_title);
            tvGenre = (TextView) v.findViewById(R.id.movie_poster_genre);
            tvCount = (TextView) v.findViewById(R.id.general_item_count);
            tvDescription = (TextView) v.findViewById(R.id.movie_poster_description);
            tvYear = (TextView) v.findViewById(R.id.movie_poster_year);
            ivPoster = (ImageView) v.findViewById(R.id.logo);
        }

        @Override
        public void bind(MediaItemViewHolder itemViewHolder, HalResource media) {
            bind(itemViewHolder, (MediaBucket)media);
        }
        public void bind(MediaItemViewHolder itemViewHolder, MediaBucket media) {
            super.bind(itemViewHolder, media);
            BucketViewHolder viewHolder = (BucketViewHolder) itemViewHolder;

            // The bucket's name is the title, while the other fields come from its first top hit,
            // as the comment below explains.
            viewHolder.tvTitle.setText(((MediaBucket) viewHolder.mediaItem).getName());
            // The bucket's first top hit, when there is one, supplies genre, year, description and
            // poster, and must be a VodMedia.
            VodMedia vodMedia = ((MediaBucket) viewHolder.mediaItem).getTopHitList().isEmpty() ? null
                    : (VodMedia)((MediaBucket) viewHolder.mediaItem).getTopHitList().get(0);
            if (viewHolder.tvGenre != null) {
                String genre = vodMedia == null ? null : vodMedia.getMediaCategoriesString();
                viewHolder.tvGenre.setText(genre);
                // An empty or missing genre hides the view, so no blank line takes up space.
                viewHolder.tvGenre.setVisibility(Strings.isNullOrEmpty(genre) ? View.GONE : View.VISIBLE);
            }
            if (viewHolder.tvCount != null) {

                int count = media.getCount();
                // The count selects the plural form and also fills the format argument; for
                // example, 1 and 5 use different quantity strings, each showing its own number.
                String stringCount = context.getResources().getQuantityString(R.plurals.general_item_count, count, count);

                viewHolder.tvCount.setText(stringCount);
                viewHolder.tvCount.setVisibility(Strings.isNullOrEmpty(stringCount) ? View.GONE : View.VISIBLE);

            }

            if (viewHolder.tvYear != null) {
                // The year is hidden both when the bucket has no top hit and when the top hit's
                // year string is empty.
                if (vodMedia == null || vodMedia.getYearString().isEmpty()) {
                    viewHolder.tvYear.setVisibility(View.GONE);
                } else {
                    viewHolder.tvYear.setVisibility(View.VISIBLE);
                    viewHolder.tvYear.setText(vodMedia.getYearString());
                }
            }
            if (viewHolder.tvDescription != null) {
                // With no top hit the description is set to an empty string instead of being left
                // at a recycled row's text.
                viewHolder.tvDescription.setText(vodMedia == null ? "" : vodMedia.getDescriptionAndPlot(context.getResources().getBoolean(R.bool.vod_show_only_description)));
            }
            // The long-press listener is only ever added here, so when the flag is off the row's
            // existing listener is left as it is.
            if (pushGestureEnabled) {
                PushGestureListener pushGestureListener = new PushGestureListener(context, viewHolder.itemView, viewHolder.mediaItem);
                viewHolder.itemView.setOnLongClickListener(pushGestureListener);
            }
            Link posterLink = vodMedia == null ? null : vodMedia.getPosterLink();

            // The poster takes the fetcher's image size; for example, a 200 by 300 fetcher gives a
            // 200-wide, 300-high poster.
            viewHolder.ivPoster.getLayoutParams().height = mImageFetcher.getImageHeight();
            viewHolder.ivPoster.getLayoutParams().width = mImageFetcher.getImageWidth();
            // The row width is forced to the image width only when the layout asked for
            // WRAP_CONTENT, so fixed or MATCH_PARENT widths are kept.
            if (viewHolder.itemView.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                viewHolder.itemView.getLayoutParams().width = mImageFetcher.getImageWidth();
            }
            viewHolder.ivPoster.getLayoutParams().height = mImageFetcher.getImageHeight();

            if (posterLink != null) {
                mImageFetcher.loadImage(posterLink.getHref(), viewHolder.ivPoster);
            }


        }
    }

    public class VodViewHolder extends MediaItemViewHolder {

        public TextView tvTitle;
        public TextView tvGenre;
        public TextView tvYear;
        public TextView tvDescription;
        public ImageView ivPoster;

        public VodViewHolder(View v) {
            super(v);
            tvTitle = (TextView) v.findViewById(R.id.movie_poster_title);
            tvGenre = (TextView) v.findViewById(R.id.movie_poster_genre);
            tvDescription = (TextView) v.findViewById(R.id.movie_poster_description);
            tvYear = (TextView) v.findViewById(R.id.movie_poster_year);
            ivPoster = (ImageView) v.findViewById(R.id.logo);
        }

        @Override
        public void bind(MediaItemViewHolder itemViewHolder, HalResource media) {
            bind(itemViewHolder, (VodMedia)media);
        }


        /**
         * Reads context, mImageFetcher and pushGestureEnabled from the enclosing adapter, which is
         * why this holder is an inner class.
         */
        public void bind(MediaItemViewHolder itemViewHolder, VodMedia media) {
            // skip rebinding when the item and poster size are unchanged
            if (!media.equals(itemViewHolder.mediaItem) || ((VodViewHolder)itemViewHolder).ivPoster.getLayoutParams().height != mImageFetcher.getImageHeight()) {
                super.bind(itemViewHolder, media);
                VodViewHolder viewHolder = (VodViewHolder) itemViewHolder;

                // Genre visibility is never changed in this holder, unlike the bucket holder, so
                // an empty genre still keeps its view.
                viewHolder.tvTitle.setText(((VodMedia) viewHolder.mediaItem).getTitle());
                if (viewHolder.tvGenre != null) {
                    viewHolder.tvGenre.setText(((VodMedia) viewHolder.mediaItem).getMediaCategoriesString());
                }
                if (viewHolder.tvYear != null) {
                    if (((VodMedia) viewHolder.mediaItem).getYearString().isEmpty()) {
                        viewHolder.tvYear.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvYear.setVisibility(View.VISIBLE);
                        viewHolder.tvYear.setText(((VodMedia) viewHolder.mediaItem).getYearString());
                    }
                }
                if (viewHolder.tvDescription != null) {
                    viewHolder.tvDescription.setText(((VodMedia) viewHolder.mediaItem).getDescriptionAndPlot(context.getResources().getBoolean(R.bool.vod_show_only_description)));
                }
                if (pushGestureEnabled) {
                    PushGestureListener pushGestureListener = new PushGestureListener(context, viewHolder.itemView, viewHolder.mediaItem);
                    viewHolder.itemView.setOnLongClickListener(pushGestureListener);
                }
                Link posterLink = ((VodMedia) viewHolder.mediaItem).getPosterLink();

                viewHolder.ivPoster.getLayoutParams().height = mImageFetcher.getImageHeight();
                viewHolder.ivPoster.getLayoutParams().width = mImageFetcher.getImageWidth();

                if (viewHolder.itemView.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    viewHolder.itemView.getLayoutParams().width = mImageFetcher.getImageWidth();
                }
                // The row height is reset to WRAP_CONTENT on every full bind, so a recycled row
                // fits the new poster height.
                viewHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                if (posterLink != null) {
                    mImageFetcher.loadImage(posterLink.getHref(), (viewHolder.ivPoster));
                }
            }
        }
    }

    public static final String TAG = VodMediaRVAdapter.class.getSimpleName();

    private final Context context;
    /**
     * addFromReadableRepresentation synchronizes on this list while appending; add and the getters
     * read and write it without that lock.
     */
    private final ArrayList mediaList;
    private boolean pushGestureEnabled;

    /**
     * Built once for the class and shared by all adapter instances, because the mapping from item
     * class to holder class does not change.
     */
    private static final MediaViewHolderSelector viewHolderSelector;

    static {
        viewHolderSelector = new MediaViewHolderSelector()
                .addClassView(VodMedia.class, VodViewHolder.class)
                .addClassView(MediaBucket.class, BucketViewHolder.class);
    }

    public VodMediaRVAdapter(Context context) {
        super(context);
        this.context = context;
        mediaList = new ArrayList();
        // The flag is read once here, so both holder types use the value that held when the
        // adapter was created.
        pushGestureEnabled = context.getResources().getBoolean(R.bool.enable_push_gesture);
        // With stable ids on, RecyclerView relies on getItemId giving the same id for the same
        // item across data changes.
        setHasStableIds(true);
    }

    @Override
    public void add(List list) {
        if (list != null) {
            for (HalResource m: (List<HalResource>)list) {
                mediaList.add(m);
            }
        }
    }

    @Override
    public void addFromReadableRepresentation(List representations) {
        synchronized (mediaList) {

            if (representations != null) {
                Iterator iterator = representations.iterator();
                while (iterator.hasNext()) {
                    ReadableRepresentation r = (ReadableRepresentation) iterator.next();
                    HalResource media = HalObjectInstantiator.getObjectFromReadableRepresentation(r);
                    // Only VodMedia and MediaBucket results are kept; any other resource type is
                    // dropped without notice.
                    if (media instanceof VodMedia) {
                        mediaList.add(media);
                    } else if (media instanceof MediaBucket) {
                        mediaList.add(media);
                    }

                } // while

            }
        }
    }



    public HalResource getItem(int location) {
        return (HalResource) mediaList.get(location);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public long getItemId(int position) {
        long id;
        // Items with a resource link use the link's hash as id, so the same link keeps the same id
        // when items are inserted before it.
        Link link = ((HalResource) mediaList.get(position)).getResourceLink();
        if (link != null) {
            id = link.hashCode();
        } else {
            // Without a link the position becomes the id, for example 5 for the sixth item, and it
            // changes whenever items before it move.
            id = position;
            Log.v(TAG, "Link has no href");
        }
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        HalResource media = (HalResource) mediaList.get(position);
        // The type number comes from the item's class, and onCreateViewHolder maps it back through
        // getLayout and getTypeClass, so all three selector lookups must agree.
        return mMediaLayoutSelector.getType(media.getClass());
    }

    @Override
    public void initAdapter(MediaLayoutSelector mediaLayoutSelector, ImageFetcher imageFetcher) {
        super.initAdapter(mediaLayoutSelector, imageFetcher);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        onBindViewHolder(((MediaItemViewHolder)viewHolder), position);
    }

    public void onBindViewHolder(final MediaItemViewHolder viewHolder, final int position) {

        HalResource media = getItem(position);
        // The holder receives itself as the first argument, matching the bind signature, which
        // casts that argument to the concrete holder type.
        viewHolder.bind(viewHolder, media);

    } // onBindViewHolder

    @Override
    public MediaItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), viewGroup, false);
        // The selector builds the holder class registered for the type's item class, and passes
        // this adapter because VodViewHolder and BucketViewHolder are inner classes that need an
        // enclosing instance.
        MediaItemViewHolder vh = viewHolderSelector.getViewHolder(mMediaLayoutSelector.getTypeClass(viewType),this, view);
        view.setOnClickListener(this);
        view.setTag(vh);
        return vh;
    }


}
