package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler.ProgramCallbacks;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment that lists recordings (and buckets of recordings) and optionally offers ordering options.
 */
public class RecordingsListFragment extends DataAccessFragment 
implements View.OnClickListener, OnItemSelectedListener
{
	private static final String logTag = RecordingsListFragment.class.getSimpleName();

	/*
	 * Fragment initialization
	 */
	private static final String BASE_URL = "fragment_base_url";		// where - server - to fetch xrtv data from
	private static final String USE_GRID_LAYOUT = "use_grid_layout_manager";
	private static final String SHOWS_BUCKETS = "fragment_shows_buckets";
	private static final String SHOWS_ORDER_BY = "fragment_show_ordering_options";
	private static final String ITEM_LAYOUT = "item_layout";
	private static final String MEDIA_FILTER = "fragment_media_filter";

	/*
	 * UI references
	 */
	private View rootView;
	private RecyclerView recyclerView;
	@SuppressWarnings("rawtypes")
	private RecyclerView.LayoutManager layoutManager;
	@SuppressWarnings("rawtypes")
	RecordingsMediaExpandableRVAdapter adapter;
	private int pageCount;

	/*
	 * Local data
	 */
	private int itemLayout;
	private Link queryLink;	// XRTV
	@SuppressWarnings("rawtypes")
	private Map queryParams;
	private ArrayList orderingLabels;
	private ArrayList orderingValues;
	private Spinner orderingSpinner;
	private String orderBy;
	/*
	 * Base url for querying the recordings.
	 */
	private String baseUrl;

	private MediaQueryFilter mediaFilter;
	boolean useGridLayoutManager;
	private boolean showsBuckets;
	private boolean showOrderingOptions;
	private int selectedOrderingPosition;
	private String defaultOrdering;
	
	private int activatedPosition = ListView.INVALID_POSITION;

	/*
	 * Interface callbacks
	 */
	private static ProgramCallbacks defaultCallbacks = new ProgramCallbacks() {
		@Override
		public void onItemDetailsSelected(View view, Media flag) {}
		@Override
		public void onItemPlay(Media flag) {}
		@Override
		public void onOpenBucket(MediaBucket bucket) {}
	};

	ProgramCallbacks callbacks = defaultCallbacks;	// assigned default value, so we never need to check, if it's null

	/*
	 * Image loading
	 */
	private ImageFetcher imageFetcher;
	private ImageFetcher channelImageFetcher;

	/*
	 * Async tasks
	 */
	private RRAsyncHALContentTask contentTask = null;

	/**
	 * Sets up the endless scroll listener to given hal fragment task, or removes it when the task is null.
	 * @param halFragmentTask
	 */
	private void attachEndlessScroll(RRAsyncHALContentTask halFragmentTask) {
		// Only one scroll listener is ever attached. Clearing first keeps a replaced task from
		// loading more pages into a list it no longer owns.
		if(halFragmentTask != null) {
			recyclerView.clearOnScrollListeners();
			EndlessScrollListener endlessScrollListener = new EndlessScrollListener(halFragmentTask, 5);
			recyclerView.addOnScrollListener(endlessScrollListener);
		}
		else {
			recyclerView.clearOnScrollListeners();			
		}
	}

	/**
	 * Simple factory method for instantiating a list fragment with a given URI, from which the contents of this list 
	 * will be fetched.
	 * @param baseUrl
	 */
	public static RecordingsListFragment newInstance(String baseUrl, @Nullable MediaQueryFilter mediaFilter, boolean useGridLayoutManager, int itemLayout, boolean showBuckets, boolean showOrderingOptions) {
		// The filter is kept in a field, and in the arguments Bundle as JSON for a fragment that
		// the system recreates. onCreate reads it back only when the field is empty.
		RecordingsListFragment fragment = new RecordingsListFragment();
		Bundle args = new Bundle();
		args.putString(BASE_URL, baseUrl);
		args.putBoolean(USE_GRID_LAYOUT, useGridLayoutManager);
		args.putBoolean(SHOWS_BUCKETS, showBuckets);
		fragment.setMediaFilter(mediaFilter);
		if (mediaFilter != null) {
			args.putString(MEDIA_FILTER, mediaFilter.toString());
		}
		args.putInt(ITEM_LAYOUT, itemLayout);
		args.putBoolean(SHOWS_ORDER_BY, showOrderingOptions);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Clear current data; used when query changes
	 */
	public void clearData() {
		// Resetting to zero restarts the 20-page limit counted in onAsyncHALContentTaskDone.
		pageCount = 0;
    	attachEndlessScroll(null);	// detach endless scroll as new task is created in init();

		// The view may not be created yet when this is called, so it can be null.
		if(recyclerView != null) {
			recyclerView.setAdapter(null);			
		}
		// With the adapter gone, the next result of task id 0 no longer matches the recycler
		// view's adapter. It is then handled as an initial load, not as another page.
		adapter = null;
	}

	public Link getQueryLink() {
		return queryLink;
	}

	/**
	 * Simple initializer method. Loads data using the stored base url, filter and bucket setting.
	 */
	public void init() {
		init(baseUrl, mediaFilter, showsBuckets);
	}

	/**
	 * Load new data from remote. This calls AsyncHALContentTask to do its magic.
	 * @param endpointUrl
	 * @param mediaFilter
	 */
	@SuppressWarnings("unchecked")
	public void init(String endpointUrl, MediaQueryFilter mediaFilter, boolean showsBuckets) {
		// This replaces the stored bucket setting, so a later init() with no arguments reuses it.
		this.showsBuckets = showsBuckets;
		/*
		 *  We use the class, which wraps AsyncHALContentTask to incrementally load list data:
		 */
		contentTask = new RRAsyncHALContentTask(RecordingsMediaExpandableRVAdapter.class, this, 
				new MediaLayoutSelector().addClassView(RecordingProgramMedia.class, 
						R.layout.recording_media_list_item).addClassView(ProgramMedia.class, 
								R.layout.program_media_list_item).addClassView(MediaBucket.class,
										R.layout.recording_media_card_item), 
				new BucketListTransform(getActivity()), 
				0);

		// Task id 0 above is the id that onAsyncHALContentTaskDone switches on. Any other id is
		// ignored there.
		contentTask.setImageFetcher(imageFetcher);

		if(mediaFilter != null) {
			contentTask.setFilter(mediaFilter);
			// The filter object was handed to the task above, so setting the term here still takes
			// effect before execution.
			if(!Strings.isNullOrEmpty(orderBy))
				mediaFilter.setOrderByTerm(orderBy);
		}

		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queuing behind them on the serial default.
		contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpointUrl);	
	}

	/**
	 * Simple wrapper for providing an interface that can be called from activities, which use this fragment to 
	 * request the fragment to update its earlier retrieved content (ie. recording status). 
	 */
	public void notifyDataSetChanged() {
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onAsyncHALContentTaskDone(int callingTaskId, ReadableRepresentationAdapter adapter, ReadableRepresentation rootRepresentation) {
		super.onAsyncHALContentTaskDone(callingTaskId, adapter, rootRepresentation);
		// Results can arrive after the fragment has been detached. Touching the activity, views or
		// resources then is avoided.
		if(isDetached() || getActivity() == null) {
			/*
			 * Fragment is no longer attached, nothing to update.
			 */
			return false;
		}
		// A missing root representation closes the whole activity, unless the task id is listed as
		// exempt from this check.
		if(!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(callingTaskId) && (rootRepresentation == null)) {
			Toast.makeText(getActivity(), R.string.error_server_no_data, Toast.LENGTH_LONG).show();
			getActivity().finish();
			return false;
		}
		switch(callingTaskId) {
		case 0:
			/*
			 * Pagination while on the same list. Program structure didn't change in this list,
			 * so we need to only signal update on the adapter here.
			 */
			RecordingsMediaExpandableRVAdapter rrAdapter = (RecordingsMediaExpandableRVAdapter)adapter;
			if(rrAdapter != null)
				rrAdapter.setChannelImageFetcher(channelImageFetcher);
			// The same adapter instance already being shown means this result is a further page of
			// the current list.
			if(rrAdapter != null && recyclerView.getAdapter() == rrAdapter) {
				this.adapter.notifyDataSetChanged();
				pageCount++;
				// After 20 pages the endless scroll is removed, so no further pages are requested.
				if(pageCount >= 20) {
					attachEndlessScroll(null);
				}
				break;
			}

			/*
			 * Initial page load
			 * Check: not doing anything, if we are not doing the initial setup operations for this activity 
			 * (ie. the server task call returns null) 
			 */
			if(rrAdapter != null) {
				pageCount++;
				// The query link and params are read only from the first response after the
				// fragment is created. Later reloads reuse them.
				if(this.queryLink == null && queryParams == null) {
					queryLink = rootRepresentation.getLinkByRel(this.getString(R.string.xrtv_query_form));
					queryParams = (Map) rootRepresentation.getValue("query");

					/*
					 * Determine current 'order by' setting...
					 */
					MediaQueryFilter mqf = new MediaQueryFilter(rootRepresentation);
					orderBy = mqf.getValueForTerm("order");
					if(!Strings.isNullOrEmpty(orderBy)) {
						// A value above any spinner index keeps the position check in
						// onItemSelected from matching. It also passes the non-negative check
						// below.
						selectedOrderingPosition = 1000;	// avoid invoking onItemSelected in fragment
						orderingSpinner.setVisibility(View.GONE);
					} else {
						/*
						 * Populate the spinner
						 */
						setOrderingOptionsFromRR(rootRepresentation);
						if(this.showOrderingOptions)
							orderingSpinner.setVisibility(View.VISIBLE);
						else
							selectedOrderingPosition = 0;
					}
				}
				// onCreate sets -1, and while it stays negative the adapter is not installed.
				if(selectedOrderingPosition >= 0) {
					this.adapter = rrAdapter;
					recyclerView.setAdapter(this.adapter);

					if(rrAdapter != null) {
						this.adapter.setRecordingButtonClickedListener(new RecordingsMediaExpandableRVAdapter.RecordingButtonClickListener() {

							@Override
							public void recordingButtonClicked(View view, RecordingProgramMedia flag, int clickedResourceId) {
								// For recordings, play buttons go to onItemPlay.
								switch(clickedResourceId) {
								case R.id.button_details:
									callbacks.onItemDetailsSelected(view, flag);
									break;
								case R.id.button_play:
								case R.id.image_button_play:
									callbacks.onItemPlay(flag);
									break;
								default:
									break;
								}
							}

							@Override
							public void programButtonClicked(View view, ProgramMedia flag, int clickedResourceId) {
								// For program media, both details and play buttons go to
								// onItemDetailsSelected.
								switch(clickedResourceId) {
								case R.id.button_details:
									callbacks.onItemDetailsSelected(view, flag);
									break;
								case R.id.button_play:
									callbacks.onItemDetailsSelected(view, flag);
									break;
								default:
									break;
								}
							}

							@Override
							public void bucketMoreButtonClicked(View view, MediaBucket flag) {
								// Note: Bucket is not ProgramMedia, so don't try to play it here...:
								callbacks.onOpenBucket(flag);
							}
						});
					}

					// The task that delivered the first page drives loading of further pages.
					attachEndlessScroll((RRAsyncHALContentTask)getTaskObjectForId(callingTaskId));
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must implement ProgramCallbacks. Failing fast here avoids a ClassCastException
		// later.
		if (!(activity instanceof ProgramCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (ProgramCallbacks) activity;
	}

	@Override
	public void onClick(View v) {
		v.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		// Without arguments, none of the settings below would be defined.
		if(arguments == null)
			throw new IllegalStateException("Fragment needs to be initialized through the newInstance method");

		baseUrl = arguments.getString(BASE_URL);
		if (mediaFilter == null && arguments.containsKey(MEDIA_FILTER)) {
			mediaFilter = new MediaQueryFilter().of(arguments.getString(MEDIA_FILTER));
		}
		showsBuckets = arguments.getBoolean(SHOWS_BUCKETS);
		useGridLayoutManager = arguments.getBoolean(USE_GRID_LAYOUT);
		itemLayout = arguments.getInt(ITEM_LAYOUT);
		// Ordering options default to shown when the key is absent.
		showOrderingOptions = arguments.getBoolean(SHOWS_ORDER_BY, true);

		orderingLabels = new ArrayList<String>();
		orderingValues = new ArrayList<String>();


		int w = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_width);
		int h = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_height);
		int cw = 0;
		int ch = getResources().getDimensionPixelSize(R.dimen.channel_wide_default_width);
		int ch2 = getResources().getDimensionPixelSize(R.dimen.channel_wide_default_height);

		imageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), w, h);
		channelImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), cw, ch2);

		// -1 marks that no ordering position has been chosen yet. The initial-load branch checks
		// this before installing the adapter.
		selectedOrderingPosition = -1;

		defaultOrdering = getResources().getString(R.string.recordings_default_ordering);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*
		 * This is actually a hackish way for saving fragment view state, which guarantees (?) that view is set up and 
		 * initialized exactly once. In many cases this is not a problem, and one can simply instantiate the view
		 * inside the onCreateView:
		 */
		if (rootView != null) {
			// The cached view is returned unchanged, so the recycler view, spinner and listeners
			// are set up only once per fragment instance.
			return rootView;
		} else {
			rootView = inflater.inflate(itemLayout, null, false);
		}

		/*
		 * Set up recycler view with some default parameters
		 */
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recordings_recycler_view);
		orderingSpinner = (Spinner) rootView.findViewById(R.id.mss_spinner);

		/*
		 * Boiler plate code:
		 */
		recyclerView.setHasFixedSize(true);

		// This guard keeps a second layout manager and a duplicate divider from being added.
		if (recyclerView.getLayoutManager() == null) {
			if(useGridLayoutManager) {
				int columnCount = getResources().getInteger(R.integer.tabloid_columns);
				layoutManager = new GridLayoutManager(getActivity(), columnCount);
			}
			else {
				layoutManager = new LinearLayoutManager(getActivity());
				((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
			}
			// The cast also holds for the grid, because GridLayoutManager extends
			// LinearLayoutManager.
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
					recyclerView.getContext(), ((LinearLayoutManager)layoutManager).getOrientation());
			Context wrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
			// getDrawable with a theme argument exists only from API 21.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(
						R.drawable.child_divider, wrapper.getTheme()));
			else
				dividerItemDecoration.setDrawable(
						getContext().getResources().getDrawable(
								R.drawable.child_divider));
			recyclerView.addItemDecoration(dividerItemDecoration);

			recyclerView.setLayoutManager(layoutManager);

			/*
			 * Enable swipe-to-close functionality
			 */
			SwipeDismissRecyclerViewTouchListener listener = new SwipeDismissRecyclerViewTouchListener(
					recyclerView,
					new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {

						@Override
						public boolean canDismiss(int position) {
							// Returning false for every position means swipes never dismiss a row.
							return false;
						}

						@Override
						public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
							// Positions come in descending order, so each removal leaves the
							// remaining indexes valid.
							for (int position : reverseSortedPositions) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
							}
						}
					});

			/*
			 * Boilerplate code end
			 */
				recyclerView.setOnTouchListener(listener);
		}



		return rootView;
	}

	@Override
	public void onDetach() {
		// The no-op defaults absorb clicks and task results that arrive after detaching.
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = defaultCallbacks;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, 
			long id) {
		// Selecting the same position again causes no reload unless an ordering is already set.
		if(orderBy != null || position != selectedOrderingPosition) {
			orderBy = (String) orderingValues.get(position);
			selectedOrderingPosition = position;
			MediaQueryFilter mediaFilter = new MediaQueryFilter(queryParams);
			mediaFilter.setView(MediaQueryFilter.MediaView.FULL);
			// Each reload asks for the full view in pages of 20 items.
			mediaFilter.setLimit(20);
			// Reloading needs the query link from the first response. Until then a selection only
			// records the ordering.
			if(queryLink != null) {
				clearData();
				init(queryLink.getHref(), mediaFilter, showsBuckets);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real position is saved. The restore side checks for the key before reading it.
		if (activatedPosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", activatedPosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(!showOrderingOptions) {
			orderingSpinner.setVisibility(View.GONE);
		}

		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("activated_position")) {
			}
		}

		// When a cached view comes back with its adapter intact, no reload is started.
		if(adapter == null)
			init();
	}

	public void setMediaFilter(MediaQueryFilter mediaFilter) {
		this.mediaFilter = mediaFilter;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean setOrderingOptionsFromRR(ReadableRepresentation mediaRR) {
		// A populated spinner means the options were built already, so they are built only once.
		if(mediaRR == null || orderingSpinner.getCount() > 0)
			return false;

		try {
			List<Map> list = (List)mediaRR.getValue("options");
			Log.d(logTag, "Got options" + list.toString());

			for(Map map : list) {
				if(map.get("name").equals("order")) {
					// Entry 0 is always the "empty" label with a null value, so selecting position
					// 0 means no ordering.
					if(orderBy == null || orderingLabels.isEmpty())  {
						orderingLabels.clear();	// clear the initial value, put default items there instead
						orderingLabels.add(getString(R.string.filter_empty));
						orderingValues.clear();
						orderingValues.add(null);
						//Clear all, use our own.
						List<Map> orderOptions = (List)map.get("options");
						for(Map subItem : orderOptions) {
							orderingValues.add(subItem.get("value"));
							String value = (String) subItem.get("value");
							// The labels list is one entry shorter than the values list at this
							// point, so its size is the new value's index. With options latest and
							// title and orderBy "title", the lists become [empty, latest, title]
							// and the position is 2.
							if(orderBy != null && orderBy.compareTo(value) == 0) {
								selectedOrderingPosition = orderingLabels.size();
							}
							// Known values get localized labels. Any other value is shown as the
							// raw string.
							switch(value) {
							case "latest":
								orderingLabels.add(getString(R.string.order_by_latest));
								break;
							case "title":
								orderingLabels.add(getString(R.string.order_by_title));
								break;
							case "popularity":
								orderingLabels.add(getString(R.string.order_by_popularity));
								break;
							default:
								orderingLabels.add((String) subItem.get("value"));
								break;
							}	
						}
						// Fill spinner with the options from the RR.
						String[] orderByOptions = (String[])orderingLabels.toArray(new String[orderingLabels.size()]);
						ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(),
								android.R.layout.simple_spinner_item, orderByOptions);
						orderingSpinner.setAdapter(spinnerArrayAdapter);  
						orderingSpinner.setSelection(selectedOrderingPosition);
					}
				}
			}
		} catch (RepresentationException e) {
			Log.w(logTag, e.getMessage());
			return false;
		}

		// The listener is attached only after the options were parsed without error. Both false
		// returns above leave the spinner without it.
		orderingSpinner.setOnItemSelectedListener(this);
		return true;
	}

	public void setUseGridLayoutManager(boolean useGridLayoutManager) {
		this.useGridLayoutManager = useGridLayoutManager;
	}
}
