/*
 * Runs a video-on-demand grid screen backed by a HAL API: onStart fetches the base URL as task 5,
 * whose query link feeds a media request as task 1, and onAsyncHALContentTaskDone routes every
 * finished task by its id. The first media response also fixes the query map and query link
 * (initQuery) and supplies category and provider filter options, which fill two horizontal
 * RecyclerViews. Category clicks, provider changes and a posted lock-code form all rebuild a
 * MediaQueryFilter through applyFilters and reload the grid from scratch. Later pages go into the
 * same adapter, and one pagination link is recorded per page so an item position can be mapped
 * back to its page for the details screen. A global layout listener resizes the grid columns and
 * thumbnail size whenever the grid width changes.
 */
package fi.lanrovia.hbx.api.client.ui.vod;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.client.ui.search.MediaSearchQueryHandler;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.client.util.SpaceDecoration;
import fi.lanrovia.hbx.api.hal.data.adapters.CategoryFilterRRAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.GenreRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.ProviderFilterRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.AuthIntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.PostConditionalAuthFormTask;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Shows a grid of movie thumbnails, title and a short description. Clicking
 * on a grid item should open movie details activity (or fragment).
 *
 * Activities using this fragment must implement Callbacks interface
 */
public class MediaGridFragment extends DataAccessFragment implements
        AdapterView.OnItemSelectedListener, MediaSearchQueryHandler, ProviderFilterRVAdapter.OnProviderSelectionListener,
        RRRecyclerViewAdapter.OnItemClickListener {

    private static final String TAG = MediaGridFragment.class.getSimpleName();

    /**
     * Argument keys. The layout id selects the layout inflated in onCreateView, the base URL is
     * the first resource fetched, and the category level becomes a term in the category options
     * query.
     */
    private static final String ARG_BASE_URL = "fragment_base_url";
    private static final String ARG_LAYOUT_ID = "fragment_layout";
    private static final String ARG_CATEGORY_LEVEL = "fragment_category_level";

    /**
     * Holds the item count of the first loaded page and is used to split a grid position into a
     * page index and an index within that page. It starts at 1 so the division in onMediaItemClick
     * is defined before any page arrives.
     */
    private int itemsPerPage = 1;
    private String baseUrl;

    /**
     * Turned into a MediaCategoryLevelTerm when category options have to be fetched separately.
     */
    private String categoryLevel;
    /**
     * Both are captured once, from the first media response, by initQuery. applyFilters and
     * doSearchQuery build every later request from them, and applyFilters does nothing while
     * queryMap is still null.
     */
    private Map queryMap;
    private Link queryLink;

    /* Views */
    private EndlessScrollListener endlessScrollListener;

    private RecyclerView mediaGridView;

    private RecyclerView categoryFilterView;
    private LinearLayoutManager categoryLayoutManager;

    private RecyclerView providerFilterView;
    private LinearLayoutManager providerLayoutManager;

    private GridLayoutManager gridLayoutManager;

    // Keep the same spaceDecoration always
    private SpaceDecoration spaceDecoration;

    // Keep list of pagination links
    private ArrayList<Link> paginationLinks;
    /**
     * Counts pages appended to the adapter currently shown. At 20 the scroll listeners are
     * removed, so no further pages are requested.
     */
    private int loadedPageCount = 0;

    /**
     * Set only through setMediaSearchFilter. When it is present, onStart loads media with it
     * directly instead of starting from the base URL.
     */
    private MediaQueryFilter searchFilter;
    /**
     * Replaced in initQuery by a filter built from the first media response. showProviders reads
     * its provider term to decide whether providers need conditional auth.
     */
    private MediaQueryFilter currentFilter = new MediaQueryFilter();

    // Adapters
    private GenreRVAdapter genreAdapter;

    private RRRecyclerViewAdapter providerAdapter;

    private VodMediaRVAdapter mediaAdapter;

    // Selection handling
    private int selectedCategoryPosition;
    /**
     * Null until the user picks a category. Null together with position 0 means nothing has been
     * chosen yet, and click handlers ignore that first entry.
     */
    private List<MediaCategory> selectedCategories;
    private ArrayList mediaSelections;

    /**
     * Created empty in onCreate and refilled in place by onUpdateProviderSelection. The same
     * instance is also passed to filters and adapters.
     */
    private Collection<MediaProvider> selectedProviders;

    private String orderByTerm;

    /**
     * When true, applyFilters asks for the "vod" access term instead of the configured
     * playable-only term.
     */
    private boolean purchasedCategorySelected;

    // Listeners and callbacks for activity in order to handle user interactions
    private Callbacks callbacks = noOpCallbacks;

    /**
     * Used before onAttach and after onDetach, so the callbacks field is never null and calls made
     * while detached are simply dropped.
     */
    private static Callbacks noOpCallbacks = new Callbacks() {
        @Override
        public void onOpenBucket(MediaBucket mediaBucket) {
        }
        @Override
        public void onItemDetailsSelected(Media selected) {
        }
        @Override
        public void onItemPlay(Media selected) {
        }
    };

    /* Data handling */

    // Keep track of the previous configuration
    private Configuration lastConfiguration;

    // Thumbnail size used for adjusting cell width
    private int thumbnailWidth;
    private int thumbnailHeight;

    private int providerImageWidth;
    private int providerImageHeight;

    // Last measured width of the grid
    private int lastGridWidth = 0;

    // Media Data

    private ArrayList<MediaBucket> mediaBuckets;
    private ImageFetcher mediaImageFetcher;

    // Providers image fetcher and data
    private ImageFetcher providerImageFetcher;

    private View rootView;

    /**
     * The hosting activity must implement this interface; onAttach enforces it.
     */
    public interface Callbacks {
        void onItemDetailsSelected(Media selected);
        void onItemPlay(Media selected);
        void onOpenBucket(MediaBucket mediaBucket);
    }

    /**
     * mediaTask is whichever media list task (id 1 or 2) was started last; the endless scroll
     * listener and doSearchQuery use it. choicesTask is the id 5 request for the entry resource.
     */
    private RRAsyncHALContentTask mediaTask = null;
    private AsyncHALContentTask choicesTask = null;
    private AsyncHALContentTask unusedTask = null;
    private AsyncHALContentTask categoryOptionsTask = null;
    private AsyncHALContentTask providerOptionsTask = null;


    /**
     * Reset media grid adapter and pagination handling.
     */
    private void resetMediaGrid() {
        loadedPageCount = 0;
        paginationLinks.clear();
        // Removing the scroll listener stops the old endless listener from requesting pages for a
        // list that is being replaced.
        mediaGridView.clearOnScrollListeners();
        mediaGridView.setAdapter(null);
        // A null adapter makes the next showMediaPage treat its result as a first page and install
        // a new adapter and scroll listener.
        mediaAdapter = null;
    }

    /**
     * Show new categories if view has been created
     * Does not replace the shown adapter while a category other than the first one is selected
     *
     * @param categoryRRAdapter
     */
    private void showCategories(GenreRVAdapter categoryRRAdapter) {
        // The adapter and click listener are stored even when the view does not exist yet, so the
        // next call can still use them.
        this.genreAdapter = categoryRRAdapter;
        this.genreAdapter.setOnClickListener(this);
        if (categoryFilterView != null) {
            // The adapter is only swapped while no category is chosen or the first one is
            // selected. A reload caused by picking a category therefore does not reset the row
            // under the user.
            if (selectedCategories == null || selectedCategoryPosition == 0)
                if (genreAdapter != null) {
                    this.genreAdapter = categoryRRAdapter;
                    categoryFilterView.setAdapter(this.genreAdapter);
                }

            // The row stays visible only with more than two entries. With two or fewer there is
            // nothing worth choosing, so it is hidden.
            categoryFilterView.setVisibility(genreAdapter != null && genreAdapter.getItemCount() > 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update the new providers
     *
     * @param rrAdapter
     */
    private void showProviders(@NonNull ProviderFilterRVAdapter rrAdapter) {
        if (providerFilterView != null) {
            // The adapter is reinstalled when it differs from the one shown or no provider
            // selection exists, and receives the shared selection set first.
            if (providerFilterView.getAdapter() != rrAdapter || selectedProviders == null) {
                rrAdapter.setProviderAdapterListener(this);
                this.providerAdapter = rrAdapter;
                rrAdapter.setSelectedMediaProvider(selectedProviders);
                providerFilterView.setAdapter(providerAdapter);
            }

            // The filter's provider term holds space-separated provider terms. Each one that
            // resolves to a provider needing conditional auth opens a lock-code dialog, and the
            // row's visibility is left as it is in this branch.
            if (currentFilter.hasTerm("provider") == true) {
                for (String providerTerm : currentFilter.getTerm("provider").split(" ")) {
                    MediaProvider mediaProvider = rrAdapter.getProviderByTerm(providerTerm);
                    if (mediaProvider != null)
                        if (mediaProvider.needsConditionalAuth() == true) {
                            showNumberDialog(mediaProvider);
                        }
                }
            } else
                providerFilterView.setVisibility(providerAdapter != null && providerAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Display new media items from the parsed page.
     *
     * @param mediaAdapter
     * @param mediaListResource
     */
    private void showMediaPage(VodMediaRVAdapter mediaAdapter, ReadableRepresentation mediaListResource) {


        if (mediaListResource != null) {
            // A view link named "extended" is preferred over the resource's own link as the page
            // link. One link is appended per received page, so list index equals page order.
            List<Link> viewLinks = mediaListResource.getLinksByRel(getString(R.string.xrtv_views));

            Link paginationLink = mediaListResource.getResourceLink();

            for (Link viewLink : viewLinks) {
                if (viewLink.getName().equals("extended")) {
                    paginationLink = viewLink;
                }
            }

            Log.d(TAG, "Got link for: " + paginationLink.getHref());
            paginationLinks.add(paginationLink);
        }

        this.mediaAdapter = mediaAdapter;

        // If the same adapter is already shown, this result is a further page that the running
        // task added to it. It only needs a refresh and a page count.
        if (this.mediaAdapter != null && mediaGridView.getAdapter() == this.mediaAdapter) {
            mediaListResource.getValue("page");
            this.mediaAdapter.notifyDataSetChanged();
            loadedPageCount++;
            // Once 20 pages have loaded, endless scrolling stops.
            if (loadedPageCount >= 20) {
                mediaGridView.clearOnScrollListeners();
            }
        } else if (mediaAdapter != null) {

            // This is a first page. A new endless scroll listener is created around the task that
            // produced it, with 10 as its second argument, and then the adapter is installed.
            endlessScrollListener = new EndlessScrollListener(mediaTask, 10);
            mediaGridView.addOnScrollListener(endlessScrollListener);
            mediaGridView.setAdapter(mediaAdapter);
            mediaAdapter.notifyDataSetChanged();

            // The first page's size becomes the page size used to map positions, for example 24
            // items per page.
            itemsPerPage = mediaAdapter.getItemCount();
            if (itemsPerPage == 0) {
                // Avoid dividing by zero when calculating item positions
                itemsPerPage = 1;
            }

            mediaAdapter.setOnClickListener(this);
        }
    }


    /**
     * Start async task for fetching the media items
     *
     * @param filter
     */
    private void loadMedia(@NonNull MediaQueryFilter filter) {
        // Listeners are cleared before cancelling, so a scroll during the swap cannot start a load
        // on the old task.
        mediaGridView.clearOnScrollListeners();

        // stop current running tasks if they are still running
        List<AsyncHALContentTask> mediaTaskList = getTaskObjectListForId(1);
        // Any unfinished media task with id 1 is cancelled so that a stale result cannot replace
        // the new list.
        for (AsyncHALContentTask task : mediaTaskList) {
            if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) task.cancel(true);
        }

        resetMediaGrid();

        // Id 1 routes the result to the case that also reads filter options. VodMedia and
        // MediaBucket items get their own layouts, and BucketListTransform shapes the list.
        mediaTask = new RRAsyncHALContentTask(
                VodMediaRVAdapter.class,
                this,
                new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.media_item).addClassView(MediaBucket.class, R.layout.media_bucket_item),
                new BucketListTransform(getActivity()),
                1);
        mediaTask.setImageFetcher(mediaImageFetcher);
        mediaTask.setFilter(filter);
        // The request goes to the query link carried inside the filter, not to the base URL.
        mediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filter.getQueryLink().getHref());
    }

    private void applyFilters(Collection<MediaCategory> selectedCategories,
                              Collection<MediaProvider> providers, String orderByTerm,
                              boolean purchasedCategorySelected) {

        // Does nothing until initQuery has captured the query map. Otherwise the user's categories
        // (SHOULD), providers and order are layered onto that query and the grid is reloaded.
        if (queryMap != null) {
            Log.d(TAG, queryMap.toString());
            MediaQueryFilter userFilter = new MediaQueryFilter(queryMap);
            userFilter.setQueryLink(queryLink);

            userFilter.addCategoriesTerm(selectedCategories, Logic.SHOULD);
            userFilter.addProvidersTerm(providers);
            userFilter.setOrderByTerm(orderByTerm);
            // The purchased category overrides the playable-only setting. Each filter gets only
            // one of the two access terms.
            if (purchasedCategorySelected) {
                userFilter.setAccessTerm("vod", "should");
            } else if (getResources().getBoolean(R.bool.show_only_playable_vod)) {
                userFilter.setAccessTerm("open service", "should");
            }

            loadMedia(userFilter);
        }
    }

    /**
     * Load and set adapters for category and provider options. It checks if the options
     * are already included in the representation.
     *
     * @param filterOptionsRR
     * @return always false
     */
    private boolean loadFilterOptions(ReadableRepresentation filterOptionsRR) {

        // Options are read only from the first page. A "page" map without a "number" key also
        // counts as the first page, so later pages do not restart option loading.
        if (filterOptionsRR != null) {

            Map<String, Object> currentPage = (Map<String, Object>) filterOptionsRR.getValue("page");

            if (!currentPage.containsKey("number") || currentPage.get("number").equals(1)) {

                List<Map> options = (List<Map>) filterOptionsRR.getValue("options");
                Log.d(TAG, "Got options" + options.toString());

                // Load categories
                for (Map option : options) {
                    String optionName = (String) option.get("name");
                    // Only "category" and "provider" act. "order" and any other name are ignored.
                    switch (optionName) {
                        case "category":
                            // If the option carries no inline list, categories are fetched
                            // separately. Any earlier category options request is cancelled so
                            // only the newest result is shown.
                            if (!option.containsKey("options")) {
                                filterOptionsRR.getLinkByRel((String) option.get("list"));

                                if (categoryOptionsTask != null) {
                                    categoryOptionsTask.cancel(true);
                                }

                                categoryOptionsTask = new RRAsyncHALContentTask(
                                        GenreRVAdapter.class,
                                        this,
                                        new MediaLayoutSelector(R.layout.genre_item),
                                        mHalResourceTransformFactory.getListTransformForClass(MediaCategory.class),
                                        R.id.async_task_load_category_options);

                                // The category request reuses the media query with the category
                                // profile, the configured level, up to 300 entries, the selected
                                // providers, and VOD usage as a MUST term.
                                MediaQueryFilter categoryFilter = new MediaQueryFilter(queryMap);
                                categoryFilter.setProfile(MediaProfileTerm.CATEGORY);
                                categoryFilter.addTerm(MediaCategoryLevelTerm.fromString(categoryLevel), Logic.SHOULD);
                                categoryFilter.setLimit(300);
                                categoryFilter.addProvidersTerm(selectedProviders);
                                categoryFilter.addTerm(MediaUsageTerm.VOD, Logic.MUST);

                                categoryOptionsTask.setFilter(categoryFilter);
                                // The request is posted to the query link captured by initQuery,
                                // so that link must already be set.
                                categoryOptionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryLink.getHref());
                            } else {
                                // Inline category options are turned into an adapter here and
                                // shown directly, without a request.
                                GenreRVAdapter genreRVAdapter = new GenreRVAdapter(getActivity());
                                genreRVAdapter.initAdapter(new MediaLayoutSelector(R.layout.genre_item), null);
                                genreRVAdapter.addFromList((List<MediaCategory>) option.get("options"));
                                showCategories(genreRVAdapter);
                            }
                            break;
                        case "order":
                            break;
                        case "provider":
                            if (!option.containsKey("options")) {

                                // The provider list link is looked up by the rel name given in the
                                // option's "list" entry. Its result arrives under
                                // async_task_load_provider_options.
                                Link providerOptionsLink = filterOptionsRR.getLinkByRel((String) option.get("list"));
                                if (providerOptionsTask != null) {
                                    providerOptionsTask.cancel(true);
                                }
                                providerOptionsTask = new RRAsyncHALContentTask(
                                        ProviderFilterRVAdapter.class,
                                        this,
                                        new MediaLayoutSelector(R.layout.provider_item).addClassView(MediaProvider.class, R.layout.provider_item),
                                        mHalResourceTransformFactory.getListTransformForClass(MediaProvider.class),
                                        R.id.async_task_load_provider_options
                                );
                                ((RRAsyncHALContentTask) providerOptionsTask).setImageFetcher(providerImageFetcher);
                                // The limit and view parameters are appended to the link text as
                                // it is.
                                providerOptionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        providerOptionsLink.getHref().concat("&limit=300").concat("&view=full"));

                            } else {
                                // Inline provider options come from the embedded
                                // "xrtv:provider-option" resources rather than from the option
                                // map.
                                List<? extends ReadableRepresentation> providerRR = filterOptionsRR.getResourcesByRel("xrtv:provider-option");
                                ProviderFilterRVAdapter providerRRAdapter = new ProviderFilterRVAdapter(getActivity());
                                providerRRAdapter.initAdapter((new MediaLayoutSelector(R.layout.provider_item)).addClassView(MediaProvider.class, R.layout.provider_item), providerImageFetcher);
                                providerRRAdapter.addFromListOfRR(providerRR);
                                showProviders(providerRRAdapter);
                            }
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set query data from the HAL representation
     *
     * @param mediaListRR
     */
    private void initQuery(ReadableRepresentation mediaListRR) {
        // Runs only once, while queryMap is null, so later pages and searches keep the first
        // query.
        if (queryMap == null) {
            currentFilter = new MediaQueryFilter(mediaListRR);

            // If the server's query already fixes a provider, the provider row is hidden.
            if (currentFilter.hasTerm("provider")) {
                if (providerFilterView != null)
                    providerFilterView.setVisibility(View.GONE);
            }

            this.queryMap = (Map) mediaListRR.getValue("query");
            this.queryLink = mediaListRR.getLinkByRel(getString(R.string.xrtv_query));
        }
    }

    /**
     * Throws if the host is not a Callbacks, so a misconfigured activity fails at attach time
     * instead of at the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Assure that activity using this fragment implements the callback interface
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (Callbacks) context;
    }

    /**
     * Empty constructor for fragment manager using reflection.
     */
    public MediaGridFragment() {
    }


    /**
     * Create fragment instance with selected media search filter
     *
     * @param layout_id
     * @param baseUrl
     * @param filter
     * @return
     */
    public static MediaGridFragment newInstance(int layout_id, @NonNull String baseUrl, MediaQueryFilter filter, String categoryLevel) {
        // The filter is kept in a field rather than in the arguments bundle, and onStart uses it
        // for the first load.
        MediaGridFragment newFragment = new MediaGridFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layout_id);
        args.putString(ARG_BASE_URL, baseUrl);
        args.putString(ARG_CATEGORY_LEVEL, categoryLevel);

        newFragment.setMediaSearchFilter(filter);

        newFragment.setArguments(args);

        return newFragment;
    }

    /**
     * Without a filter, onStart starts from the base URL.
     */
    public static MediaGridFragment newInstance(int layout_id, @NonNull String baseUrl, String categoryLevel) {
        MediaGridFragment newFragment = new MediaGridFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layout_id);
        args.putString(ARG_BASE_URL, baseUrl);
        args.putString(ARG_CATEGORY_LEVEL, categoryLevel);

        newFragment.setArguments(args);

        return newFragment;
    }

    /**
     * Do search query with media search handler
     * @param query
     */
    @Override
    public void doSearchQuery(String query) {

        // Cancels unfinished id 1 tasks and the current media task so that neither can overwrite
        // the search results.
        List<AsyncHALContentTask> mediaTaskList = getTaskObjectListForId(1);
        for (AsyncHALContentTask task : mediaTaskList) {
            if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) task.cancel(true);
        }
        if (mediaTask != null) mediaTask.cancel(true);
        // Id 2 routes the result to the media-only case. That case reads no filter options and
        // shows only VodMedia items.
        mediaTask = new RRAsyncHALContentTask(VodMediaRVAdapter.class, this,
                new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.media_item),
                mHalResourceTransformFactory.getListTransformForClass(),
                2);

        mediaTask.setImageFetcher(mediaImageFetcher);
        // The search term is added to the captured query map, so a media response must have
        // arrived first to set queryMap and queryLink.
        MediaQueryFilter searchFilter = new MediaQueryFilter(queryMap).addTerm(SearchTerm.of(query), Logic.SHOULD);
        mediaTask.setFilter(searchFilter);
        resetMediaGrid();
        mediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryLink.getHref());
    }

    // Start video playback when the movie details activity returns a result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one onMediaItemClick uses for the details activity. Its result
        // extras are passed unchanged to VideoActivity.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Intent detailActivity = new Intent(getActivity(), VideoActivity.class);
            detailActivity.putExtras(data);
            detailActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(detailActivity);
        }
    }

    /**
     * Called when HalAsyncTask completes from the DataAccessFragment
     *
     * @param taskID
     * @param RRAdapter
     * @param resultRR  null if an error occurred
     */
    @Override
    public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter RRAdapter, ReadableRepresentation resultRR) {

        // The parent handler runs first. The return value is false when no representation arrived
        // and true otherwise.
        boolean returnValue = true;
        super.onAsyncHALContentTaskDone(taskID, RRAdapter, resultRR);

        // Check general request exception
        if (resultRR == null && taskID == 0) {
            Toast.makeText(getActivity(), R.string.error_no_network, Toast.LENGTH_LONG).show();
            getActivity().finish();
            returnValue = false;
        } else if (resultRR == null) {
            Log.w(TAG, getString(R.string.error_server_no_data));
            returnValue = false;
        } else

        // Handle the server response
        {
            switch (taskID) {

                // Starting point, load choices
                case 0:

                    // The entry resource must offer an "xrtv:choices" link named "profile:vd",
                    // otherwise this throws. That link is fetched next as task 5.
                    List<Link> choiceLinks = resultRR.getLinksByRel("xrtv:choices");
                    if (choiceLinks == null) {
                        throw new IllegalStateException("no links was found when fetching:" + baseUrl);
                    }
                    Link targetLink = null;
                    for (Link link : choiceLinks) {
                        if (link.getName().matches("profile:vd")) {
                            targetLink = link;
                            break;
                        }
                    }
                    if (targetLink == null) {
                        throw new IllegalStateException("target link was null when fetching:" + baseUrl);
                    }

                    choicesTask = new AsyncHALContentTask(this, 5);
                    choicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLink.getHref());

                    break;

                // Get media list
                case 1:
                    // The query is captured before options are read, because the category options
                    // request uses queryMap and queryLink.
                    initQuery(resultRR);
                    // Get media and filter options using one query
                    boolean filterOptionsAvailable = loadFilterOptions(resultRR);
                    VodMediaRVAdapter newMediaAdapter = (VodMediaRVAdapter) RRAdapter;
                    showMediaPage(newMediaAdapter, resultRR);
                    break;

                case 2:
                    // Get only media list
                    initQuery(resultRR);
                    showMediaPage((VodMediaRVAdapter) RRAdapter, resultRR);
                    break;

                // The query link found in this response becomes the first media request, with id
                // 1. The filter is built from the response's own "query" value.
                case 5:
                    // Search the target link for the media query request.
                    Link queryRequest = resultRR.getLinkByRel(this.getString(R.string.xrtv_query));
                    if (queryRequest == null) {
                        Log.w(TAG, "Form link was null");
                        break;
                    }

                    mediaTask = new RRAsyncHALContentTask(VodMediaRVAdapter.class, this,
                            new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.vod_media_item).addClassView(MediaBucket.class, R.layout.media_bucket_item),
                            new BucketListTransform(getActivity()),
                            1);

                    mediaTask.setImageFetcher(mediaImageFetcher);

                    // Create the filter from the query of the response
                    MediaQueryFilter queryFilter = new MediaQueryFilter((Map) resultRR.getValue("query"));

                    // The playable-only setting adds the "open service" access term, the same term
                    // applyFilters adds.
                    if (getResources().getBoolean(R.bool.show_only_playable_vod)) {
                        queryFilter.setAccessTerm("open service", "should");
                    }

                    mediaTask.setFilter(queryFilter);

                    mediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryRequest.getHref());

                    // This captures the query here too, so that filters and searches can work
                    // before the first media page is processed.
                    initQuery(resultRR);

                    break;

                case 7:


                    Log.v(TAG, "Authenticate form is posted");
                    // A non-200 reply to the posted lock-code form shows the server's "message"
                    // when the reply has a "logref" value. Otherwise the default wrong-code text
                    // is shown, and the activity is closed.
                    if (HttpURLConnection.HTTP_OK != getTaskObjectForId(taskID).getLastResponseCode() ) {
                        String errorMessage = getString(R.string.error_wrong_lock_code);
                        try {
                            resultRR.getValue("logref");
                            errorMessage = (String) resultRR.getValue("message");
                        } catch (RepresentationException e) {
                            Log.w(TAG, e.getMessage());
                        }
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }

                    // Continue by loading movies
                    applyFilters(selectedCategories, selectedProviders, orderByTerm, purchasedCategorySelected);
                    break;

                // These ids come from the category and provider option requests started in
                // loadFilterOptions.
                case R.id.async_task_load_category_options:
                    showCategories((GenreRVAdapter) RRAdapter);
                    break;

                case R.id.async_task_load_provider_options:
                    showProviders((ProviderFilterRVAdapter) RRAdapter);
                    break;
            }
        }

        return returnValue;
    }

    @Override
    public void onBucketItemClick(View view, MediaBucket bucket, int position) {
        Log.d(TAG, "Bucket item clicked");
        callbacks.onOpenBucket(bucket);
    }

    /**
     * Keep record of the configuration after it has changed.
     *
     * @param newConfiguration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        newConfiguration.diff(lastConfiguration);
        super.onConfigurationChanged(newConfiguration);
        // Stores a copy of the resources' current configuration as the baseline for the next
        // change.
        lastConfiguration = new Configuration(getResources().getConfiguration());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keep record of the last environment configuration
        lastConfiguration = new Configuration(getResources().getConfiguration());

        // Parse argument
        baseUrl = getArguments().getString(ARG_BASE_URL);

        // Defaults to null when the argument is missing.
        categoryLevel = getArguments().getString(ARG_CATEGORY_LEVEL, null);


        // Filled by showMediaPage and emptied by resetMediaGrid.
        paginationLinks = new ArrayList<>();

        // Thumbnail image size
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        // The thumbnail size is the starting point for the column calculation in onCreateView.
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

        // Provider selection
        selectedProviders = new HashSet<>();
        purchasedCategorySelected = false;
        mediaSelections = new ArrayList<>();

        mediaBuckets = new ArrayList<>();

        // Initialise the caching image fetcher
        mediaImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), thumbnailWidth, thumbnailHeight);

        providerImageWidth = getResources().getDimensionPixelSize(R.dimen.image_provider_width);
        providerImageHeight = getResources().getDimensionPixelSize(R.dimen.image_provider_height);

        providerImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), providerImageWidth, providerImageHeight);
        // Provider logos are requested at one fixed size from dimension resources.
        providerImageFetcher.setUniform(true);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // A view built earlier is returned as is, so listeners, decorations and layout managers
        // are set up only once per fragment instance.
        if(rootView != null) {
            return rootView;
        }

        // Get resource id for the fragment layout
        Bundle arguments = getArguments();
        int resID = arguments.getInt(ARG_LAYOUT_ID);

        rootView = inflater.inflate(resID, container, false);

        mediaGridView = (RecyclerView) rootView.findViewById(R.id.gridView);

        // The grid layout manager and its width listener are created only if the layout did not
        // already supply a manager.
        if (mediaGridView.getLayoutManager() == null) {
            gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.tabloid_columns), GridLayoutManager.VERTICAL, false);
            mediaGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener runs on every layout pass but recalculates only when the grid
                    // width has changed.
                    if (mediaGridView.getWidth() != lastGridWidth) {
                        lastGridWidth = mediaGridView.getWidth();

                        int gridMarginMinimum = getResources().getDimensionPixelSize(R.dimen.vod_item_margin);
                        int minimumCellWidth = thumbnailWidth + gridMarginMinimum;

                        // The minimum column count is how many cells of thumbnail width plus
                        // margin fit. The remainder minus one cell, divided by count+1, gives a
                        // zero or negative margin, and the +1 keeps the divisor at least 1.
                        int minimumColumnCount = (lastGridWidth - gridMarginMinimum) / minimumCellWidth;
                        // Example: width 1000, margin 20, thumbnail 200x300, so the cell is 220.
                        // That gives 980/220 = 4 columns, remainder 100, and (100-220)/5 = -24.
                        int gridMargin = ((lastGridWidth - gridMarginMinimum) % minimumCellWidth - minimumCellWidth) / (minimumColumnCount + 1);


                        // The negative margin shrinks the cell while keeping the thumbnail ratio.
                        // With the example values, 300 + (int)(-24*1.5) = 264 high and
                        // (int)(264*200/300) = 176 wide.
                        int cellHeight = thumbnailHeight + ((int) (gridMargin * ((double) thumbnailHeight / (double) thumbnailWidth)));
                        int cellWidth = ((int) ((double) cellHeight * thumbnailWidth / thumbnailHeight));

                        mediaImageFetcher.setImageSize(cellWidth, cellHeight);

                        int widthPlusSpan = thumbnailWidth + gridMargin;

                        // With the example values, 1000/176 gives 5 columns, one more than the
                        // minimum count, with smaller cells.
                        int columnCount = (lastGridWidth / widthPlusSpan);

                        gridLayoutManager.setSpanCount(columnCount);

                        gridLayoutManager.requestLayout();
                        mediaGridView.requestLayout();

                        // Force update adapter view
                        RecyclerView.Adapter adapter = mediaGridView.getAdapter();
                        // Rebinding lets visible items pick up the new image size.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            mediaGridView.setLayoutManager(gridLayoutManager);
        }

        // One decoration is added per created view; since a cached view returns earlier, it is not
        // added twice.
        spaceDecoration = new SpaceDecoration(getResources().getDimensionPixelSize(R.dimen.vod_item_margin));
        mediaGridView.addItemDecoration(spaceDecoration);


        // initialise category
        categoryFilterView = (RecyclerView) rootView.findViewById(R.id.mss_filter_categories);
        if (categoryFilterView != null) {
            categoryLayoutManager = new LinearLayoutManager(getActivity());
            categoryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            categoryFilterView.setLayoutManager(categoryLayoutManager);
        }

        // initialise media provider
        providerFilterView = (RecyclerView) rootView.findViewById(R.id.hlv_media_providers);
        if (providerFilterView != null) {
            // The row is hidden until setup finishes, then shown or hidden according to the
            // show_provider flag.
            providerFilterView.setVisibility(View.GONE);
            providerLayoutManager = new LinearLayoutManager(getActivity());
            providerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            providerFilterView.setLayoutManager(providerLayoutManager);
            providerFilterView.setVisibility(getResources().getBoolean(R.bool.show_provider) ? View.VISIBLE : View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts back the no-op callbacks so clicks after detach do not reach the old activity.
        callbacks = noOpCallbacks;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Handles category selection from an AdapterView, using the same rules as category clicks
        // in onMediaItemClick.
        Log.d(TAG, "Is resumed: " + isResumed());
        Log.d(TAG, "Is in layout: " + isInLayout());
        switch (parent.getId()) {

            case R.id.mss_filter_categories:
                // If same category position was selected again no action is required

                // When top category in navigation container is not started do nothing
                if (selectedCategories == null && position == 0) {
                    break;
                }

                if (position == selectedCategoryPosition) {
                    break;
                }

                selectedCategoryPosition = position;
                // Get the selected category by adapter position
                CategoryFilterRRAdapter adapter = (CategoryFilterRRAdapter) parent.getAdapter();
                MediaCategory selectedCategory = (MediaCategory) parent.getItemAtPosition(position);
                Log.d(TAG, "Pos: " + position +", id: " + id +", category: " + selectedCategory);

                // The purchased flag is set by comparing the choice with the adapter's purchased
                // category.
                purchasedCategorySelected = selectedCategory.equals(adapter.purchasedMediaCategory);

                // Only one category is active at a time.
                selectedCategories = Collections.singletonList(selectedCategory);
                applyFilters(selectedCategories, selectedProviders, orderByTerm, purchasedCategorySelected);
                break;
        }
    }

    @Override // Media item clicked
    public void onMediaItemClick(View view, Media media, int position) {

        if (media instanceof MediaCategory) {
            if (selectedCategories == null && position == 0) {
                return;
            }

            if (position == selectedCategoryPosition) {
                return;
            }

            selectedCategoryPosition = position;
            // The purchased check reads the genre adapter at the clicked position, while the
            // filter uses the clicked media object.
            MediaCategory selectedCategory = genreAdapter.getItem(position);
            Log.d(TAG, "Pos: " + position +", category: " + selectedCategory);

            purchasedCategorySelected = selectedCategory.equals(genreAdapter.purchasedMediaCategory);

            selectedCategories = Collections.singletonList((MediaCategory) media);
            applyFilters(selectedCategories, selectedProviders, orderByTerm, purchasedCategorySelected);
            return;
        }

        try {
            // Open the movie details
            Intent movieDetailIntent = new Intent(getActivity(), MovieDetailActivity.class);

            // Position is split by page size. With 24 items per page, position 50 gives item 2 of
            // pagination link 2.
            movieDetailIntent.putExtra("media_item_id", (int) position % itemsPerPage);
            movieDetailIntent.putExtra("media_item_link", media.getResourceHref());
            movieDetailIntent.putExtra("media_item_pagination_link", paginationLinks.get((int) position / itemsPerPage).getHref());
            movieDetailIntent.putExtra("media_item_total_count", itemsPerPage);

            startActivityForResult(movieDetailIntent, 2);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Tried to show movie details on changing list");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing the selection lets the first category be ignored again until a real choice is
        // made.
        selectedCategories = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading starts only when no adapter exists, so a restart with the grid already filled
        // does not reload it.
        if (mediaAdapter == null && searchFilter != null) {
            resetMediaGrid();
            loadMedia(searchFilter);
        } else if (mediaAdapter == null) {
            resetMediaGrid();
            // Without a preset filter, the chain begins by fetching the base URL as task 5.
            choicesTask = new AsyncHALContentTask(this, 5);
            choicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    baseUrl);
        }
    }


    @Override
    public void onUpdateProviderSelection(Collection<MediaProvider> selectedProviders) {
        // The set is refilled in place rather than replaced, and then media is reloaded with the
        // new providers.
        this.selectedProviders.clear();
        this.selectedProviders.addAll(selectedProviders);
        applyFilters(selectedCategories, this.selectedProviders, orderByTerm, purchasedCategorySelected);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void sendAuthorizationForm(MediaProvider mediaProvider, @NonNull final String lockCode) {

        // Task 6 fetches the provider's conditional auth form. When it finishes, the form is
        // filled with the lock code and posted as task 7, whose result is handled in
        // onAsyncHALContentTaskDone.
        new AsyncHALContentTask(MediaGridFragment.this, 6) {

            @Override
            protected void onPostExecute(final Void noData) {

                AuthIntentForm intentForm = new AuthIntentForm(mTaskRR);
                intentForm.setLockCode(lockCode);
                new PostConditionalAuthFormTask(MediaGridFragment.this, 7).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intentForm);

                super.onPostExecute(noData);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaProvider.getConditionalAuthFormLink().getHref());

    }



    /**
     * Set initial filter for this fragment
     * @param filter
     */
    public void setMediaSearchFilter(MediaQueryFilter filter) {
        // Takes effect only if set before onStart runs the first load.
        this.searchFilter = filter;
    }


    /**
     * Opens number dialog when user has to set media provider lockCode
     * lockCode is used in accessing conditional auth form for the provider
     *
     * @param mediaProvider
     */
    public void showNumberDialog(final MediaProvider mediaProvider) {
        // Called from showProviders for each provider that needs conditional auth.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AuraAlertDialog);
        builder.setTitle(R.string.title_lock_code_dialog);
        builder.setMessage(R.string.title_sub_lock_code_dialog);

        final EditText lockCodeInput = new EditText(new ContextThemeWrapper(getActivity(), R.style.AuraAlertDialog));
        // The input accepts digits only and masks them as a password.
        lockCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(lockCodeInput);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String lockCodeInputString = lockCodeInput.getText().toString();
                // The entered text is sent even when it is empty.
                sendAuthorizationForm(mediaProvider, lockCodeInputString);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
