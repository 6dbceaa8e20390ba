/*
 * Shows a filtered grid of video-on-demand series and opens series, season and search listings on
 * top of it. A plain launch fetches the HAL media base document on a thread pool.
 * onAsyncHALContentTaskDone receives it, keeps it only if a choices link is named "profile:vd",
 * and builds the series query from provider, category and order settings read from the intent.
 * Search intents show a group listing at once if the base document is loaded; otherwise the query
 * waits in pendingSearchQuery and runs after the fetch. Opening a bucket shows its season link, or
 * its media link, in the same container.
 */
package fi.lanrovia.hbx.api.client.ui.vod;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.SearchUtil;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Series search and listing activity
 */
public class SeriesActivity
        extends DataAccessActivity
        implements MediaGridFragment.Callbacks,
                    MediaGroupGridFragment.CollectionOnClickListener
{
    private static final String TAG = MovieActivity.class.getSimpleName();


    /**
     * Intent extra key for the URL that an ACTION_OPEN_DOCUMENT intent shows directly, without
     * fetching the base document.
     */
    public static final String ARG_MEDIA_BASE_URL = "activity_base_url";

    /**
     * Base HAL document; stays null until a base fetch returns a "profile:vd" choice, and
     * handleIntent uses that null to decide whether a search must wait.
     */
    private ReadableRepresentation representation;

    private String searchQuery;
    /**
     * Search query held while the base document loads; onAsyncHALContentTaskDone runs it and sets
     * it back to null.
     */
    private String pendingSearchQuery;
    /**
     * Set by initData, so a second search that arrives before the base fetch ends does not start
     * another fetch.
     */
    private boolean baseFetchStarted;
    /**
     * Provider and category ids for the query filter; an empty list means no term is added for it.
     */
    private List providerIds;
    private List categoryIds;
    private String order;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_grid);

        // Created before handleIntent so that building the filter can call isEmpty even when the
        // intent carries no settings bundle.
        providerIds = new LinkedList();
        categoryIds = new LinkedList();

        handleIntent(getIntent());
    }


    /**
     * Replaces the grid container with a group listing for the link's href.
     * executePendingTransactions runs the commit now, so the fragment is attached before the click
     * listener is set and before a caller calls doSearchQuery on it.
     */
    private MediaGroupGridFragment showGroupFragment(Link resourceLink, boolean addToBackStack) {
        MediaGroupGridFragment fragment = MediaGroupGridFragment.newInstance(R.layout.fragment_series_listing, resourceLink.getHref(), null);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.movie_grid_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
        fragment.setCollectionOnClickListener(this);
        return fragment;
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("activity_settings_array"))
        {
            Bundle arr = intent.getBundleExtra("activity_settings_array");
            if (arr != null)
            {
                if (arr.containsKey("selectedProviders"))
                {
                    // Arrays.asList wraps the returned array in a fixed-size list, which replaces
                    // the empty list set in onCreate.
                    providerIds = Arrays.asList(HbxMenuItem.collectionStringToArrayWithOptionalPrefix(arr.getString("selectedProviders"), "pv-"));
                }
                if (arr.containsKey("selectedCategories"))
                {
                    categoryIds = Arrays.asList(HbxMenuItem.collectionStringToArrayWithOptionalPrefix(arr.getString("selectedCategories"), "ct-"));
                }
                if (arr.containsKey("order"))
                {
                    order = arr.getString("order");
                }
            }
        }

        // Settings are read first, so a fetch started below, or one already running, builds its
        // filter from the new values when it completes.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // Handle search intent
            searchQuery = intent.getStringExtra(SearchManager.QUERY);

            if (this.representation == null) {
                // The base document is not loaded yet; the search runs once the fetch is done.
                pendingSearchQuery = searchQuery;
                // Starts the base fetch only if none has started; a fetch already running picks up
                // the pending query when it ends.
                if (!baseFetchStarted)
                    initData();
            } else {
                // We create series results listing
                MediaGroupGridFragment fragment = showGroupFragment(this.representation.getResourceLink(), true);
                fragment.doSearchQuery(searchQuery);
            }

        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()))
        {
            String mediaUrl = intent.getStringExtra(ARG_MEDIA_BASE_URL);
            // Only the href is used by showGroupFragment, so rel and name can stay null.
            Link resourceLink = new Link(null, null, mediaUrl);
            // No back-stack entry is added, because this listing is the first content shown for
            // this intent.
            showGroupFragment(resourceLink, false);

        } else
            // Handle default startup intent
            initData();// This triggers the HAL fetching
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an existing instance go through the same dispatch, so a new search
        // reuses the loaded base document.
        handleIntent(intent);
    }

    @Override
    protected void initData() {
        baseFetchStarted = true;
        AsyncHALContentTask task = new AsyncHALContentTask((Context) SeriesActivity.this, R.id.async_task_media_base);
        // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting on the serial default. Its result comes back to onAsyncHALContentTaskDone under
        // the id async_task_media_base.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(SeriesActivity.this), getString(R.string.hal_media));
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskResultId, ReadableRepresentationAdapter task, ReadableRepresentation representation)
    {
        // Is this something we want to process as base event
        super.onAsyncHALContentTaskDone(taskResultId, task, representation);

        // A failed base fetch leaves nothing to show, so the user is told there is no network and
        // the activity closes.
        if (representation == null && (taskResultId == R.id.async_task_media_base || taskResultId == 3))
        {
            Toast.makeText(this, R.string.error_no_network, Toast.LENGTH_LONG).show();
            finish();
        } else
        {
            switch (taskResultId)
            {
                case R.id.async_task_media_base:
                    // String.matches must match the whole name, and this pattern has no special
                    // characters, so only a name exactly equal to "profile:vd" passes.
                    List<Link> links = (List<Link>) representation.getLinksByRel("xrtv:choices");
                    for(Link link: links)
                    {
                        if (link.getName().matches("profile:vd")) {
                            this.representation = representation;
                            if (this.representation != null) {

                                // Category ids are added as a MUST term and provider ids with the
                                // default logic. The series grouping is always added, and an order
                                // term only when order is neither null nor empty.
                                MediaQueryFilter filter = new MediaQueryFilter(representation.getLinkByRel("xrtv:query"));
                                filter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
                                if (!categoryIds.isEmpty())
                                    filter.addTerm(CategoryTerm.of(categoryIds), Logic.MUST);
                                if (!providerIds.isEmpty())
                                    filter.addTerm(ProviderTerm.of(providerIds));
                                filter.addTerm(GroupingTerm.SERIES);
                                if (!Strings.isNullOrEmpty(order))
                                    filter.addTerm(OrderTerm.of(order));

                                // The grid gets the href of the query link, the filter, and the
                                // genre category level term.
                                MediaGridFragment fragment = MediaGridFragment.newInstance(R.layout.fragment_movie_grid, this.representation.getLinkByRel("xrtv:query").getHref(), filter, MediaCategoryLevelTerm.GENRE.getTerm());
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.movie_grid_container, fragment).commit();
                                // The grid is committed now so that a pending search listing,
                                // added next with a back-stack entry, replaces it and Back returns
                                // to the grid.
                                getSupportFragmentManager().executePendingTransactions();

                                // Runs a search that arrived before the base document was ready,
                                // then clears it so it is not run again.
                                if (pendingSearchQuery != null) {
                                    MediaGroupGridFragment searchFragment = showGroupFragment(this.representation.getResourceLink(), true);
                                    searchFragment.doSearchQuery(pendingSearchQuery);
                                    pendingSearchQuery = null;
                                }
                            }
                        }
                    }
                    break;

            }
        }

        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchUtil.SetupSearch(this, menu);
        // Returning false from onClose leaves the SearchView to do its default close handling.
        SearchUtil.getSearchActionView(this, menu).setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onItemPlay(Media item) {
        // Do nothing here, this is handled on MediaGridFragment.Callbacks interface
    }

    @Override
    public void onItemDetailsSelected(Media item) {
        // Do nothing here, this is handled on MediaGridFragment.Callbacks interface
    }


    @Override
    public void onOpenBucket(MediaBucket bucket) {
        // A bucket opened from the grid always adds a back-stack entry, because skipBackStack is
        // false.
        onCollectionClick(bucket, false);
    }

    @Override
    public void onCollectionClick(MediaBucket bucket, boolean skipBackStack)
    {
        // Open series collection fragment
        Link resourceLink = bucket.getOptionalSeasonMediaLink().isPresent() ? (Link) bucket.getOptionalSeasonMediaLink().get() : bucket.getMediaLink();
        showGroupFragment(resourceLink, !skipBackStack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // HalReader's elevated auth tokens are dropped when this activity is destroyed.
        HalReader.clearElevatedAuthTokens();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
