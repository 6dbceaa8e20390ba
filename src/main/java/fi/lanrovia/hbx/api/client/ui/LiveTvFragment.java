/*
 * Lists channels with their current program in a ListView and starts playback when one is tapped.
 * A tap on a channel with a playback URI opens VideoActivity in channel mode with a scale-up
 * transition, while a channel without one only shows an error toast. The ImageFetcher sized to the
 * default channel dimensions is created in onCreate, before onCreateView builds the adapter that
 * uses it.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.displaybitmaps.util.Utils;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.ChannelProgramAdapter;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

public class LiveTvFragment extends DataAccessFragment implements AdapterView.OnItemClickListener
{
	private ListView			channelList;
	private ChannelProgramAdapter programAdapter;

	private int					channelWidth;
	private int					channelHeight;
	private ImageFetcher		imageFetcher;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		channelWidth = getResources().getDimensionPixelSize(R.dimen.channel_default_width);
	    channelHeight = getResources().getDimensionPixelSize(R.dimen.channel_default_height);
		imageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), channelWidth, channelHeight);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class view is created first but then replaced by the channel list layout.
		View returnView = super.onCreateView(inflater, container, savedInstanceState);
		
		returnView = inflater.inflate(R.layout.fragment_channel_list, container, false);
		channelList = (ListView) returnView.findViewById(R.id.channel_list);

		// Depends on imageFetcher from onCreate, which runs before onCreateView.
		programAdapter = new ChannelProgramAdapter(getActivity(), R.layout.channel_item_with_program, imageFetcher);
		channelList.setAdapter(programAdapter);
		channelList.setOnItemClickListener(this);

		return returnView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {
        // Clicks from any other AdapterView are ignored.
        if (parent == channelList)
        {
        	ChannelMedia cm = programAdapter.getItem(position);
			// A channel without a playback href cannot be played, so the user sees the error toast
			// and no activity starts.
			if(cm.getPlaybackUriHref() == null) {
                Toast.makeText(getActivity(), getString(R.string.error_channel_url), Toast.LENGTH_LONG).show();
			}
			else {
				final Intent intent = new Intent(getActivity(), VideoActivity.class);
				// The channel id and the CHANNEL video mode are passed as extras under stream_id
				// and video_mode.
				intent.putExtra("stream_id", cm.getChannelID());
                intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);

				// Starts the activity and provides the animation of transition to full-screen mode.
				if (Utils.hasJellyBean()) {
                    // The new screen scales up from the tapped row's own bounds, from offset 0,0
                    // at full width and height. This ActivityOptions call needs Jelly Bean, which
                    // the @TargetApi annotation and the runtime check cover.
                    final ActivityOptions activityOptions =
							ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    getActivity().startActivity(intent, activityOptions.toBundle());
                } else {
                    // Older devices start the activity with no transition.
                    startActivity(intent);
                }
			}
        }
    }
}
