/*
 * Shows a day of EPG as a paged "tabloid", each page being a TabloidEpgFragment for a slice of
 * channels, held in a ViewPager driven by EpgCollectionPagerAdapter. The date being shown lives in
 * visibleDate; every change goes through updateVisibleDate, which sets the action bar title,
 * pushes the date into the pager adapter and refreshes the program adapters of attached pages. The
 * pager is built once in onSetupEpgContentDone and rebuilt whenever ChannelMediaHolder reports a
 * new channel set, a listener registered only between onResume and onPause. Program and
 * date-picker screens are opened for results that start playback or change the date.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.content.Context;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.displaybitmaps.util.Utils;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.EpgCollectionPagerAdapter;
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter;
import fi.lanrovia.hbx.api.client.ui.CategoryFilterFragment;
import fi.lanrovia.hbx.api.client.ui.DatePickerActivityDialog;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;

public class TabloidEpgActivity extends DataAccessActivity implements ProgramArrayAdapter.ProgramOnClickListener, ChannelMediaHolder.ChannelSetChangedListener
{
	private final static String TAG = TabloidEpgActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the third is
	 * handed to the playback starter.
	 */
	public final static int PROGRAM_DETAIL_REQUEST_ID = 1;
	public final static int DATE_PICKER_REQUEST_ID = 2;
	public final static int ASYNC_TASK_CREATE_RECORDING_SESSION = 3;

	/**
	 * Channel list selector passed to the pager adapter and category filter; onCreate always sets
	 * it to 0.
	 */
	protected int mMode;
	private CategoryFilterFragment categoryFilterFragment;
	private ViewPager viewPager;
	private DateTime visibleDate;
	private EpgCollectionPagerAdapter pagerAdapter;
	private int imageWidth;
	private int imageHeight;
	private ImageFetcher imageFetcher;
	/**
	 * Channels per pager page, read from a resource that can differ by configuration, so it is
	 * re-read on configuration changes.
	 */
	private int columnCount;

	private AsyncHALContentTask mediaTask = null;

	/**
	 * Iterates only the pager's currently attached child views, so pages created later must get
	 * the date from the pager adapter instead.
	 */
	private void updateAdapterDates()
	{
		for (int i = 0; i < viewPager.getChildCount(); i++)
		{
			View child = viewPager.getChildAt(i);

			DateTime visibleDate = this.visibleDate;
			ListView container = (ListView) child.findViewById(R.id.epgTabloidContainer);
			if (container != null)
			{
				// Each page's program list is assumed to use a ProgramArrayAdapter; setting the
				// date alone is not enough, notifyDataSetChanged makes the rows redraw.
				ProgramArrayAdapter programAdapter = (ProgramArrayAdapter) container.getAdapter();
				programAdapter.setNewDate(visibleDate);
				programAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void initData()
	{
		updateVisibleDate();

		// If channels are already cached the wait spinner is turned off.
		if (ChannelMediaHolder.getInstance().getChannelMediaList().size() > 0)
		{
			showWaitSpinner = false;
		}

		mediaTask = new AsyncHALContentTask((Context) this, 0);
		mediaTask.execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media));

		// The pager is set up right away with whatever channels are held; onChannelsUpdated
		// rebuilds it once new channel data arrives.
		EPGService.runFetchChannelData(this);
		onSetupEpgContentDone();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == RESULT_OK)
		{
			initData();
		}
		else if (requestCode == PROGRAM_DETAIL_REQUEST_ID && resultCode == RESULT_OK)
		{

			// With a program start time the program is played; without it the whole channel is
			// played.
			if (data.hasExtra("program_index"))
			{
				try
				{
					String channelId = data.getStringExtra("channel_id");
					DateTime startTime = new DateTime(data.getStringExtra("program_index"));
					// A missing channel or program makes this chain throw NullPointerException,
					// which is caught below and only logged.
					ProgramMedia program = ChannelMediaHolder.getInstance().getChannelById(channelId).getProgram(startTime);
					new StringBuilder("Opening recording: ").append(program.getName());
					// Recordings go to the RecordingProgramMedia overload of createPlaybackIntent,
					// other programs to the ProgramMedia one.
					if (program instanceof RecordingProgramMedia)
					{
						mPlaybackStarter.createPlaybackIntent((RecordingProgramMedia) program, ASYNC_TASK_CREATE_RECORDING_SESSION);
					}
					else
					{
						mPlaybackStarter.createPlaybackIntent(program, ASYNC_TASK_CREATE_RECORDING_SESSION);
					}
				}
				catch (NullPointerException e)
				{
					Log.w(TAG, "Unable to find program");
				}
			}
			else
			{
				String channelId = data.getStringExtra("channel_id");
				ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(channelId);
				mPlaybackStarter.createPlaybackIntent(channel, ASYNC_TASK_CREATE_RECORDING_SESSION);
			}

		}
		else if (requestCode == DATE_PICKER_REQUEST_ID && resultCode == RESULT_OK)
		{
			Long dateInMillis = data.getLongExtra("date_time", 0);
			// A missing extra yields 0, treated as no date chosen.
			if (dateInMillis != 0)
			{
				DateTime chosenDate = new DateTime(dateInMillis);
				// The adapter can refuse the date; visibleDate is only changed when it accepts, so
				// title and pages stay consistent.
				if (pagerAdapter.setDate(chosenDate))
				{
					visibleDate = chosenDate;
					updateVisibleDate();
					updateAdapterDates();
				}
			}
		}
	}

	/**
	 * Callback from ChannelMediaHolder.ChannelSetChangedListener interface.
	 */
	@Override
	public void onChannelsUpdated()
	{
		// A fresh adapter is built because the set of channels, and so the page count, may have
		// changed.
		pagerAdapter = new EpgCollectionPagerAdapter(getSupportFragmentManager(), this, imageFetcher, columnCount, visibleDate, mMode);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Handle fragment reloading when orientation changes ( LANDSCAPE <-> PORTRAIT )
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		columnCount = getResources().getInteger(R.integer.tabloid_columns);
		// Recomputes the page so the same channels stay in view with the new column count.
		onSetupEpgContentDone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		showWaitSpinner = true;
		ChannelMediaHolder cmh = ChannelMediaHolder.getInstance();
		cmh.isChannelListLoaded();

		setContentView(R.layout.activity_tabloid_epg);

		viewPager = (ViewPager) findViewById(R.id.pager);

		visibleDate = new DateTime();
		imageWidth = getResources().getDimensionPixelSize(R.dimen.channel_image_width);
		imageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
		imageFetcher = ImageFetcherHelper.getImageFetcher(this, imageWidth, imageHeight);
		imageFetcher.setUniform(true);
		columnCount = getResources().getInteger(R.integer.tabloid_columns);
		mMode = 0;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the tabloid view menu
		getMenuInflater().inflate(R.menu.tabloid_epg_actions, menu);

		updateVisibleDate();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position)
	{
		super.onNavigationDrawerItemSelected(position);

		updateVisibleDate();
	}

	@TargetApi(16)
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id){
			case android.R.id.home:
				// When the menu is enabled this case has no break and falls through to default,
				// leaving home to the superclass.
				if (!getResources().getBoolean(R.bool.enable_menu))
				{
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
			default:
				return super.onOptionsItemSelected(item);

			case R.id.action_prev_date:
				stepAndUpdateDate(-1);
				break;

			case R.id.action_date_picker:
				// Show DatePickerActivityDialog
				View view = findViewById(R.id.action_date_picker);
				Intent datePickerIntent = new Intent(getApplicationContext(), DatePickerActivityDialog.class);
				datePickerIntent.putExtra("date_time", visibleDate.getMillis());

				// The scale-up animation starts from the action item's bounds when that view is
				// found.
				if (Utils.hasJellyBean() && view != null) {
					ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
					startActivityForResult(datePickerIntent, DATE_PICKER_REQUEST_ID, options.toBundle());
				} else {
					startActivityForResult(datePickerIntent, DATE_PICKER_REQUEST_ID);
				}
				break;

			case R.id.action_next_date:
				stepAndUpdateDate(+1);
				break;
		}

		// The three custom cases end here and report the item as handled.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Data loads only for a logged-in user; initData is also rerun when request code 1000
		// returns RESULT_OK.
		if (isLoggedIn())
		{
			initData();
		}

		try
		{
			View channelCategoriesContainer = findViewById(R.id.channel_categories_container);

			// The filter fragment is added only if the resource flag allows it and the layout has
			// a container; otherwise the container is hidden.
			if (getResources().getBoolean(R.bool.uses_channel_category_filters) && channelCategoriesContainer != null)
			{
				categoryFilterFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, mMode);

				getSupportFragmentManager().beginTransaction()
						.replace(channelCategoriesContainer.getId(), categoryFilterFragment)
						.commit();
				channelCategoriesContainer.setVisibility(View.VISIBLE);
			}
			else if (channelCategoriesContainer != null)
			{
				channelCategoriesContainer.setVisibility(View.GONE);
			}
		}
		catch (IllegalStateException e){
			Log.w(TAG, "unable to set categories fragment", e);
		}


	}

	@TargetApi(16)
	@Override
	public void onProgramClick(View view, ProgramMedia program, String channelId)
	{
		Intent intent = new Intent(getApplicationContext(), ProgramDetailActivity.class);

		// The program's start time is the key the detail screen returns for lookup in
		// onActivityResult.
		intent.putExtra("program_index", program.mStartTime.getMillis());
		intent.putExtra("channel_id", channelId);
		intent.putExtra("media_resource", program.getResourceHref());

		if (Utils.hasJellyBean()) {
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
			startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID, options.toBundle());
		} else {
			startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
	}

	@Override
	public void onSectionAttached(String title)
	{
		updateVisibleDate();
	}

	protected void onSetupEpgContentDone()
	{
		// -1 means no previous adapter, so there is no position to restore.
		int displayCount = -1;
		if (pagerAdapter != null)
		{
			// Turns the current page into a channel offset using the old page size, read before
			// the new size is set.
			displayCount = viewPager.getCurrentItem() * pagerAdapter.getTabloidsPerPage();
			pagerAdapter.setTabloidsPerPage(columnCount);
		}
		else
		{
			pagerAdapter = new EpgCollectionPagerAdapter(getSupportFragmentManager(), this, imageFetcher, columnCount, visibleDate, mMode);
			viewPager.setAdapter(pagerAdapter);
		}
		if (displayCount != -1)
		{
			// Example: page 3 with 4 columns gives offset 12; with 3 columns the target is
			// floor(12 / 3) = 4, keeping the same first channel on screen.
			int targetPage = (int) Math.floor((double) displayCount / columnCount);
			viewPager.setCurrentItem(targetPage, false);
		}
	}

	@Override
	public void restoreActionBar()
	{
		updateVisibleDate();
	}

	/**
	 * The day moves only if the adapter accepts the new date and the channel list has loaded;
	 * otherwise the call does nothing.
	 */
	public void stepAndUpdateDate(int daysToStep){
		DateTime stepedDate = visibleDate.plusDays(daysToStep);
		if (pagerAdapter.isValidDate(stepedDate) && ChannelMediaHolder.getInstance().isChannelListLoaded())
		{
			visibleDate = visibleDate.plusDays(daysToStep);
			updateVisibleDate();
		}
	}

	public void updateVisibleDate()
	{
		getSupportActionBar().setTitle(
				DateUtils.formatDateTime(this, visibleDate, 163866)
		);

		if (pagerAdapter != null)
		{
			// Attached pages are refreshed only when the adapter reports that it took the date.
			if (pagerAdapter.setDate(this.visibleDate))
			{
				updateAdapterDates();
			}
		}

	}
}
