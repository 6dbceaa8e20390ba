/*
 * Builds one tabloid EPG page: a header row of channel logos for a slice of the channel list, a
 * strip of "sticky" programs under it, and a ListView of program rows from a ProgramArrayAdapter
 * for one date. newInstance packs first channel index, channels per page, date and optional mode
 * into the argument bundle, and onCreate reads them and picks the channel list by mode.
 * onCreateView then builds logos, background columns and sticky cells, one per channel, and wires
 * a scroll listener that fills each sticky cell with the program still running for that channel.
 * Tapping a logo starts VideoActivity for that channel.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.displaybitmaps.util.Utils;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Hold the view where each program row is displayed
 */
public class TabloidEpgFragment extends DataAccessFragment implements View.OnClickListener
{

	public static final String ARG_INDEX = "channel_index";
	public static final String ARG_CHANNELS_PER_PAGE = "count_per_page";
	public static final String ARG_VISIBLE_DATE = "visible_date";
	public static final String ARG_MODE = "mode";

	private ListView listView;
	private int channelsPerPage;
	/**
	 * The argument keys below are the bundle names written by newInstance and read in onCreate.
	 */
	private int channelIndex; // index of the first channel on this page
	private DateTime visibleDate;
	private LinearLayout stickyProgramsLayout;
	private ProgramArrayAdapter programAdapter;
	/**
	 * Shared list from ChannelMediaHolder chosen by mode; channelIndex and logo tags index into
	 * it.
	 */
	private List channelList;
	/**
	 * Size of channelList at onCreate, exposed through the getter.
	 */
	private int numberOfChannelsWhenCreated;
	/**
	 * 0 selects the filtered channel list, 1 the filtered auto-recorded list.
	 */
	private int mode;

	//Need to keep track of this for positioning sticky view
	private int[] listLocation;

	protected ImageFetcher mImageFetcher;

	public TabloidEpgFragment()
	{
	}

	/**
	 * The image fetcher is stored in a field rather than the bundle; the date travels as epoch
	 * milliseconds.
	 */
	public static TabloidEpgFragment newInstance(int index, int count, Date date, ImageFetcher imageFetcher)
	{
		TabloidEpgFragment f = new TabloidEpgFragment();
		f.setImageFetcher(imageFetcher);
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		args.putInt(ARG_CHANNELS_PER_PAGE, count);
		args.putLong(ARG_VISIBLE_DATE, date.getTime());
		f.setArguments(args);
		return f;
	}

	public static TabloidEpgFragment newInstance(int index, int count, Date date, ImageFetcher imageFetcher, int mode)
	{
		TabloidEpgFragment f = newInstance(index, count, date, imageFetcher);
		// Adds the mode to the bundle built above; without this overload onCreate uses mode 0.
		f.getArguments().putInt(ARG_MODE, mode);
		return f;
	}

