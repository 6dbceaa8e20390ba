/*
 * RecyclerView adapter for channel rows. It keeps ChannelMedia items in a list and tracks one
 * selected position. Binding fills the optional title, number and logo views, picks the large or
 * small logo URI from the row's view type (which doubles as the layout id), and highlights the
 * selected row through setSelected. A row click first runs the base class handler, then moves the
 * selection and refreshes only the old and new rows; setSelectedPosition refreshes every row
 * instead.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelMediaRVAdapter extends RRRecyclerViewAdapter<ChannelMediaRVAdapter.ViewHolder> implements View.OnClickListener {
    private static final String TAG = ChannelMediaRVAdapter.class.getSimpleName();

    private final ArrayList mediaList;
    private final Context context;
    /**
     * -1 means no row is selected; onClick skips refreshing a previous row while the value is
     * negative.
     */
    private int selectedPosition = -1;

    public ChannelMediaRVAdapter(Context context) {
        super(context);
        this.context = context;
        mediaList = new ArrayList();
    }

    @Override
    public void add(List theList) {
        // A null list is ignored. Every element must be a ChannelMedia, and no notify call is made
        // here.
        if (theList == null)
            return;

        for (HalResource res : (List<HalResource>)theList )
            mediaList.add((ChannelMedia) res);
    }

    @Override
    public void addFromReadableRepresentation(List theList) {
        if (theList == null)
            return;

        for (ReadableRepresentation res : (List<ReadableRepresentation>)theList )
            mediaList.add((ChannelMedia) HalObjectInstantiator.getObjectFromReadableRepresentation(res));
    }
    public ChannelMedia getItem(int position) {
        return (ChannelMedia) mediaList.get(position);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChannelMedia media = (ChannelMedia) mediaList.get(position);
        holder.mediaItem = media;

        // findViewById returns null when the inflated layout lacks an id, so each view is checked
        // before use; layouts may leave out the title, number or logo.
        if (holder.tvTitle != null)
            holder.tvTitle.setText(((ChannelMedia) holder.mediaItem).getTitle());

        if (holder.tvChannelNumber != null)
            holder.tvChannelNumber.setText(((ChannelMedia) holder.mediaItem).getChannelNumber());

        String logoUri;

        // The view type is the layout id. The wide layout uses the large logo, and because default
        // falls through into the small case, any other layout gets the small logo.
        switch(getItemViewType(position)) {
            case R.layout.channel_item_logo_wide_static:
                logoUri = media.getChannelLogoLargeUri();
                break;
            default:
            case R.layout.channel_item_logo_small_static:
                logoUri = media.getChannelLogoUri();
                break;
        }

        // The logo loads only when a fetcher, a URI and a target view are all present; otherwise
        // the view is left as it is.
        if (mImageFetcher != null && logoUri != null && holder.ivLogo != null)
            mImageFetcher.loadImage(logoUri, holder.ivLogo, false);

        // Every bind sets the selected flag explicitly, so a recycled row drops a stale highlight.
        holder.itemView.setSelected(selectedPosition == position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is inflated directly as a layout resource id.
        final View view = mInflater.inflate(viewType, parent,false);

        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        MediaItemViewHolder holder = (MediaItemViewHolder) view.getTag();
        // getAdapterPosition returns -1 (NO_POSITION) while the holder has no current adapter
        // position, so the click is dropped instead of indexing the list with -1.
        if (holder.getAdapterPosition() < 0)
            return;
        ChannelMedia ch = (ChannelMedia) (mediaList.get(holder.getAdapterPosition()));

        // Refresh the previously selected item and the clicked one
        if (selectedPosition >= 0)
            notifyItemChanged(selectedPosition);
        selectedPosition = holder.getAdapterPosition();
        // Refreshing the old row and then the new one lets onBindViewHolder clear and set the
        // highlight. Clicking the same row again just notifies that position twice.
        notifyItemChanged(selectedPosition);

        new StringBuilder("Clicked: ").append(ch.getName());
    }

    public void remove(int position) {
        // Removes the item from the backing list only; no notify call is made and selectedPosition
        // is not adjusted.
        mediaList.remove(position);
    }

    public static class ViewHolder extends MediaItemViewHolder {
        public ImageView ivLogo;
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvChannelNumber;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.channel_name);
            tvDescription = (TextView) itemView.findViewById(R.id.channel_description);
            ivLogo = (ImageView) itemView.findViewById(R.id.logo);
            tvChannelNumber = (TextView) itemView.findViewById(R.id.channel_number);
        }
    }

    public void setSelectedPosition(int position) {
        // Passing -1 clears the selection. Every row is redrawn so the old highlight clears,
        // unlike onClick, which refreshes only two rows.
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
