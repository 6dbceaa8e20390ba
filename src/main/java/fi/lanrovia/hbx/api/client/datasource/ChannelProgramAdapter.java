/*
 * BaseAdapter over ChannelMediaHolder's full channel list. For each row, getView fills in the
 * channel name, the current program's title, description and start time, and the logo. A row with
 * no current program shows placeholder text and requests that channel's programs from EPGService.
 * Channel-set changes replace the list, and program changes only redraw. Both kinds of listener
 * are registered and unregistered together with the adapter's DataSetObservers.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;

/**
 * List of all channels, unfiltered, each showing its current program and logo. It follows
 * channel-set and program-set changes while it has observers.
 */
public class ChannelProgramAdapter extends BaseAdapter implements ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener {

	private Context context;
	private List channelMediaList;
	private int layoutResId;
	private LayoutInflater inflater;
	private ImageFetcher imageFetcher;
  private int previousCount = 0;
  private int pendingCount = 0;
  private final DateTimeFormatter timeFormatter;

	public ChannelProgramAdapter(Context context, int layoutResId, ImageFetcher imageFetcher) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
		this.imageFetcher = imageFetcher;
    channelMediaList = ChannelMediaHolder.getInstance().getChannelMediaList();
    timeFormatter = DateFormatHelper.getTimeFormat(context);
  }

	@Override
	public int getCount() {
		return channelMediaList.size();
	}

	@Override
	public ChannelMedia getItem(int i) {
		return (ChannelMedia)channelMediaList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An existing row view is reused. Its child views are still looked up with findViewById on
		// every call.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
		}

		// CURRENT PROGRAM CARD
		ChannelMedia media = (ChannelMedia)channelMediaList.get(position);
		TextView tv = (TextView)convertView.findViewById(R.id.channel_name);
		tv.setText(media.getTitle());

		ProgramMedia program = media.getCurrentProgram();
		TextView programTitle = (TextView) convertView.findViewById(R.id.program_title);
		TextView programDescription = (TextView) convertView.findViewById(R.id.program_description);
    TextView programTime = (TextView) convertView.findViewById(R.id.program_time);
    // With a current program, the start time is formatted with the locale time format taken in the
    // constructor.
    if (program != null) {
			programTitle.setText(media.getCurrentProgram().getTitle());
			programDescription.setText(program.getDescription());
      programTime.setText(timeFormatter.print(program.mStartTime));
   } else {
			programTitle.setText(context.getString(R.string.tv_no_program));
			programDescription.setText(context.getString(R.string.empty_text));
      programTime.setText("");

			// Called on every getView for a row that lacks a current program. The placeholders
			// stay until the list is redrawn after programs arrive.
			EPGService.runFetchProgramsNowByChannelListData(context, Collections.singletonList(media));
    }

    ImageView logo = (ImageView) convertView.findViewById(R.id.logo);

    String logoUri = media.getChannelLogoUri();
		// The image load is requested only when the channel has a logo URI. Without one, the
		// ImageView is left as it is.
		if (logoUri != null) {
			imageFetcher.loadImage(media.getChannelLogoUri(), logo, false);
    }
		return convertView;
	}

	@Override
	public void onChannelsUpdated() {
		// Takes the list again from the holder because a channel-set change may replace the list.
		channelMediaList = ChannelMediaHolder.getInstance().getChannelMediaList();
		notifyDataSetChanged();
	}

	@Override
	public void onProgramsUpdated() {
		notifyDataSetChanged();
	}

	@Override
	public void onProgramsDeleted() {
		notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
    // Each registered observer adds both listeners. unregisterDataSetObserver removes them in the
    // same pairing.
    ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
		ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);
	}
}