	@TargetApi(17)
	public void fillBackgroundColumns(LayoutInflater inflater, LinearLayout container, int itemId, int columns)
	{
		for (int i = 0; i < columns; i++)
		{
			View newView = inflater.inflate(itemId, container, false);
			container.addView(newView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}
	}

	public int getChannelsPerPage()
	{
		return channelsPerPage;
	}

	public int getNumberOfChannelsWhenCreated(){
		return numberOfChannelsWhenCreated;
	}

	@TargetApi(16)
	@Override
	public void onClick(View view)
	{
		// The tag is the channel's absolute index in channelList, set when the logo was built.
		int channelIndex = (Integer) view.getTag();
		Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("stream_id", ((ChannelMedia)channelList.get(channelIndex)).getChannelID());
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Utils.hasJellyBean()) {
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
			getActivity().startActivity(intent, options.toBundle());
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Values are only read when index and page size are present; otherwise they stay 0 and
		// onCreateView builds no content.
		if (getArguments().containsKey(ARG_INDEX) && getArguments().containsKey(ARG_CHANNELS_PER_PAGE))
		{
			channelIndex = getArguments().getInt(ARG_INDEX);
			channelsPerPage = getArguments().getInt(ARG_CHANNELS_PER_PAGE);
			visibleDate = new DateTime(getArguments().getLong(ARG_VISIBLE_DATE));
			mode = getArguments().getInt(ARG_MODE, 0);
		}

		switch (mode){
			case 0:
				channelList = ChannelMediaHolder.getInstance().getFilteredChannelMediaList();
				break;

			case 1:
				channelList = ChannelMediaHolder.getInstance().getFilteredChannelMediaListAutoRecorded();
				break;

		}

		numberOfChannelsWhenCreated = channelList.size();
		programAdapter = new ProgramArrayAdapter(getActivity());
	}

	@TargetApi(16)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_tabloid_epg, container, false);
		// With a page size of 0 the inflated layout is returned empty.
		if (channelsPerPage != 0)
		{
			listView = (ListView) rootView.findViewById(R.id.epgTabloidContainer);

			LinearLayout logoHolder = (LinearLayout) rootView.findViewById(R.id.tabloidEpgChannelLogos);
			int usedChannels = channelsPerPage;
			// The last page may be short. Example: 10 channels, index 8, 4 per page gives 10 - 8 =
			// 2 used channels.
			if (channelList.size() < (channelIndex + channelsPerPage))
			{
				usedChannels = channelList.size() - channelIndex;
			}
			// Weight sums match the count of weight-1 children added below, so logos, sticky cells
			// and background columns line up.
			logoHolder.setWeightSum(usedChannels);
			stickyProgramsLayout = (LinearLayout) rootView.findViewById(R.id.llTabloidEpgStickyPrograms);
			if (stickyProgramsLayout != null)
			{
				stickyProgramsLayout.setWeightSum(usedChannels);
			}
			LinearLayout programRowBackground = (LinearLayout) rootView.findViewById(R.id.tabloidEpgProgramRowBackground);
			if (programRowBackground != null)
			{
				fillBackgroundColumns(inflater, programRowBackground, R.layout.row_background_layout, usedChannels);
			}


			// Channels of this page in order; the adapter builds one column per entry, which the
			// scroll listener pairs with sticky cell i.
			List channelBubbles = new ArrayList(channelsPerPage);

			for (int i = 0; i < usedChannels; i++)
			{
				final View v;
				ImageView channelImage;

				ChannelMedia channel = (ChannelMedia) channelList.get(channelIndex + i);
				channelBubbles.add(channel);

				v = inflater.inflate(R.layout.channel_item_logo_wide, listView, false);
				channelImage = (ImageView) v.findViewById(R.id.logo);

				TextView nameTextView = (TextView) v.findViewById(R.id.channel_name);
				TextView numberTextView = (TextView) v.findViewById(R.id.channel_number);
				if (nameTextView != null)
				{
					nameTextView.setText(channel.getName());
				}
				if (numberTextView != null)
				{
					numberTextView.setText(channel.getChannelNumber());
				}

				ViewGroup.LayoutParams logoLayoutParams = v.getLayoutParams();
				Resources resources = getActivity().getResources();
				logoLayoutParams.width = resources.getDimensionPixelSize(R.dimen.channel_wide_default_width);
				v.setLayoutParams(logoLayoutParams);

				String url = channel.getChannelLogoLargeUri();

				if (channelImage != null && url != null)
				{
					mImageFetcher.loadImage(url, channelImage, false);
				}

				// Absolute list index, read back in onClick.
				v.setTag(channelIndex + i);
				logoHolder.addView(v, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

				v.setOnClickListener(this);

				if(getActivity().getResources().getBoolean(R.bool.enable_push_gesture))
				{
					v.setOnLongClickListener(new PushGestureListener(getActivity(), v, channel));
				}

				if (stickyProgramsLayout != null)
				{
					View stickyProgram = programAdapter.inflateProgramView(inflater, stickyProgramsLayout, false);
					((ProgramArrayAdapter.ProgramViewHolder) stickyProgram.getTag()).channelId = channel.getChannelID();
					if(Utils.hasJellyBean())
					{
						stickyProgram.setBackground(getResources().getDrawable(R.drawable.tabloid_sticker_bg));
					}
					else
					{
						stickyProgram.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabloid_sticker_bg));
					}
					stickyProgramsLayout.addView(stickyProgram, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				}

			}

			// The left arrow is hidden when no full page precedes this one; only otherwise is the
			// right arrow checked, hidden when this page reaches the end of the list.
			if (channelIndex - channelsPerPage < 0)
			{
				rootView.findViewById(R.id.ivTabloidLeft).setVisibility(View.GONE);
			}
			else if (channelIndex + channelsPerPage >= channelList.size())
			{
				rootView.findViewById(R.id.ivTabloidRight).setVisibility(View.GONE);
			}

			// The adapter is detached while its channels and date are set, then attached again.
			listView.setAdapter(null);
			programAdapter.setChannelAndDate(channelBubbles, visibleDate);
			listView.setAdapter(programAdapter);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					if(stickyProgramsLayout == null)
					{
						return;
					}
					int removing = 0;
					// Nothing is updated while the fragment is being removed.
					removing = TabloidEpgFragment.this.isRemoving() ? 1 : 0;
					if(removing != 0)
					{
						return;
					}

					if( listLocation == null)
					{
						listLocation = new int[2];
					}
					// Screen positions of the list and of the first row's bottom edge are compared
					// to see whether that row is covered by the sticky strip.
					listView.getLocationOnScreen(listLocation);
					int[] stickyLoc = new int[2];
					LinearLayout child =(LinearLayout) listView.getChildAt(0);
					//child can be null at this point
					if(child == null)
					{
						return;
					}
					child.getLocationOnScreen(stickyLoc);
					stickyLoc[1] = stickyLoc[1] + child.getHeight();

					int diff = 0;
					diff = (stickyLoc[1] - listLocation[1]);
					diff -= stickyProgramsLayout.getHeight();
					// Example: the row ends 40 px below the list top and the strip is 60 px tall,
					// so diff is -20 and the second row is used.
					if(diff < 0)
					{
						//The top child is hidden behind the sticky programs, use the next one
						child = (LinearLayout) listView.getChildAt(1);
					}
					//Get the programRows layout
					LinearLayout programRowsLayout = (LinearLayout)child.findViewById(R.id.tabloidEpgProgramRow);
					// Rows are treated as hours from the date's start. Example: firstVisibleItem 5
					// gives start plus 6 hours.
					DateTime time = programAdapter.getVisibleDateStartCal().plusHours(firstVisibleItem+1); //The top item is half hidden..
					//For now we know this is a ViewGroup, since its being created in this class
					for( int i=0; i<programRowsLayout.getChildCount(); i++)
					{
						child = (LinearLayout) programRowsLayout.getChildAt(i);
						if(child == null)
						{
							continue;
						}
						//Since we know the stickyPrograms is also a layout, we don't need to do one more check
						ProgramArrayAdapter.ProgramViewHolder vh = (ProgramArrayAdapter.ProgramViewHolder) stickyProgramsLayout.getChildAt(i).getTag();
						// A column with no program view in this row means a program started
						// earlier is still running, so the channel's previous program for that
						// time is shown; otherwise the sticky cell is cleared.
						if(child.getChildCount() == 0)
						{
							vh.setStickyProgram(ChannelMediaHolder.getInstance().getChannelById(vh.channelId).getPreviousProgramForTime(time));
						}
						else
						{
							vh.setStickyProgram(null);
						}
					}
				}
			});

			Calendar now = Calendar.getInstance();
			// Example: at 14:00 row 10 is selected; before 04:00 the value is negative.
			int fourHoursAgo = now.get(Calendar.HOUR_OF_DAY) - 4;
			listView.setSelection(fourHoursAgo);
		}
		return rootView;
	}

	public void setImageFetcher(ImageFetcher imageFetcher)
	{
		mImageFetcher = imageFetcher;
	}

}
