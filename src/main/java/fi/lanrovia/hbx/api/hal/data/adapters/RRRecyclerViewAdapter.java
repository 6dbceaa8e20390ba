/*
 * Base RecyclerView adapter that takes HAL representations through the
 * ReadableRepresentationAdapter interface. It holds the shared inflater, the layout selector and
 * the image fetcher that subclasses use when creating and binding rows. It turns a row click into
 * a typed callback for media items or buckets. initAdapter replaces the default selector and
 * supplies the fetcher, so subclasses that load images depend on it being called first.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.List;

abstract public class RRRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ReadableRepresentationAdapter {

    /**
     * One default selector is shared by all instances until initAdapter replaces it.
     */
    private static final MediaLayoutSelector defaultLayoutSelector = new MediaLayoutSelector();
    protected LayoutInflater mInflater;
    protected MediaLayoutSelector mMediaLayoutSelector;
    protected ImageFetcher mImageFetcher;
    private OnItemClickListener itemClickListener;

    public RRRecyclerViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mMediaLayoutSelector = defaultLayoutSelector;
    }

    @Override
    public void addFromReadableRepresentation(List list) {
        // For sub-classes to override
    }

    @Override
    public long getItemId(int position) {
        // Every row gets id 0 unless a subclass overrides this.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The default view type is a layout resource id, which subclasses inflate directly as the
        // view type.
        return mMediaLayoutSelector.getDefaultLayoutResource();
    }

    @Override
    public void initAdapter(MediaLayoutSelector MediaLayoutSelector, ImageFetcher imageFetcher) {
        // Without this call mImageFetcher stays null.
        mMediaLayoutSelector = MediaLayoutSelector;
        mImageFetcher = imageFetcher;
    }

    public void onClick(View v) {

        // TODO Clean up! View.getTag() gives either View.ViewHolder or View.
        MediaItemViewHolder holder;
        Object t;
        t = v.getTag();
        // Row views are tagged with their holder. Otherwise the tag must be a View whose own tag
        // is the holder, or the method throws.
        if (t instanceof MediaItemViewHolder) {
            holder = (MediaItemViewHolder) v.getTag();
        } else {
            holder = (MediaItemViewHolder) ((View) t).getTag();
            if (holder == null) {
                throw new IllegalStateException("View holder was not set for view tag");
            }
        }

        // Items that are neither Media nor MediaBucket produce no callback, and nothing is
        // reported when no listener is set.
        if (itemClickListener != null && holder.mediaItem instanceof Media) {
            // getLayoutPosition gives the position as currently laid out.
            itemClickListener.onMediaItemClick(v, (Media) holder.mediaItem, holder.getLayoutPosition());
        } else if (itemClickListener != null && holder.mediaItem instanceof MediaBucket) {
            itemClickListener.onBucketItemClick(v, (MediaBucket) holder.mediaItem, holder.getLayoutPosition());
        }
    }

    public void setOnClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {

        void onBucketItemClick(View view, MediaBucket mediaBucket, int position);
        void onMediaItemClick(View view, Media media, int position);
    }

}
