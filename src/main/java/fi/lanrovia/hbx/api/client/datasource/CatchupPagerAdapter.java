/*
 * Pager adapter with four fixed catch-up pages. Page 0 is a by-date EPG fragment for the chosen
 * channel set. Pages 1–3 are recording lists ordered by popularity over today, this week and all
 * time. The constructor picks the channel list from the ChannelMediaHolder singleton by
 * channel-set type. While a DataSetObserver is registered, the adapter listens for channel-set
 * changes and answers each one with notifyDataSetChanged.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.RecordingsListFragment;
import fi.lanrovia.hbx.api.client.ui.epg.CatchupEpgFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class CatchupPagerAdapter extends FragmentStatePagerAdapter implements ChannelMediaHolder.ChannelSetChangedListener {

  private Date date;
  /**
   * Read only by getPageTitle for positions above 3. It stays null when channelSetType is neither
   * 0 nor 1.
   */
  private List channelMediaList;
  private Context context;
  private ProgramCallbacksHandler.ProgramCallbacks programCallbacks;
  /**
   * Passed unchanged to the EPG fragment on page 0, so that page shows the same channel set the
   * list was chosen from.
   */
  private int channelSetType;
  private ImageFetcher fetcher;
  private ImageFetcher secondaryFetcher;
  private static final String logTag = CatchupPagerAdapter.class.getSimpleName();

  public CatchupPagerAdapter(FragmentManager fm, Context context, ImageFetcher fetcher, ImageFetcher secondaryFetcher, DateTime date, int channelSetType, ProgramCallbacksHandler.ProgramCallbacks programCallbacks) {
    super(fm);
    this.context = context;
    this.channelSetType = channelSetType;
    // 0: all channels, 1: auto-recorded channels
    switch (channelSetType) {
      case 0:
        this.channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaList();
        break;
      case 1:
        this.channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaListAutoRecorded();
        break;
      default:
        break;
    }
    // Stored as a java.util.Date because that is the form CatchupEpgFragment.newInstance takes.
    this.date = date.toDate();
    this.fetcher = fetcher;
    this.secondaryFetcher = secondaryFetcher;
    this.programCallbacks = programCallbacks;
  }

  @Override
  public int getCount() {
    // Fixed page count that matches the four cases in getItem and getPageTitle.
    return 4;
  }

  @Override
  public Fragment getItem(int position) {
    // The filters are built when the page is created, so "today" and "this week" are measured from
    // the moment of instantiation, not from when the adapter was constructed.
    DataAccessFragment fragment = null;
    switch (position) {
      case 0:
        fragment = CatchupEpgFragment.newInstance(programCallbacks, position, date, fetcher, secondaryFetcher, channelSetType);
        break;
      case 1:
        // Interval from midnight today up to midnight tomorrow in the default time zone. For
        // example, at 14:30 on any day it spans 00:00 of that day to 00:00 of the next day.
        MediaQueryFilter filter = new MediaQueryFilter().addTerm(MediaProfileTerm.RECORDING).addTerm(OrderTerm.POPULARITY).setTimeInterval(new DateTime().withTimeAtStartOfDay().getMillis(),new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis()).setView(MediaQueryFilter.MediaView.FULL);
        fragment = RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(context),filter, false, R.layout.recordings_fragment_list, false, false);
        break;
      case 2:
        // Day of week 1 is Monday in Joda-Time, so this covers Monday 00:00 of the current week up
        // to the following Monday 00:00.
        filter = new MediaQueryFilter().addTerm(MediaProfileTerm.RECORDING).addTerm(OrderTerm.POPULARITY).setTimeInterval(new DateTime().withDayOfWeek(1).withTimeAtStartOfDay().getMillis(),
                new DateTime().withDayOfWeek(1).withTimeAtStartOfDay().plusWeeks(1).getMillis()).setView(MediaQueryFilter.MediaView.FULL);
        fragment = RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(context),filter, false, R.layout.recordings_fragment_list, false, false);
        break;
      case 3:
        // From epoch 0 up to the current instant, which covers every recording made so far.
        filter = new MediaQueryFilter().addTerm(MediaProfileTerm.RECORDING).addTerm(OrderTerm.POPULARITY).setTimeInterval(0l,new DateTime().getMillis()).setView(MediaQueryFilter.MediaView.FULL);
        fragment = RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(context),filter, false, R.layout.recordings_fragment_list, false, false);
        break;
      default:
        // Any position outside 0–3 has no page and fails here.
        throw new IllegalArgumentException("No such item type");
    }
    return fragment;
  }

  @Override
  public int getItemPosition(Object object) {
    return super.getItemPosition(object);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    String title = null;
    switch(position) {
      case 0: title = "By date"; break;
      case 1: title = context.getString(R.string.headline_popular_today); break;
      case 2: title = context.getString(R.string.headline_popular_this_week); break;
      case 3: title = context.getString(R.string.headline_popular_all_time); break;
      default:
        // Positions above 3 would take their title from the channel at that index.
        title = ((ChannelMedia)channelMediaList.get(position)).getName();
        break;
    }
    return title;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Every instantiation overwrites the container's tag. The tag therefore holds the last page
    // created, which is not always the page on screen.
    container.setTag(position);
    return super.instantiateItem(container, position);
  }

  @Override
  public void onChannelsUpdated() {
    // notifyDataSetChanged can throw IllegalStateException in some pager states. The exception is
    // only logged, so a channel update that arrives then does not crash the app.
    try {
      notifyDataSetChanged();
    } catch (IllegalStateException ise) {
      Log.w(logTag, "Illegal state exception was thrown" + ise.getMessage());
    }
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
    // Refreshes at once so the new observer sees current data. After that, the adapter subscribes
    // to channel-set changes until the matching unregister call.
    notifyDataSetChanged();
    ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);

  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(observer);
    ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
  }
}
