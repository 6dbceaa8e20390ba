/*
 * Builds the search result tabs for a ViewPager: the constructor stores the query URL and search
 * text, then setupFragments creates every tab fragment up front and keeps it in tabs as a pair of
 * a title string resource and a fragment. The pager reads that list by index: getCount gives its
 * length, getItem hands back the stored fragment and getPageTitle resolves the stored string
 * resource through the context. Each tab gets its own MediaQueryFilter that pairs a media profile
 * term with a search term for searchText, so every tab searches for the same text in a different
 * kind of media.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.view.ViewGroup;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.RecordingsListFragment;
import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * Search fragments pager adapter.
 */
public class SearchPagerAdapter extends FragmentStatePagerAdapter {
    
    private static final String logTag = SearchPagerAdapter.class.getSimpleName();
    private Context context;

    /**
     * Holds raw Pair entries whose first is a string resource id and whose second is a Fragment;
     * getItem and getPageTitle cast them back, so an entry of any other shape fails there with a
     * ClassCastException.
     */
    private List tabs;
    private MediaGridFragment.Callbacks mediaCallbacks;
    private ProgramCallbacksHandler.ProgramCallbacks programCallbacks;
    private String queryUrl;
    private String searchText;
    
    
    public SearchPagerAdapter(FragmentManager fm, Context context, String queryUrl, String searchText, ProgramCallbacksHandler.ProgramCallbacks programCallbacks, MediaGridFragment.Callbacks mediaCallbacks) {
        super(fm);
        this.context = context;
        
        this.programCallbacks = programCallbacks;
        this.mediaCallbacks = mediaCallbacks;
        this.queryUrl = queryUrl;
        this.searchText = searchText;

        // The list has to exist before setupFragments runs, because that method only appends to
        // it.
        tabs = new LinkedList();
        setupFragments();
        
    }

    @Override
    public int getCount() {
        return tabs.size();
    }    

    @Override
    public Fragment getItem(int index) {
        // Returns the instance built in setupFragments rather than a new fragment, so each index
        // maps to the same fragment object for the adapter's lifetime.
        return (Fragment) ((Pair) tabs.get(index)).second;     
    }

    @Override
    public int getItemPosition(Object object) {
        // Defers to PagerAdapter, which reports every page as unchanged, so notifyDataSetChanged
        // does not make the pager move or drop pages it already shows.
        return super.getItemPosition(object);
    }
    
    @Override
    public CharSequence getPageTitle(int index) {
        return context.getString((Integer) ((Pair) tabs.get(index)).first);
    }        
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Tags the pager container with the position being instantiated; each call overwrites the
        // tag, so it holds the most recently created position, which can be an offscreen neighbour
        // of the visible page.
        container.setTag(position);
        return super.instantiateItem(container, position);
    }

    /**
     * Each call appends to tabs without clearing it, so a second call adds every tab again. The
     * order is Movies (only when the enable_vod_search boolean resource is true), then Recordings,
     * then Program, giving two or three pages.
     */
    public void setupFragments() {

        // Add all available fragments visible to the user to navigate between
        
        if (context.getResources().getBoolean(R.bool.enable_vod_search)) {
            // --- Movies ----
            MediaQueryFilter mf = new MediaQueryFilter()
                    .setQueryLink(new Link(null, null, queryUrl))
                    .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                    .addTerm(SearchTerm.of(this.searchText))
                    .setView(MediaQueryFilter.MediaView.FULL);

            // Movies is the only tab whose filter carries a query link, built from queryUrl, and
            // its grid is also given queryUrl and the general category term; the other tabs query
            // the URL from HttpClientHelper.getMediaQueryUrl instead.
            tabs.add(new Pair(
                        R.string.menu_movies,
                        MediaGridFragment.newInstance(R.layout.fragment_movie_search_grid, 
                                queryUrl,
                                mf, 
                                MediaCategoryLevelTerm.GENERAL.getTerm())));    
        }

        

        // ---- Recordings ----
        // Create filter for only searched recordings
        MediaQueryFilter mf = new MediaQueryFilter()
                .addTerm(MediaProfileTerm.RECORDING)
                .addTerm(SearchTerm.of(this.searchText))
                .addTerm(GroupingTerm.TITLE)
                .addTerm(OrderTerm.LATEST)
                .setView(MediaQueryFilter.MediaView.FULL);

        
        // Recordings and Program get identical fragment arguments, and their filters hold the same
        // title grouping, latest-first order and search terms, so the two tabs differ only in the
        // RECORDING versus PROGRAM profile term.
        tabs.add(new Pair(
                    R.string.menu_recordings, 
                    RecordingsListFragment.newInstance(
                        HttpClientHelper.getMediaQueryUrl(context), 
                        mf, 
                        false,
                        R.layout.recordings_fragment_list,
                            true,
                            false
                            )));
        

        
        // --- Program ----
        mf = new MediaQueryFilter()
                .addTerm(MediaProfileTerm.PROGRAM)
                .addTerm(GroupingTerm.TITLE)
                .addTerm(OrderTerm.LATEST)
                .addTerm(SearchTerm.of(this.searchText))
                .setView(MediaQueryFilter.MediaView.FULL);
        
        tabs.add(new Pair(
        		R.string.menu_program,
        		RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(this.context), 
                                                   mf, 
                                                   false, 
                                                   R.layout.recordings_fragment_list,
                                                   true,
                                                   false)));
        
        
    }

}
