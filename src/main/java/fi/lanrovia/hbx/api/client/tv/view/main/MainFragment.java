/*
 * Builds the TV browse screen by walking a chain of HAL loaders: the root resource gives the
 * device, media, menu and menus links, the media resource gives the query form link, and a
 * provider query records whether explicit-rated providers exist. The menu list, or a fixed default
 * set when there is none, then decides which rows to add. Each row is a headless child adapter
 * fragment registered with the LoadingManager created in initData. The loading callback starts the
 * entrance transition and picks an item for the backdrop. A weakly held Handler debounces backdrop
 * image loads for the selected item and delivers the loading timeout.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.base.Function;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.LoadingManager;
import fi.lanrovia.hbx.api.client.tv.model.LoadingManagerImpl;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.RecommendedVodMediaPresenter;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.RatingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.GenericConstructorTransform;
import fi.lanrovia.hbx.api.hal.transform.GenericListTransform;
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import fi.lanrovia.hbx.api.hal.transform.Transform;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@TargetApi(21)
public class MainFragment extends BrowseFragment implements
        LoaderManager.LoaderCallbacks,
        AbstractAdapterFragment.OnLoadListener {

    private static final String logTag = MainFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult; a RESULT_OK result signs the user out, also
     * unassigning the device when the root resource supplied a device link.
     */
    public static final int REQUEST_LOGOUT = 0;

    /**
     * Loader ids, one per step of the load chain; onCreateLoader builds a request for each and
     * onLoadFinished switches on them to start the next step.
     */
    private static final int LOADER_ROOT = 0;
    private static final int LOADER_MEDIA = 1;
    private static final int LOADER_MENU = 2;
    private static final int LOADER_PROVIDERS = 3;

    /**
     * Message codes handled by UpdateHandler; both are removed in onStop so neither runs after the
     * fragment stops.
     */
    private static final int BACKGROUND_UPDATE = 0;
    private static final int LOADING_TIMEOUT = 1;

    /**
     * Loading is capped at 5 s after initData; the 300 ms delay debounces backdrop updates so that
     * fast scrolling loads only the image of the item the user stops on.
     */
    private static final long LOADING_TIMEOUT_MS = 5000L;
    private static final long BACKGROUND_UPDATE_DELAY = 300L;

    /**
     * Package-visible so UpdateHandler can reach it; attached to the window in onActivityCreated
     * and released in onStop.
     */
    BackgroundManager backgroundManager;
    /**
     * Filled in onActivityCreated; its pixel width and height size the backdrop request and the
     * Glide target.
     */
    private DisplayMetrics displayMetrics;

    private Handler messageHandler;
    private LoadingManager loadingManager;
    /**
     * Maps each row's ObjectAdapter to the ClickListenerSelector of the fragment that owns it;
     * ItemClickedListener looks selectors up by the clicked row's adapter.
     */
    private Map rowClickSelectors;
    /**
     * Sparse by row index, so rows set at fixed indices appear in index order whatever order they
     * are added in, and indices that are skipped leave no empty row.
     */
    private SparseArrayObjectAdapter rowsAdapter;

    /**
     * Links from the root resource (device, media, menu, menus) and from the media resource (query
     * form), each null when the relation is absent.
     */
    private Link deviceLink;
    private Link queryFormLink;
    private Link mediaLink;
    private Link menuLink;
    private Link menusLink;
    /**
     * Set from the provider query before any row is added, so addLinksRow can decide whether to
     * show the explicit providers tile.
     */
    private boolean hasExplicitProviders;
    /**
     * Row size read from resources and passed to every row fragment as "rowItems".
     */
    private int categoryRowItems;

    /**
     * Set by initData; onStart refetches today's programs only after that, so the first fetch is
     * not run twice.
     */
    private boolean dataInitialized;

    /**
     * Item whose backdrop should be shown; written by the selection listener and the loading
     * callback and read by UpdateHandler, with the two listeners guarded by the fragment's
     * monitor.
     */
    Object selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dataInitialized = false;

        // The handler holds the fragment only weakly, so delayed messages queued on it do not keep
        // a destroyed fragment reachable.
        messageHandler = new UpdateHandler(new WeakReference<>(this));

        rowClickSelectors = new HashMap();

        hasExplicitProviders = false;

        Resources resources = this.getResources();

        categoryRowItems = resources.getInteger(R.integer.tv_category_row_items);

        setBrandColor(ContextCompat.getColor(getActivity(), R.color.tv_browse_header));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.tv_search_icon));
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tv_badge));

        setTitle(resources.getString(R.string.app_name));

        // Rows are placed into this adapter by index through addFragmentRow.
        rowsAdapter = new SparseArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);

        setOnItemViewClickedListener(new ItemClickedListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());
    }

    /**
     * Returns a request loader for one of the four ids, or null for any other id; LOADER_MEDIA,
     * LOADER_MENU and LOADER_PROVIDERS read links that earlier steps must already have set.
     */
    @Override
    public HalLoader onCreateLoader(int id, Bundle args) {

        HalLoader loader = null;

        switch (id) {
            case LOADER_ROOT: {
                loader = HalRequest.builder().
                        method(HalRequest.Method.GET).
                        path(HttpClientHelper.getServiceUrl(getActivity())).
                        transform(Transform.TRANSFORM_NOOP).build().toLoader(getActivity());
                break;
            }
            case LOADER_MEDIA: {
                loader =
                        HalRequest.builder().
                                method(HalRequest.Method.GET).
                                path(mediaLink.getHref()).
                                transform(Transform.TRANSFORM_NOOP).build().toLoader(getActivity());
                break;
            }
            case LOADER_MENU: {
                loader = HalRequest.builder().
                        method(HalRequest.Method.GET).
                        path((menuLink != null) ? menuLink.getHref() : menusLink.getHref()).
                        transform((menuLink != null) ?
                                new GenericListTransform(
                                        getString(R.string.xrtv_menu_node),
                                        new GenericConstructorTransform(HbxMenuItem.class)) :
                                new GenericTransformFactory(getActivity()).
                                        getListTransformForClass(HbxMenuItem.class)).
                        build().toLoader(getActivity());
                break;
            }
            case LOADER_PROVIDERS: {
                // First page of up to 10 content providers that must carry the explicit rating;
                // only whether the list is empty is used.
                MediaQueryFilter filter = new MediaQueryFilter()
                        .addProfile(MediaProfileTerm.CONTENT_PROVIDER)
                        .setPage(1)
                        .setLimit(10)
                        .setView(MediaQueryFilter.MediaView.FULL)
                        .addTerm(RatingTerm.EXPLICIT, Logic.MUST);

                // The filter is POSTed to the query form link, which LOADER_MEDIA set before
                // starting this loader.
                loader = HalRequest.builder().
                        method(HalRequest.Method.POST).
                        path(queryFormLink.getHref()).
                        body(filter).
                        transform(new HalResourceTransformFactory(getActivity()).
                                getListTransformForClass(MediaProvider.class)).
                        build().toLoader(getActivity());

                break;
            }
        }

        return loader;
    }

    /**
     * A null response is ignored. Each successful step starts the next loader: root, then media,
     * then providers, then menu or default rows. When the root has no media link or the media has
     * no query form, no rows are added and loading ends only through the LOADING_TIMEOUT message.
     */
    public void onLoadFinished(Loader loader, HalResponse response) {

        if (response != null) {
            switch (loader.getId()) {
                case LOADER_PROVIDERS:
                    if (response.getBody().isPresent()) {
                        List providers = (List) response.getBody().get();
                        hasExplicitProviders = !providers.isEmpty();

                        // Rows are added only after hasExplicitProviders is known, because
                        // addLinksRow reads it.
                        if (menuLink != null || menusLink != null) {
                            this.getLoaderManager().initLoader(LOADER_MENU, null, this);
                        } else {
                            addDefaultRows();
                        }
                    }

                    break;
                case LOADER_MENU:
                    // A 404 or an empty body falls back to the fixed default rows instead of a
                    // menu-driven layout.
                    if ((response.getResponseCode() == 404) || (!response.getBody().isPresent())) {
                        addDefaultRows();
                        break;
                    }

                    List<HbxMenuItem> items = (List<HbxMenuItem>) response.getBody().get();
                    // Clears any rows from an earlier load before the menu layout is applied.
                    rowsAdapter.clear();

                    // Add links and other content dynamically based on the client's menu bar.
                    int index = 0;
                    // Set when any movies or series entry exists; it adds a trailing purchased row
                    // and includes VOD in the search contexts.
                    boolean purchasedShowRow = false;

                    // index advances for every item, including types the switch does not handle,
                    // which leaves unused keys in the sparse adapter. Example: items TV, an
                    // unhandled type, MOVIES give rows at 0 and 2, then purchased at 3 and
                    // settings at 4.
                    for (HbxMenuItem item : items) {
                        switch (item.getType()) {
                            case MENU_TV:
                                addChannelsRow(index, item.getName(getActivity()));
                                break;
                            case MENU_MOVIES:
                            case MENU_SERIES:
                                addVodRow(index, item.getName(getActivity()), item.getSettingsBundle(), false);
                                purchasedShowRow = true;
                                break;
                            case MENU_MOVIES_BY_CATEGORY: {
                                // A row of VOD categories, narrowed by the categories the item's settings name (selectedCategories).
                                FilterContext filterContext = FilterContext.builder().
                                        type(FilterContext.Profile.VOD).title(item.getName(getActivity())).
                                        settingsBundle(item.getSettingsBundle()).build();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("filterContext", filterContext);
                                bundle.putStringArray(CategoryAdapterFragment.KEY_CATEGORIES, filterContext.getCategories());
                                addFragmentRow(index, item.getName(getActivity()), new CategoryAdapterFragment(), bundle);
                                break;
                            }
                            case MENU_RECORDINGS:
                                addRecordingsRow(index, item.getName(getActivity()));
                                break;
                            case MENU_CATCHUP:
                                addCatchupRow(index, item.getName(getActivity()),
                                        FilterContext.ChannelType.CATCHUP);
                                break;
                            case MENU_RETV:
                                addCatchupRow(index, item.getName(getActivity()),
                                        FilterContext.ChannelType.RETV);
                                break;
                            // The item's settings bundle goes into the filter context, and the
                            // variable is then reused for the row arguments, which carry an empty
                            // links list so the row has no leading tiles.
                            case MENU_PROGRAMS: {
                                String label = item.getName(getActivity());
                                Bundle bundle =  item.getSettingsBundle();
                                List links = new ArrayList();

                                AbstractAdapterFragment adapterFragment = new ProgramAdapterFragment();
                                FilterContext.Builder ctx = FilterContext.builder();

                                ctx.type(FilterContext.Profile.PROGRAM).
                                        title(label).settingsBundle(bundle);

                                bundle = new Bundle();
                                bundle.putSerializable("filterContext", ctx.build());
                                bundle.putParcelableArrayList("links", (ArrayList) links);
                                addFragmentRow(index, label, adapterFragment, bundle);
                                break;
                            }
                        }

                        index++;
                    }

                    if (purchasedShowRow) {
                        // Post-increment, so the settings row that follows takes the next free
                        // index.
                        addVodRow(index++, getString(R.string.general_purchased), null, true);
                    }

                    // Rebuilds the search contexts for this menu; movies are searchable only when
                    // a movies or series entry exists.
                    setupSearch(purchasedShowRow);

                    addLinksRow(index, getString(R.string.menu_settings));
                    // Called only after every row has been added and registered with the loading
                    // manager.
                    loadingManager.finish();

                    break;
                case LOADER_MEDIA: {
                    if (response.getBody().isPresent()) {
                        ReadableRepresentation rep = (ReadableRepresentation) response.getBody().get();

                        // The query form link is needed both by the provider query and by every
                        // row fragment as "mediaQueryLink".
                        queryFormLink = rep.getLinkByRel(getActivity().
                                getString(R.string.xrtv_query_form));

                        if (queryFormLink != null) {
                            getLoaderManager().initLoader(LOADER_PROVIDERS, null, this);
                        }
                    }

                    break;
                }
                case LOADER_ROOT:
                    if (response.getBody().isPresent()) {
                        ReadableRepresentation rep =
                                (ReadableRepresentation) response.getBody().get();

                        // Any of these may be null. The device link decides how logout signs out,
                        // and the menu links decide between a menu-driven and a default layout.
                        deviceLink = rep.getLinkByRel(getString(R.string.xrtv_device));
                        mediaLink = rep.getLinkByRel(getString(R.string.xrtv_media));
                        menuLink = rep.getLinkByRel(getString(R.string.xrtv_menu));
                        menusLink = rep.getLinkByRel(getString(R.string.xrtv_menus));

                        if (mediaLink != null) {
                            getLoaderManager().initLoader(LOADER_MEDIA, null, this);
                        }
                    }

                    break;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface delivers an Object; every loader here yields a
        // HalResponse, so the cast routes it to the typed handler.
        onLoadFinished(loader, (HalResponse) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    /**
     * A channel row takes no arguments of its own; addFragmentRow still supplies rowItems and
     * mediaQueryLink.
     */
    private void addChannelsRow(int index, String label) {
        ChannelAdapterFragment adapterFragment = new ChannelAdapterFragment();
        Bundle bundle = null;
        addFragmentRow(index, label, adapterFragment, bundle);
    }

    /**
     * Builds a VOD row whose leading tile opens a VOD grid with the same filter context as the
     * row. withPurchasedOnly limits both to purchased items, and settingsBundle may be null, as in
     * the default rows.
     */
    private void addVodRow(int index, String label,
                           Bundle settingsBundle, boolean withPurchasedOnly) {

        AbstractAdapterFragment adapterFragment = new VodAdapterFragment();
        FilterContext.Builder ctx = FilterContext.builder();
        Bundle bundle = new Bundle();
        List links = new ArrayList<>();

        ctx.title(label).type(FilterContext.Profile.VOD).settingsBundle(settingsBundle).
                purchasedOnly(withPurchasedOnly);
        FilterContext filterContext = ctx.build();
        bundle.putSerializable("filterContext", filterContext);

        TVLink link = TVLink.builder().
                type(TVLink.Type.VOD_GRID).
                title(label).
                subtitle(getString(R.string.menu_sub_movies)).
                image(R.drawable.tv_vod).
                filterContext(filterContext).build();

        links.add(link);
        bundle.putParcelableArrayList("links", (ArrayList) links);
        addFragmentRow(index, label, adapterFragment, bundle);
    }

    /**
     * Catch-up rows use the RECORDING profile narrowed to a channel type: CATCHUP or RETV from
     * menu entries, or ANY in the default rows.
     */
    private void addCatchupRow(int index, String label, FilterContext.ChannelType channelType) {
        List links = new ArrayList();

        FilterContext.Builder ctx = FilterContext.builder();
        ctx.type(FilterContext.Profile.RECORDING).title(label).channelType(channelType);
        FilterContext filterContext = ctx.build();
        TVLink link = TVLink.builder().
                type(TVLink.Type.PROGRAMS_GRID).
                title(label).
                subtitle(getString(R.string.menu_sub_catchup)).
                image(R.drawable.tv_catchup).
                filterContext(filterContext).build();

        links.add(link);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filterContext", filterContext);
        bundle.putParcelableArrayList("links", (ArrayList) links);

        AbstractAdapterFragment adapterFragment = new RecordingAdapterFragment();
        addFragmentRow(index, label, adapterFragment, bundle);
    }

    /**
     * Personal recordings are the RECORDING profile with favoritesOnly set, fronted by a tile that
     * opens the recording grid.
     */
    private void addRecordingsRow(int index, String label) {
        List links = new ArrayList();
        FilterContext.Builder ctx = FilterContext.builder();

        ctx.type(FilterContext.Profile.RECORDING).title(label).favoritesOnly(true);
        FilterContext filterContext = ctx.build();

        TVLink link = TVLink.builder().
                type(TVLink.Type.RECORDING_GRID).
                title(label).
                subtitle(getString(R.string.menu_sub_recordings)).
                image(R.drawable.tv_recordings).
                filterContext(filterContext).build();

        links.add(link);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filterContext", filterContext);
        bundle.putParcelableArrayList("links", (ArrayList) links);

        AbstractAdapterFragment adapterFragment = new RecordingAdapterFragment();
        addFragmentRow(index, label, adapterFragment, bundle);
    }

    /**
     * The click listener captures this list; each call installs a new listener, so the contexts
     * from the latest load replace earlier ones. The order is movies when searchVod is true, then
     * recordings, then programs.
     */
    private void setupSearch(boolean searchVod) {

        final List searchContexts = new ArrayList();

        if (searchVod) {
            searchContexts.add(FilterContext.builder().
                    title(getString(R.string.menu_movies)).
                    type(FilterContext.Profile.VOD).
                    build());
        }

        searchContexts.add(FilterContext.builder().
                title(getString(R.string.menu_recordings)).
                type(FilterContext.Profile.RECORDING).
                build());

        searchContexts.add(FilterContext.builder().
                title(getString(R.string.menu_program)).
                type(FilterContext.Profile.PROGRAM).
                build());

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("contexts", (ArrayList) searchContexts);
                startActivity(intent);
            }
        });
    }

    /**
     * Fixed layout used when no menu link exists or the menu could not be read: indices 0 to 5,
     * with movies searchable. Like the menu path, it ends by finishing the loading manager.
     */
    private void addDefaultRows() {
        addChannelsRow(0, getString(R.string.headline_livetv));
        addVodRow(1, getString(R.string.headline_movies), null, false);
        addVodRow(2, getString(R.string.general_purchased), null, true);
        addRecordingsRow(3, getString(R.string.headline_personal_recordings));
        addCatchupRow(4, getString(R.string.headline_catchup), FilterContext.ChannelType.ANY);
        addLinksRow(5, getString(R.string.menu_settings));
        setupSearch(true);
        loadingManager.finish();
    }

    /**
     * Logout and about tiles are always present; the explicit providers tile is added only when
     * the provider query found at least one provider.
     */
    private void addLinksRow(int index, String label) {
        Bundle bundle = new Bundle();
        List links = new ArrayList();
        TVLink link = TVLink.builder().
                type(TVLink.Type.LOGOUT).
                title(getString(R.string.general_logout)).
                subtitle(getString(R.string.general_sub_logout)).
                image(R.drawable.tv_logout).build();

        links.add(link);

        link = TVLink.builder().
                type(TVLink.Type.SYSTEM_INFO).
                title(getString(R.string.general_about)).
                subtitle(getString(R.string.general_sub_about)).
                image(R.drawable.tv_info).build();

        links.add(link);

        if (this.hasExplicitProviders) {
            link = TVLink.builder().
                    type(TVLink.Type.EXPLICIT_PROVIDERS).
                    title(getString(R.string.general_explicit_provider)).
                    subtitle(getString(R.string.general_explicit_provider_sub)).
                    image(R.drawable.tv_explicit).build();

            links.add(link);
        }

        bundle.putParcelableArrayList("links", (ArrayList) links);
        AbstractAdapterFragment adapterFragment = new LinkAdapterFragment();
        addFragmentRow(index, label, adapterFragment, bundle);
    }

    /**
     * Copies the caller's bundle (null is allowed) and adds rowItems and mediaQueryLink.
     * queryFormLink must be non-null, which holds because rows are added only after the provider
     * loader, and that loader starts only once the query form link is found.
     */
    private void addFragmentRow(int index, String label, AbstractAdapterFragment adapterFragment,
                                Bundle bundle) {

        Bundle mBundle = new Bundle();

        if (bundle != null)
            mBundle.putAll(bundle);

        mBundle.putInt("rowItems", categoryRowItems);
        mBundle.putString("mediaQueryLink", queryFormLink.getHref());

        adapterFragment.setArguments(mBundle);
        adapterFragment.setOnLoadListener(this);
        // The task is registered before the fragment is added, so the finishTask from onLoad
        // always follows its beginTask.
        loadingManager.beginTask(adapterFragment);

        // The fragment is added without a container, so it has no view and only supplies the row's
        // adapter.
        getChildFragmentManager().beginTransaction().add(adapterFragment, null).commit();
        // Runs the add immediately so the fragment's lifecycle has built its adapter before
        // getAdapter is read; PaginatedAdapterFragment creates its adapter in onStart.
        getChildFragmentManager().executePendingTransactions();

        ObjectAdapter adapter = adapterFragment.getAdapter();
        // Keyed by the adapter instance the row displays, so clicks on this row reach this
        // fragment's selector.
        rowClickSelectors.put(adapter, adapterFragment.getClickListenerSelector());
        // Replaces any row already at this index.
        rowsAdapter.set(index, new ListRow(new HeaderItem(label), adapter));
    }

    /**
     * Must run before the first loader result, since adding rows uses loadingManager. It creates
     * the loading manager, arms the timeout, triggers today's program fetch and starts the loader
     * chain at the root.
     */
    public void initData() {

        loadingManager = new LoadingManagerImpl(
                new Function() {
                    @Override
                    @Nullable
                    public Object apply(@Nullable Object o) {

                        // The callback cancels the pending timeout and starts the entrance
                        // transition that onActivityCreated prepared.
                        messageHandler.removeMessages(LOADING_TIMEOUT);
                        startEntranceTransition();

                        // When the user has not selected anything yet, the first item of the first
                        // row is chosen so a backdrop is shown. This is skipped if there are no
                        // rows or that row is empty.
                        if (selectedItem == null && getAdapter().size() > 0) {
                            // Select the first data item to display its backdrop.
                            Object row = getAdapter().get(0);
                            ObjectAdapter rowAdapter = ((ListRow) row).getAdapter();

                            if (rowAdapter.size() > 0) {
                                selectedItem = rowAdapter.get(0);
                            }
                        }

                        scheduleBackgroundUpdate();

                        return null;
                    }
                });

        loadingManager.begin();
        // If the callback has not removed this message within 5 s, UpdateHandler calls timeout()
        // on the loading manager.
        messageHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT, LOADING_TIMEOUT_MS);

        // Initial program data fetch
        EPGService.runFetchProgramsTodayData(getActivity());
        getLoaderManager().initLoader(LOADER_ROOT, null, this);
        dataInitialized = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The entrance transition is prepared only on a fresh start; the loading callback calls
        // startEntranceTransition later.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
        backgroundManager.attach(getActivity().getWindow());

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes today's program data when the fragment returns to the foreground, but only
        // after initData has run the first fetch.
        if (dataInitialized) {
            EPGService.runFetchProgramsTodayData(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending messages are dropped before the background manager is released, so a queued
        // backdrop update cannot run against it after stop.
        messageHandler.removeMessages(BACKGROUND_UPDATE);
        messageHandler.removeMessages(LOADING_TIMEOUT);
        backgroundManager.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOGOUT:
                if (resultCode == Activity.RESULT_OK) {
                    TVDataAccessActivity dataAccessActivity =
                            (TVDataAccessActivity) getActivity();

                    if (deviceLink != null) {
                        dataAccessActivity.signOutAndUnassignDevice(deviceLink);
                    } else {
                        dataAccessActivity.signOut();
                    }
                }

                break;
        }
    }

    @Override
    public void onLoad(AbstractAdapterFragment fragment) {
        // The listener is cleared first so the same fragment cannot finish its task twice.
        fragment.setOnLoadListener(null);
        loadingManager.finishTask(fragment);
    }

    /**
     * Debounces backdrop updates: any pending update is dropped and a new one is posted 300 ms
     * later. Selecting three items within 300 ms therefore loads only the last one's image.
     */
    private void scheduleBackgroundUpdate() {

        if (messageHandler.hasMessages(BACKGROUND_UPDATE)) {
            messageHandler.removeMessages(BACKGROUND_UPDATE);
        }

        messageHandler.sendEmptyMessageDelayed(BACKGROUND_UPDATE, BACKGROUND_UPDATE_DELAY);
    }

    final class ItemSelectedListener implements OnItemViewSelectedListener {

        @Override
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                         RowPresenter.ViewHolder rowViewHolder, Object row) {
            // Locks on the fragment, the same monitor UpdateHandler holds while it reads
            // selectedItem.
            synchronized (MainFragment.this) {
                selectedItem = item;
            }

            scheduleBackgroundUpdate();
        }
    }

    final class ItemClickedListener implements OnItemViewClickedListener {

        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                        RowPresenter.ViewHolder rowViewHolder, Object row) {

            // Rows without a registered selector ignore clicks.
            ObjectAdapter adapter = ((ListRow) row).getAdapter();
            ClickListenerSelector selector = (ClickListenerSelector) rowClickSelectors.get(adapter);
            if (selector != null) {
                selector.onItemClicked(itemViewHolder, item, rowViewHolder, (Row) row);
            }
        }
    }

    /**
     * Static, holding the fragment through a WeakReference, so queued messages do not hold a
     * strong reference to it.
     */
    static final class UpdateHandler extends Handler {

        private WeakReference fragmentRef;

        public UpdateHandler(WeakReference fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public final void handleMessage(Message msg) {

            final MainFragment fragment = (MainFragment) this.fragmentRef.get();

            if (msg.what == BACKGROUND_UPDATE) {
                synchronized (fragment) {

                    final Object selectedItem = fragment.selectedItem;

                    Uri uri = null;

                    // Only VodMedia items yield an image URI; any other selection, or a null URI,
                    // clears the backdrop bitmap.
                    if (selectedItem instanceof VodMedia) {
                        uri = (Uri) RecommendedVodMediaPresenter.IMAGE_SELECTOR.apply(
                                (VodMedia) selectedItem);
                    }

                    int width = fragment.displayMetrics.widthPixels;
                    int height = fragment.displayMetrics.heightPixels;

                    Drawable defaultDrawable =
                            ContextCompat.getDrawable(fragment.getActivity(),
                                    R.drawable.tv_default_background);

                    int blurFactor = fragment.getResources().
                            getInteger(R.integer.tv_background_blur);

                    if (uri == null) {
                        fragment.backgroundManager.setBitmap(null);
                    } else {
                        // The width and blur parameters are appended to the image URI. Example: a
                        // 1920 px wide display and a blur resource of 10 add width=1920&blur=10.
                        uri = uri.buildUpon().
                                appendQueryParameter("width", String.valueOf(width)).
                                appendQueryParameter("blur", String.valueOf(blurFactor)).build();

                        Glide.with(fragment).load(uri).
                                asBitmap().centerCrop().
                                fallback(defaultDrawable).error(defaultDrawable).
                                into(new SimpleTarget(width, height) {

                                    @Override
                                    public final void onResourceReady(Object resource,
                                                                      GlideAnimation glideAnimation) {

                                        Bitmap bitmap = (Bitmap) resource;

                                        // Identity check against the item captured when the
                                        // request was made, so a late image for an earlier
                                        // selection does not replace the current backdrop.
                                        if (fragment.selectedItem == selectedItem) {
                                            fragment.backgroundManager.setBitmap(bitmap);
                                        }
                                    }
                                });
                    }
                }
            } else if (msg.what == LOADING_TIMEOUT) {
                Log.w(logTag, "Loading timed out, some tasks may have failed to complete.");
                fragment.loadingManager.timeout();
            }
        }
    }
}
