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
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgFragment;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

/**
 * Adapter for displaying electronic program guide information divided on pages.
 */
public class EpgCollectionPagerAdapter extends FragmentStatePagerAdapter implements ChannelMediaHolder.ChannelSetChangedListener {

    private static final String logTag = EpgCollectionPagerAdapter.class.getSimpleName();

    /** Devices' context */
    private Context context;

    /** Date of the epg which the pager is showing */
    private Date date;

    /** Tablidoids per page */
    private int tabloidsPerPage;

    /** Pages available */
    private int pageCount;

    /** Image fething callback implementation */
    private ImageFetcher imageFetcher;

    /** View list type, 0 for the program guide or 1 for the catchup guide */
    private int listType;

    /** List of {@link fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia} which this adapter is displaying */
    private List channelMediaList;

    /**
     * Constructor
     *
     * @param fm Fragment manager
     * @param context Device context
     * @param imageFetcher Image fetcher
     * @param tabloidsPerPage Tabloids per page
     * @param date Date of the epg
     * @param listType View's list type
     */
    public EpgCollectionPagerAdapter(FragmentManager fm, Context context, ImageFetcher imageFetcher, int tabloidsPerPage, DateTime date, int listType) {
        super(fm);
        this.tabloidsPerPage = tabloidsPerPage;
        this.context = context;
        this.listType = listType;
        // Only 0 and 1 assign a channel list, and updatePageCount reads it right after, so
        // listType must be one of them.
        switch(this.listType) {
            case 0:
                this.channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaList();
                break;
            case 1:
                this.channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaListAutoRecorded();
                break;
        }
        updatePageCount();
        this.date = date.toDate();
        this.imageFetcher = imageFetcher;
    }

    /** Calculates the count of the pages */
    private void updatePageCount() {
        // Pages round up so a partial last page still counts: 25 channels at 10 per page give
        // ceil(2.5) = 3 pages.
        pageCount = (int)Math.ceil(((double)channelMediaList.size()) / (double)tabloidsPerPage);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int i) {
        // Each page starts at its index times the page size, so page 2 at 10 per page starts at
        // channel 20. The last page may hold fewer channels than tabloidsPerPage.
        return TabloidEpgFragment.newInstance(i * tabloidsPerPage, tabloidsPerPage, date, imageFetcher, listType);
    }

    /**
     * Check if any of the channels has been added or removed.
     * Update tabloids if needed.
     */
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager destroy and rebuild a page whose fragment was
        // built for another page size or channel count. Otherwise the default keeps the page as it
        // is.
        TabloidEpgFragment frag = (TabloidEpgFragment)object;
        if(frag.getChannelsPerPage() != tabloidsPerPage) {
            return POSITION_NONE;
        }
        else if(frag.getNumberOfChannelsWhenCreated() != channelMediaList.size()){
            return POSITION_NONE;
        }
        else {
            return super.getItemPosition(object);
        }
    }

    /** @return Tabloids per page */
    public int getTabloidsPerPage() {
        return tabloidsPerPage;
    }

    /** Is called, and sets the pagers view position */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The container's tag holds the position most recently instantiated.
        container.setTag(position);
        return super.instantiateItem(container, position);
    }

    /**
     * Check if current date is valid
     * @param date Date to check
     * @return True if the date is valid
     */
    public boolean isValidDate(DateTime date) {
        // Comparisons use the date only, so any time today counts as today. With the program guide
        // flag set, days before today are rejected; with the catchup flag set, days after today
        // are. Any other list type accepts every date.
        Date now = DateTime.now().toDate();
        switch(listType) {
            case 0:
                if(context.getResources().getBoolean(R.bool.program_guide_only_show_future_dates) &&
                    DateTimeComparator.getDateOnlyInstance().compare(date, now) < 0) {
                    return false;
                }
                break;
            case 1:
                if(context.getResources().getBoolean(R.bool.catchup_guide_never_show_future_dates) &&
                    DateTimeComparator.getDateOnlyInstance().compare(date, now) > 0) {
                    return false;
                }
                break;
        }
        return true;
    }

    /** Update pager when channel map changes */
    @Override
    public void onChannelsUpdated() {
        // The count is refreshed before notifying so the pager reads the new count during the
        // update.
        updatePageCount();
        try {
            notifyDataSetChanged();
        }
        catch (java.lang.IllegalStateException e) {
            Log.w(logTag, "Illegal state exception was thrown" + e.getMessage());
        }
    }

    /**
     * Register dataset observer to the {@link fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder}
     *
     * @param observer Observer to register
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Notifying right after adding the observer hands it the current page count. The adapter
        // then follows channel set changes until unregistered.
        notifyDataSetChanged();
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    }

    /**
     * Set Date to view
     *
     * @param date Date to show
     * @return True if date set successfully
     */
    public boolean setDate(DateTime date) {
        boolean setNewDate = false;
        Date newDate = date.toDate();
        // An invalid date falls back to now rather than being refused.
        if(!isValidDate(date)) {
            newDate = DateTime.now().toDate();
        }
        // Only a change of day counts. A new time on the same day keeps the stored date and
        // returns false.
        if(DateTimeComparator.getDateOnlyInstance().compare(this.date, newDate) != 0) {
            this.date = newDate;
            notifyDataSetChanged();
            setNewDate = true;
        }
        return setNewDate;
    }

    /**
     * Set Tabloids per page
     *
     * @param count Tabloids to show per page
     */
    public void setTabloidsPerPage(int count) {
        if(this.tabloidsPerPage != count) {
            // The new size is stored and the pages recounted before notifying, so getItemPosition
            // sees the changed size and rebuilds existing pages.
            tabloidsPerPage = count;
            updatePageCount();
            notifyDataSetChanged();
        }
    }

    /**
     * Unregister dataset observer of {@link fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder}
     * @param observer Dataset observer to unregister
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
    }

}
