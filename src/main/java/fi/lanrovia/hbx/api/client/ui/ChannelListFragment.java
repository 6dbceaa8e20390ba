/*
 * Shows channels as a RecyclerView list of poster items and reports a tapped channel to the
 * hosting activity through ChannelListCallbacks. onAttach requires the host to implement that
 * interface. onCreate builds an ImageFetcher sized from dimension resources, and onCreateView
 * wires up the layout manager, spacing, adapter and this fragment as click listener. onResume and
 * onPause attach and detach the adapter as a pair, around the time the fragment is visible.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class ChannelListFragment extends DataAccessFragment implements View.OnClickListener
{
    private static String className = ChannelListFragment.class.getSimpleName();
    private RecyclerView        recyclerView;
    private LinearLayoutManager layoutManager;
    private ChannelMediaRVAdapter channelAdapter;
    private int                   imageWidth;
    private int                   imageHeight;
    private ImageFetcher          imageFetcher;

    private ChannelListCallbacks callbacks;

	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);

        // The cast fails for any host that does not implement ChannelListCallbacks, and it is
        // rethrown with a message saying so, so the fragment cannot attach to such a host.
        try {
            callbacks = (ChannelListCallbacks) context;
        } catch (ClassCastException e) {
            /* If the activity does not implement the callback, throw a CCE */
            throw new ClassCastException("Activity must implement ChannelListCallbacks.");
        }
	}

    /**
    * 
    * Implementation of OnClickListener for handling click actions for channel clicks
    * 
    */
    public void onClick(View v)
    {
        //Tag is associated with the ChannelViewHolder
   	    ChannelMediaRVAdapter.ChannelViewHolder mHolder = (ChannelMediaRVAdapter.ChannelViewHolder)v.getTag();

   	    // A view without a ChannelViewHolder tag gives null, and the click is ignored.
   	    if(mHolder != null)
   	    {
            ChannelMedia cm = mHolder.channelMedia;
     	    String provID = cm.getChannelID();

    	    // callbacks is non-null only between onAttach and onDetach, so this relies on clicks
    	    // arriving while attached.
    	    callbacks.onChannelItemSelected(cm);

            // Scroll to given position to make sure the item is not partly displayed
            layoutManager.scrollToPositionWithOffset(mHolder.getLayoutPosition(),
                    getResources().getDimensionPixelSize(R.dimen.default_gap));
   	    }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // Both dimensions size the fetched bitmaps; setUniform is applied to every image this
        // fetcher loads.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.channel_image_width);
        imageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        imageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), imageWidth, imageHeight);
        imageFetcher.setUniform(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The base class view is created first but then replaced by this layout.
    	View returnView = super.onCreateView(inflater, container, savedInstanceState);
        returnView = inflater.inflate(R.layout.fragment_rv_channel_list, container, false);

        recyclerView = (RecyclerView) returnView.findViewById(R.id.hlist_live_tv);
        layoutManager = new LinearLayoutManager(getActivity());
        // The orientation comes from a resource integer, which must equal
        // LinearLayoutManager.HORIZONTAL or VERTICAL, otherwise setOrientation throws.
        layoutManager.setOrientation(getResources().getInteger(R.integer.channel_list_orientation));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalSpacer(getResources().getDimensionPixelSize(R.dimen.horizontal_list_padding_left)));
        recyclerView.setHasFixedSize(true);

        //create channel adapter
        channelAdapter = new ChannelMediaRVAdapter(getActivity(), R.layout.channel_item_top_poster, imageFetcher, new ChannelPlayableOnDevicePredicate());
        // Clicks on channel items are routed to onClick above.
        channelAdapter.setOnClickListener(this);
        channelAdapter.setEnableHighlightSelection(true);
        recyclerView.setAdapter(channelAdapter);

        return returnView;
    }

    @Override
    public void onDetach()
    {
        // Cleared before super so no selection is reported to a detached activity.
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Mirrors the fragment's hide or show state onto the list's visibility.
        recyclerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches the adapter manually; onResume reattaches it after refreshing, so each pause is
        // matched by a resume.
        channelAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
            channelAdapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface ChannelListCallbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onChannelItemSelected(ChannelMedia item);
    }
}
