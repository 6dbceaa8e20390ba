/*
 * List fragment that shows radio channels from an adapter and a paging task that its host hands
 * in. It builds no data itself. Construction arguments from newInstance are read in onCreate and
 * used in onCreateView to inflate the RecyclerView and choose a grid or a vertical list.
 * setContentAdapter and setLoadTask may be called before or after the view exists. They always
 * store their value, and onCreateView applies whatever was stored. onDestroyView detaches both
 * from the view, and onAttach and onDetach swap the callbacks between the host activity and a
 * no-op.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

/**
 * List of radio channels. The host activity loads the channels and hands over the adapter and the
 * load task (for further pages); a click on a channel goes to the host's Callbacks.
 */
public class RadioFragment extends Fragment implements RRRecyclerViewAdapter.OnItemClickListener
{
    private static final String logTag = RadioFragment.class.getSimpleName();

    /*
     * Fragment initialization
     */
    private static final String USE_GRID_LAYOUT = "use_grid_layout_manager";
    /**
     * The layout given under this key is inflated as the whole fragment view. Its root must be a
     * RecyclerView, or the cast in onCreateView throws ClassCastException.
     */
    private static final String ITEM_LAYOUT = "item_layout";

    /*
     * UI references
     */
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /*
     * Local data
     */
    private boolean useGridLayoutManager;
    private int itemLayout;
    /**
     * The adapter and task live in fields so that they outlast a destroyed view and are attached
     * again when onCreateView runs.
     */
    private ChannelMediaRVAdapter contentAdapter;
    private RRAsyncHALContentTask loadTask;

    /*
     * Interface callbacks
     */
    private static Callbacks defaultCallbacks = new Callbacks() {
        // This no-op stands in while no activity is attached, so onMediaItemClick needs no null
        // check.
        @Override
        public void onItemSelected(Media item) {}
    };

    private Callbacks callbacks = defaultCallbacks;	// never null

    /**
     * @param useGridLayoutManager grid of R.integer.tabloid_columns columns, otherwise a vertical list
     * @param itemLayout layout of the fragment: a RecyclerView
     */
    public static RadioFragment newInstance(boolean useGridLayoutManager, int itemLayout) {
        RadioFragment fragment = new RadioFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_GRID_LAYOUT, useGridLayoutManager);
        args.putInt(ITEM_LAYOUT, itemLayout);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets up the endless scroll listener for the given task, or removes it when the task is null.
     */
    private void attachEndlessScroll(RRAsyncHALContentTask task) {
        // Clearing first means repeated calls from onCreateView and setLoadTask never stack
        // several scroll listeners on one view.
        recyclerView.clearOnScrollListeners();
        if (task != null) {
            recyclerView.addOnScrollListener(new EndlessScrollListener(task, 5));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement Callbacks fails at attach time rather than on the first
        // click.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks) context;
    }

    @Override
    public void onBucketItemClick(View view, MediaBucket mediaBucket, int position) {
        // Radio lists hold only channels.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Missing arguments mean the fragment was created without newInstance, so there is no
        // layout to inflate.
        if (arguments == null)
            throw new IllegalStateException("Fragment needs to be initialized through the newInstance method");

        useGridLayoutManager = arguments.getBoolean(USE_GRID_LAYOUT);
        itemLayout = arguments.getInt(ITEM_LAYOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated without attaching it to the container, because the fragment manager
        // adds it.
        View rootView = inflater.inflate(itemLayout, container, false);

        recyclerView = (RecyclerView) rootView;
        recyclerView.setHasFixedSize(true);

        if (useGridLayoutManager) {
            // The column count comes from a resource, so it can differ by configuration.
            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.tabloid_columns));
        } else {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);

        // The activity may have handed over its data before the view existed.
        if (contentAdapter != null) {
            recyclerView.setAdapter(contentAdapter);
        }
        // With a null task this only clears listeners, so a task set to null earlier stays off.
        attachEndlessScroll(loadTask);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // The adapter lives on in contentAdapter, so it is detached from the dying view.
            // Setting recyclerView to null makes the setters only store their values until the
            // next onCreateView.
            recyclerView.clearOnScrollListeners();
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = defaultCallbacks;
    }

    @Override
    public void onMediaItemClick(View view, Media media, int position) {
        // The click goes to the host activity, or to the no-op when the fragment is detached.
        callbacks.onItemSelected(media);
    }

    /**
     * Shows the given channels. Clicks on them are reported to the host's Callbacks.
     */
    public void setContentAdapter(ChannelMediaRVAdapter adapter) {
        contentAdapter = adapter;
        if (contentAdapter != null) {
            // The click listener is set even when there is no view yet. A null adapter is accepted
            // and empties the list if the view exists.
            contentAdapter.setOnClickListener(this);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(contentAdapter);
        }
    }

    /**
     * The task that loaded the channels; scrolling near the end asks it for the next page. Null
     * stops loading further pages.
     */
    public void setLoadTask(RRAsyncHALContentTask task) {
        loadTask = task;
        if (recyclerView != null) {
            // Without a view, only loadTask is stored, and onCreateView attaches it later.
            attachEndlessScroll(loadTask);
        }
    }

    /**
     * A callback interface that all activities containing this fragment must implement.
     */
    public interface Callbacks {
        /**
         * Callback for when a channel has been clicked.
         */
        void onItemSelected(Media item);
    }
}
