/*
 * Shows VOD media and buckets from a HAL service in a vertical RecyclerView and lets the user
 * page, search and open items. onStart fires task 5, and doSearchQuery fires task 2. Both results
 * come back through onAsyncHALContentTaskDone, which installs the first adapter together with an
 * endless-scroll listener bound to contentTask, then counts the pages added to it later. Item
 * clicks either go to the host through CollectionOnClickListener or start MovieDetailActivity.
 * onCreateView must run before doSearchQuery or a task result, since they use recyclerView.
 */
package fi.lanrovia.hbx.api.client.ui.vod;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.client.util.SpaceDecoration;
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

import java.util.Map;

/**
 * Lists VOD media and buckets in a RecyclerView. Content is loaded in onStart by task 5, and a
 * search by task 2; both results are put on screen.
 */
public class MediaGroupGridFragment extends DataAccessFragment
        implements RRRecyclerViewAdapter.OnItemClickListener
{

    private static final String logTag = MediaGroupGridFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private VodMediaRVAdapter mediaAdapter;
    private EndlessScrollListener scrollListener;
    private SpaceDecoration spaceDecoration;
    /**
     * lastWidth starts at 0 so that the first measured width counts as a change; loadedPageCount
     * counts the result pages merged into the attached adapter.
     */
    private int lastWidth = 0, loadedPageCount = 0, thumbnailWidth, thumbnailHeight;
    private ImageFetcher imageFetcher;
    private String baseUrl;
    /**
     * Raw query values taken from the first non-null "query" value of a task 2 or task 5 result;
     * doSearchQuery builds its filter from them.
     */
    private Map queryValues;
    /**
     * Set by newInstance before the arguments are attached; it is kept only in this field, not in
     * the arguments Bundle.
     */
    private MediaQueryFilter searchFilter;
    /**
     * Host callback for bucket clicks; onBucketItemClick calls it without a null check, so set it
     * before any bucket can be clicked or auto-opened.
     */
    private CollectionOnClickListener collectionListener;
    /**
     * The task given to the scroll listener. It is replaced on every onStart and by doSearchQuery.
     */
    private RRAsyncHALContentTask contentTask = null;

    /**
     * Stores the layout resource and service URL under the keys that onCreateView and onCreate
     * read back.
     */
    public static MediaGroupGridFragment newInstance(int layoutId, @NonNull String serviceUrl)
    {
        MediaGroupGridFragment fragment = new MediaGroupGridFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_layout", layoutId);
        args.putString("fragment_base_url", serviceUrl);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Like the two-argument factory, but also gives onStart a filter to apply when no adapter is
     * attached yet.
     */
    public static MediaGroupGridFragment newInstance(int layoutId, @NonNull String serviceUrl, MediaQueryFilter filter)
    {
        MediaGroupGridFragment fragment = new MediaGroupGridFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_layout", layoutId);
        args.putString("fragment_base_url", serviceUrl);
        fragment.setMediaSearchFilter(filter);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Starts task 2 against baseUrl and clears the current list so the result is installed as a
     * new adapter. For example, a second search resets loadedPageCount to 0 and detaches the old
     * adapter before its task runs.
     */
    public void doSearchQuery(String query)
    {
        final int taskId = 2;
        final Class<VodMediaRVAdapter> rraVodMediaAdapter = VodMediaRVAdapter.class;
        final MediaLayoutSelector layoutSelector = new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.media_list_item)
                .addClassView(MediaBucket.class, R.layout.media_list_item);

        // Both VodMedia and MediaBucket rows use media_list_item here, unlike the layout selector
        // in onStart.
        RRAsyncHALContentTask vodAsyncTask = new RRAsyncHALContentTask(rraVodMediaAdapter, this,
                layoutSelector, new BucketListTransform(getActivity()),
                taskId);
        vodAsyncTask.setImageFetcher(imageFetcher);

        // queryValues is set only after a task 5 result has arrived, so the VOD profile is set
        // here. The query is added as a SHOULD term, and results are grouped by series.
        MediaQueryFilter searchFilter = new MediaQueryFilter(queryValues).setProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
        searchFilter.addTerm(SearchTerm.of(query), Logic.SHOULD);
        searchFilter.addTerm(GroupingTerm.SERIES);
        vodAsyncTask.setFilter(searchFilter);

        // Clearing the listeners and nulling mediaAdapter lets the result handler treat the coming
        // result as a first page rather than an appended one.
        loadedPageCount = 0;
        recyclerView.clearOnScrollListeners();
        scrollListener = null;
        recyclerView.setAdapter(null);
        mediaAdapter = null;
        // Set before execute so that the scroll listener created when the result arrives pages
        // through this search task.
        contentTask = vodAsyncTask;
        vodAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
    }

    /**
     * Returns false when no representation came back and true otherwise; only task ids 2 and 5
     * change the list.
     */
    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter adapter, ReadableRepresentation repr)
    {
        super.onAsyncHALContentTaskDone(taskId, adapter, repr);

        boolean status = true;
        // Task 0 with no data is treated as a network failure that ends the whole activity; other
        // empty results are only logged.
        if (repr == null && taskId == 0) {
            Toast.makeText(getActivity(), R.string.error_no_network, Toast.LENGTH_LONG).show();
            getActivity().finish();
            status = false;
        } else if (repr == null) {
            Log.w(logTag, getString(R.string.error_server_no_data));
            status = false;
        } else {
            switch (taskId) {
                case 2:
                    // A search result replaces whatever list is shown.
                    mediaAdapter = null;
                case 5:
                {
                    // Captured once, so later pages or searches never overwrite the first query
                    // values.
                    if (queryValues == null) queryValues = (Map) repr.getValue("query");

                    VodMediaRVAdapter lAdapter = (VodMediaRVAdapter)adapter;
                    // The result is a further page of the adapter already on screen, so only a
                    // refresh is needed.
                    if (lAdapter != null && recyclerView.getAdapter() == lAdapter) {
                        lAdapter.notifyDataSetChanged();
                        loadedPageCount++;
                        // Paging stops after 20 merged pages: the 20th appended page brings
                        // loadedPageCount to 20 and removes the scroll listener.
                        if (loadedPageCount >= 20) {
                            recyclerView.clearOnScrollListeners();
                        }
                    } else {
                        // A result whose adapter differs from the attached one is only installed
                        // while mediaAdapter is null; otherwise it is ignored.
                        if (mediaAdapter == null && lAdapter != null) {
                            mediaAdapter = lAdapter;
                            recyclerView.clearOnScrollListeners();
                            // The listener is bound to contentTask, the task most recently started
                            // by onStart or doSearchQuery.
                            scrollListener = new EndlessScrollListener(contentTask, 10);
                            recyclerView.addOnScrollListener(scrollListener);
                            recyclerView.setAdapter(mediaAdapter);
                            mediaAdapter.setOnClickListener(this);

                            // A single result is opened directly.
                            if (mediaAdapter.getItemCount() == 1) {
                                // A null view tells the click handlers that this call was made by
                                // code, not by a tap.
                                HalResource item = lAdapter.getItem(0);
                                if (item instanceof MediaBucket) {
                                    onBucketItemClick(null, (MediaBucket)item, 0);
                                } else if (item instanceof Media) {
                                    onMediaItemClick(null, (Media)item, 0);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Passes view == null as switchCollectionSelection, so an auto-opened single bucket sends true
     * and a tapped bucket sends false.
     */
    @Override
    public void onBucketItemClick(View view, MediaBucket item, int position)
    {
        new StringBuilder("bucket clicked ").append(item.getName());
        collectionListener.onCollectionClick(item, view == null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // baseUrl comes only from the arguments, so fragments made without newInstance have none.
        baseUrl = getArguments().getString("fragment_base_url");
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);
        // The fetcher is sized to the thumbnail dimensions and handed to every content task this
        // fragment starts.
        imageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), thumbnailWidth, thumbnailHeight);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(getArguments().getInt("fragment_layout"), container, false);
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

        recyclerView = (RecyclerView) view.findViewById(R.id.gridView);
        // A LinearLayoutManager is used, so the grid span branch below is skipped with this
        // manager.
        layoutManager = new LinearLayoutManager(getActivity());

        // One spacing decoration is added per view creation, using the vertical activity margin.
        spaceDecoration = new SpaceDecoration(getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        recyclerView.addItemDecoration(spaceDecoration);

        // GridView span calculation.
        if (layoutManager instanceof GridLayoutManager) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (recyclerView.getWidth() != lastWidth) {
                        lastWidth = recyclerView.getWidth();

                        final int margin = getResources().getDimensionPixelSize(R.dimen.vod_item_margin) * 2;
                        int columns = (recyclerView.getWidth() / (thumbnailWidth + margin));
                        ((GridLayoutManager) layoutManager).setSpanCount(columns);
                        layoutManager.requestLayout();
                    }
                }
            });
        }

        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    /**
     * Only VodMedia opens MovieDetailActivity. A MediaCategory with a collection listener set, and
     * any other Media type, is not acted on.
     */
    @Override
    public void onMediaItemClick(View view, Media item, int position)
    {
        new StringBuilder("Category clicked ").append(item.getName());
        if (collectionListener == null || !(item instanceof MediaCategory)) {
            if (item instanceof VodMedia) {
                Intent movieDetailIntent = new Intent(getActivity(), MovieDetailActivity.class);
                // The adapter position goes in as the item id, next to the item's resource link.
                movieDetailIntent.putExtra("media_item_id", position);
                movieDetailIntent.putExtra("media_item_link", item.getResourceHref());
                startActivity(movieDetailIntent);
            }
        }
    }

    /**
     * Starts a new task 5 on every start and makes it the current contentTask.
     */
    @Override
    public void onStart()
    {
        final int taskId = 5;
        final RRAsyncHALContentTask rraAsync;

        super.onStart();

        // The default row layout is category_item; MediaBucket and VodMedia rows get their own
        // layouts.
        MediaLayoutSelector mediaLLs = new MediaLayoutSelector(R.layout.category_item).addClassView(MediaBucket.class, R.layout.media_list_item).addClassView(VodMedia.class, R.layout.vod_media_list_item);

        // The search filter is applied only while no adapter is attached; otherwise the task runs
        // unfiltered.
        if (recyclerView.getAdapter() == null && searchFilter != null) {
            rraAsync = new RRAsyncHALContentTask(VodMediaRVAdapter.class, this, mediaLLs, new BucketListTransform(getContext()), taskId);
            contentTask = rraAsync;
            rraAsync.setImageFetcher(imageFetcher);
            rraAsync.setFilter(searchFilter);
            rraAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
        } else {
            rraAsync = new RRAsyncHALContentTask(VodMediaRVAdapter.class, this, mediaLLs, new BucketListTransform(getContext()), taskId);
            contentTask = rraAsync;
            rraAsync.setImageFetcher(imageFetcher);
            rraAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl);
        }
    }

    /**
     * Must be set before a bucket is clicked or a single bucket result is auto-opened.
     */
    public void setCollectionOnClickListener(CollectionOnClickListener gridFragmentCallbacks)
    {
        this.collectionListener = gridFragmentCallbacks;
    }

    public void setMediaSearchFilter(MediaQueryFilter filter)
    {
        this.searchFilter = filter;
    }

    /**
     * Implemented by the host to react to bucket selection; the flag is true when the fragment
     * opened the bucket itself.
     */
    public interface CollectionOnClickListener
    {
        void onCollectionClick(MediaBucket item, boolean switchCollectionSelection);
    }
}
