/*
 * Hosts the movie grid and builds its query from the base HAL resource. On creation or a new
 * intent, handleIntent reads provider, category and order selections, then opens a given URL,
 * forwards a search to the grid, or loads data. Loading is two-step: the media base resource is
 * fetched, then each "profile:vd" choice link is fetched as task 3. That result becomes
 * rootRepresentation, from which buildQueryFilter makes a filter for a fresh MediaGridFragment.
 */
package fi.lanrovia.hbx.api.client.ui.vod;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.SearchUtil;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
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
import java.util.Map;

public class MovieActivity extends DataAccessActivity implements MediaGridFragment.Callbacks
{

    /**
     * Intent extra holding the URL the grid opens for ACTION_OPEN_DOCUMENT.
     */
    public static final String ARG_MEDIA_BASE_URL = "activity_base_url";
    private static final String logTag = MovieActivity.class.getSimpleName();
    MediaGridFragment gridFragment;
    /**
     * Set by the task 3 result; while null, initData fetches again and buildQueryFilter returns
     * null.
     */
    private ReadableRepresentation rootRepresentation;
    private List providerIds, categoryIds;
    private String orderValue;

    /**
     * executePendingTransactions runs the replace at once, so the new fragment is attached when
     * the method returns.
     */
    private MediaGridFragment showGrid(MediaQueryFilter filter)
    {
        gridFragment = MediaGridFragment.newInstance(R.layout.fragment_movie_grid,  rootRepresentation.getResourceLink().getHref(), filter, MediaCategoryLevelTerm.GENRE.getTerm());
        getSupportFragmentManager().beginTransaction().replace(R.id.movie_grid_container, gridFragment).commit();
        getSupportFragmentManager().executePendingTransactions();
        return gridFragment;
    }

    /**
     * Category ids become one SHOULD term, provider ids a term added without a Logic argument, and
     * the order value a term only when it is non-empty. With no root representation it returns
     * null.
     */
    private MediaQueryFilter buildQueryFilter()
    {
        MediaQueryFilter filter = null;

        if (rootRepresentation != null) {
            filter = new MediaQueryFilter((Map) rootRepresentation.getValue("query"));
            filter.setQueryLink(rootRepresentation.getLinkByRel(getString(R.string.xrtv_query)));
            if (!categoryIds.isEmpty()) {
                filter.addTerm(CategoryTerm.of(categoryIds), Logic.SHOULD);
            }
            if (!providerIds.isEmpty()) {
                filter.addTerm(ProviderTerm.of(providerIds));
            }
            if (!Strings.isNullOrEmpty(orderValue)) {
                filter.addTerm(OrderTerm.of(orderValue));
            }
        }

        return filter;
    }

    /**
     * All selections are reset first so a new intent never keeps the previous intent's providers,
     * categories or order.
     */
    private void handleIntent(Intent intent)
    {
        providerIds = new LinkedList();
        categoryIds = new LinkedList();
        orderValue = null;
        Bundle extras = intent.getBundleExtra("activity_settings_array");

        if (extras != null) {
            if (extras.containsKey("selectedProviders")) {
                // Arrays.asList gives a fixed-size list backed by the split array.
                providerIds = Arrays.asList(HbxMenuItem.collectionStringToArrayWithOptionalPrefix(extras.getString("selectedProviders"), "pv-"));
            }
            if (extras.containsKey("selectedCategories")) {
                categoryIds = Arrays.asList(HbxMenuItem.collectionStringToArrayWithOptionalPrefix(extras.getString("selectedCategories"), "ct-"));
            }
            if (extras.containsKey("order")) {
                orderValue = extras.getString("order");
            }
        }

        if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            gridFragment = MediaGridFragment.newInstance(R.layout.fragment_movie_grid, intent.getStringExtra(ARG_MEDIA_BASE_URL), MediaCategoryLevelTerm.GENRE.getTerm());
            getSupportFragmentManager().beginTransaction().replace(R.id.movie_grid_container, gridFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // Searches are forwarded only when a grid fragment already exists; otherwise the query
            // is dropped.
            if (gridFragment != null) {
                gridFragment.doSearchQuery(query);
            }
        } else {
            initData();
        }
    }

    /**
     * The first call starts the base fetch; once the root is known, it only rebuilds the filter
     * and grid.
     */
    @Override
    protected void initData()
    {
        if (rootRepresentation == null) {
            new AsyncHALContentTask((Context) this, R.id.async_task_media_base)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media));
        } else {
            showGrid(buildQueryFilter());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int completedAsyncTaskId, ReadableRepresentationAdapter adapter, ReadableRepresentation repr)
    {
        super.onAsyncHALContentTaskDone(completedAsyncTaskId, adapter, repr);

        // A missing base resource ends the activity; a missing task 3 result is skipped.
        if (repr == null && completedAsyncTaskId == R.id.async_task_media_base) {
            Toast.makeText(this, R.string.error_no_network, Toast.LENGTH_LONG).show();
            finish();
        } else {
            switch (completedAsyncTaskId) {
                case R.id.async_task_media_base:
                    List<Link> categories = repr.getLinksByRel("xrtv:choices");

                    for (Link l: categories) {
                        // Every choice link whose name matches "profile:vd" starts its own task 3,
                        // so several matches lead to several grid rebuilds.
                        if (l.getName().matches("profile:vd")) {
                            new AsyncHALContentTask((Context) this, 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, l.getHref());
                        }
                    }
                    break;
                case 3:
                    if (repr == null) {
                        break;
                    }
                    // Kept so that later initData calls reuse it without refetching.
                    rootRepresentation = repr;
                    MediaQueryFilter filter = buildQueryFilter();
                    filter.setQueryLink(rootRepresentation.getLinkByRel(getString(R.string.xrtv_query)));
                    showGrid(filter);
                    break;
            }
        }

        // Always returns false, whatever the task result.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie_grid);
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_menu, menu);
        SearchUtil.SetupSearch(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Elevated auth tokens held by HalReader are dropped before the activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        HalReader.clearElevatedAuthTokens();
        super.onDestroy();
    }

    @Override
    public void onItemDetailsSelected(Media item)
    {

    }

    @Override
    public void onItemPlay(Media item)
    {

    }

    /**
     * Repeated intents reach handleIntent here instead of in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onOpenBucket(MediaBucket bucket)
    {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }
}
