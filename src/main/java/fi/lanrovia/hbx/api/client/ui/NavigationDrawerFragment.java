/*
 * Runs the app's navigation drawer: it lists menu entries in a ListView, wires a DrawerLayout and
 * ActionBarDrawerToggle to the toolbar, and reports taps to the host activity. The host must be
 * both a NavigationDrawerCallbacks and a DataAccessActivity, and it must call setUp after the view
 * exists. Menu entries are loaded by an async task whose result is installed through
 * setListViewAdapter. That task is started again when the drawer is opened with an empty list,
 * because opening invalidates the options menu. A shared preference records whether the user has
 * ever opened the drawer.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.MenuItemArrayAdapter;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncTask;
import fi.lanrovia.hbx.api.hal.transform.GenericListTransform;
import fi.lanrovia.hbx.api.hal.transform.Transform;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.hbx.api.provider.MainMenu;

public class NavigationDrawerFragment extends DataAccessFragment {

	public final String											TAG													= NavigationDrawerFragment.class.getSimpleName();

	/**
	 * Key for the selected position in the saved-state bundle written by onSaveInstanceState.
	 */
	private static final String									STATE_SELECTED_NAVIGATION_DRAWER_POSITION	= "selected_navigation_drawer_position";
	/**
	 * Shared-preference key; true once the user has opened the drawer at least once.
	 */
	private static final String									PREF_USER_LEARNED_DRAWER					= "navigation_drawer_learned";

	private NavigationDrawerCallbacks							callbacks;
	private ActionBarDrawerToggle								drawerToggle;

	private DrawerLayout										drawerLayout;
	private ListView											drawerListView;
	private View												fragmentContainerView;

	/**
	 * Only ever written to the saved-state bundle; no code here changes it from 0.
	 */
	private int													currentSelectedPosition								= 0;
	/**
	 * True when onCreate received a saved state, so setUp does not auto-open the drawer after a
	 * configuration change.
	 */
	private boolean												fromSavedInstanceState;
	private boolean												userLearnedDrawer;

	private int													menuIconSize;
	protected ImageFetcher										mImageFetcher;

	/**
	 * Adapter currently attached to drawerListView; null until a menu has been loaded.
	 */
	private MenuItemArrayAdapter								menuAdapter;

	/**
	 * Same object as the attached activity, kept under its DataAccessActivity type for service
	 * URLs and the custom action bar.
	 */
	private DataAccessActivity									dataAccessActivity;

	public NavigationDrawerFragment() { }

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	public void getMenu() {
		getMenu(R.string.hal_menu, R.string.xrtv_menu_node);
	}

	/**
	 * Loads the menu from the service URL, asking for the node named by nodeStringRes. The two
	 * arguments are resource ids, and they pick both the request and the fallback chain handled in
	 * onPostExecute.
	 */
	public void getMenu(final int menuStringRes, final int nodeStringRes) {

		final RRAsyncTask loadMenuTask = new RRAsyncTask(
				MenuItemArrayAdapter.class, dataAccessActivity,
				new MediaLayoutSelector(R.layout.menu_item),
				new GenericListTransform(getString(nodeStringRes),
						Transform.TRANSFORM_NOOP),
				R.id.async_task_fetch_menu) {

			@Override
			protected final void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected final void onPostExecute(Void result) {

				super.onPostExecute(result);

				final MenuItemArrayAdapter adapter = (MenuItemArrayAdapter) getDataAdapter();

				// Chain of results: a null adapter on the first resource pair retries once with
				// the alternative pair. A null adapter there installs the built-in static menu. A
				// non-empty adapter is installed. An empty adapter leaves the current list as it
				// is. The retry uses a different resource id, so the recursion stops after one
				// step.
				if (adapter == null && R.string.hal_menu == menuStringRes) {
					// fall back to the alternative menu resource
					getMenu(R.string.hal_menus, R.string.xrtv_menu);
				} else if (adapter == null) {
					setListViewAdapter(new MenuItemArrayAdapter(mContext,
							new MediaLayoutSelector(R.layout.menu_item),
							MainMenu.staticMainMenu, mImageFetcher));
				} else if (adapter.getCount() > 0) {
					setListViewAdapter(adapter);
				}
			}
		};

		loadMenuTask.setImageFetcher(mImageFetcher);
		// Runs on the thread-pool executor, so the menu load does not wait behind other AsyncTasks
		// on the serial executor.
		loadMenuTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				HttpClientHelper.getServiceUrl(dataAccessActivity),
				getString(menuStringRes));
	}

	/**
	 * Returns null for any position outside 0 to count minus 1, for example -1 or count itself.
	 */
	public HbxMenuItem getMenuItemAt(final int position) {
		if (position < 0 || position >= menuAdapter.getCount())
			return null;
		return menuAdapter.getItem(position);
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null
				&& drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the drawer can swap the action bar menu
		// and title.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
		try {
			dataAccessActivity = (DataAccessActivity) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(
					"Activity must be of type DataAccessActivity");
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle only exists when setUp created it, so the event is forwarded only while the
		// menu feature is enabled and a toggle is present.
		if (getResources().getBoolean(R.bool.enable_menu)) {
			if (drawerToggle != null) {
				drawerToggle.onConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null) {
			fromSavedInstanceState = true;
		}

		// The same pixel size is used for the icon width and height, so the fetcher decodes square
		// icons.
		this.menuIconSize = getResources().getDimensionPixelSize(
				R.dimen.image_menu_icon_size);

		mImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(),
				menuIconSize, menuIconSize);
		((DataAccessActivity) getActivity()).registerImageFetcher(mImageFetcher);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		// Only while the drawer is open: the global menu and the menu headline replace the
		// activity's actions. An empty drawer starts a menu load here, which is how the first load
		// is usually triggered.
		if (drawerLayout != null && isDrawerOpen()) {

			inflater.inflate(R.menu.global, menu);
			final ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.android_headline_menu);

			if (menuAdapter == null || menuAdapter.getCount() == 0)
				getMenu();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		drawerListView = (ListView) rootView.findViewById(R.id.navigation_drawer_list);
		// On each tap the row is unchecked, the drawer is closed, and the position is forwarded.
		// The null checks cover taps that arrive after onDetach cleared the callbacks or before
		// setUp set the layout.
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (null != drawerListView) {
					drawerListView.setItemChecked(position, false);
				}
				if (null != drawerLayout) {
					drawerLayout.closeDrawer(fragmentContainerView);
				}
				if (null != callbacks) {
					callbacks.onNavigationDrawerItemSelected(position);
				}
			}
		});

		// Reattaches any adapter loaded before this view was (re)created. The value is null on
		// first creation.
		setListViewAdapter(menuAdapter);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a tap after detach does not reach a destroyed activity.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Lets the toggle consume the home/hamburger press. Any other item goes to the superclass.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(menuItem)) {
			return true;
		} else
			return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION, currentSelectedPosition);
	}

	public void redrawMenu() {
		if (null != menuAdapter) {
			menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Precondition: onCreateView has run, since drawerListView is used without a null check.
	 */
	public void setListViewAdapter(final MenuItemArrayAdapter adapter) {
		drawerListView.setAdapter(adapter);
		this.menuAdapter = adapter;
	}

	/**
	 * Does nothing unless the menu feature flag is on or the activity has no identifier. Otherwise
	 * it takes the container view by fragmentId and enables the action bar home button. It then
	 * builds the drawer toggle, optionally opens the drawer for first-time users, and registers
	 * the toggle as the drawer listener.
	 */
	public void setUp(final int fragmentId,
					  final DrawerLayout drawerLayout,
					  final Toolbar toolbar) {

		if (getResources().getBoolean(R.bool.enable_menu)
				|| Strings.isNullOrEmpty(((DataAccessActivity) getActivity())
						.getIdentifier())) {

			fragmentContainerView = getActivity().findViewById(fragmentId);
			this.drawerLayout = drawerLayout;
			this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
					GravityCompat.START);

			final ActionBar actionBar = getActionBar();
			if (null != actionBar) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
			if (getResources().getBoolean(R.bool.enable_menu)
					|| Strings.isNullOrEmpty(((DataAccessActivity) getActivity())
							.getIdentifier())) {

				drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
						toolbar, R.string.android_navigation_drawer_open, R.string.android_navigation_drawer_close) {
					@Override
					public final void onDrawerClosed(final View drawerView) {
						super.onDrawerClosed(drawerView);
						// Drawer events can arrive after the fragment is detached, when
						// getActivity would return null.
						if (!isAdded()) {
							return;
						}

						// Rebuilds the options menu so onCreateOptionsMenu drops the drawer-only
						// menu and title.
						getActivity().invalidateOptionsMenu();
						if (null != dataAccessActivity.getCustomActionBar()) {
							dataAccessActivity.getCustomActionBar().resetActionbarBackground();
						}
					}

					@Override
					public final void onDrawerOpened(final View drawerView) {
						super.onDrawerOpened(drawerView);
						if (!isAdded()) {
							return;
						}

						// The learned flag is written only once, on the first opening ever, and
						// apply() saves it asynchronously.
						if (!userLearnedDrawer) {
							userLearnedDrawer = true;
							PreferenceManager.getDefaultSharedPreferences(getActivity())
									.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
						}

						getActivity().invalidateOptionsMenu();
						if (null != dataAccessActivity.getCustomActionBar()) {
							dataAccessActivity.getCustomActionBar().setSolidActionbar();
						}
					}
				};

				if (getResources().getBoolean(R.bool.enable_learn_drawer)) {
					// Auto-opens only on a genuine first launch, not when the fragment is restored
					// from saved state.
					if (!userLearnedDrawer && !fromSavedInstanceState) {
						this.drawerLayout.openDrawer(fragmentContainerView);
					}
				}

				// Posted so that syncState runs after the DrawerLayout has restored its open or
				// closed state, and the indicator matches it.
				this.drawerLayout.post(new Runnable() {
					@Override
					public final void run() {
						drawerToggle.syncState();
					}
				});

				this.drawerLayout.addDrawerListener(drawerToggle);
			}
		}
	}

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

}
