/*
 * Base list adapter that keeps its items in mItems. add appends whole lists, getCount and getItem
 * read the list by index, and an item's id is its position. Subclasses write getView using the
 * inflater made from the constructor's context, plus the layout selector and image fetcher that
 * initAdapter installs.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter counterpart of RRRecyclerViewAdapter, for spinners and list views. It supplies the
 * inflater, layout selector and image fetcher, and keeps the items handed to add().
 */
abstract public class RRBaseAdapter extends BaseAdapter implements ReadableRepresentationAdapter {

    /**
     * One default selector is shared by every adapter until initAdapter replaces it.
     */
    private static final MediaLayoutSelector defaultLayoutSelector = new MediaLayoutSelector();
    protected LayoutInflater mInflater;
    protected MediaLayoutSelector mMediaLayoutSelector;
    protected ImageFetcher mImageFetcher;
    /**
     * A raw List, so items of any type are accepted. getItem returns them uncast, and subclasses
     * cast in getView.
     */
    protected final List mItems;

    public RRBaseAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mMediaLayoutSelector = defaultLayoutSelector;
        mItems = new ArrayList();
    }

    /**
     * Appends without calling notifyDataSetChanged, so a list that is already shown must be
     * notified by the caller to refresh.
     */
    @Override
    public void add(List list) {
        // A null list is ignored.
        if (list != null) {
            mItems.addAll(list);
        }
    }

    /**
     * Does nothing here, so an adapter that does not override it ignores the lists passed to it.
     */
    @Override
    public void addFromReadableRepresentation(List list) {
        // For sub-classes to override
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an item's id changes when items are inserted before it.
        // hasStableIds keeps BaseAdapter's default.
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public void initAdapter(MediaLayoutSelector mediaLayoutSelector, ImageFetcher imageFetcher) {
        mMediaLayoutSelector = mediaLayoutSelector;
        // mImageFetcher stays null until this runs.
        mImageFetcher = imageFetcher;
    }
}
