/*
 * ArrayAdapter that shows ChannelMedia items as rows with a title and a logo. Each row view is
 * forced to the configured wide-channel width, and the logo is loaded through the given
 * ImageFetcher.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

public class ContentProviderArrayAdapter extends ArrayAdapter {

	int itemLayoutRes;
	int titleViewId;
	ChannelMedia[] channels;
	Context context;
	LayoutInflater inflater;
	ImageFetcher imageFetcher;
  int selectedIndex = 0;

  public ContentProviderArrayAdapter(Context context, int resource, int textViewResourceId, ChannelMedia[] objects, ImageFetcher imageFetcher) {
    super(context, resource, objects);

		inflater = LayoutInflater.from(context);
		itemLayoutRes = resource;
		titleViewId = textViewResourceId;
		channels = objects;
		this.context = context;
		this.imageFetcher = imageFetcher;
  }

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes list views ask isEnabled for each position. ArrayAdapter's own
		// isEnabled still returns true for every position.
		return false;
	}

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutRes, parent, false);
		}
		ImageView logo = (ImageView)convertView.findViewById(R.id.logo);
		TextView name = (TextView)convertView.findViewById(titleViewId);

		// getItem reads the array passed to the superclass, which is the same array stored in
		// channels. The title and the logo therefore come from the same channel.
		ChannelMedia media = (ChannelMedia) getItem(position);
	  name.setText(media.getTitle());
   	ViewGroup.LayoutParams lp = convertView.getLayoutParams();
		int width = context.getResources().getDimensionPixelSize(R.dimen.channel_wide_default_width);
		// The width is applied without a fallback, so the dimension must be a positive pixel size.
		lp.width = width;
		convertView.setLayoutParams(lp);
		imageFetcher.loadImage(channels[position].getChannelLogoUri(), logo, false);

		return convertView;
  }
}
