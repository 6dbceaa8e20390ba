package fi.lanrovia.hbx.api.hal.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;

import com.bumptech.glide.Glide;
import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.CustomActionBar;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.NavigationDrawerFragment;
import fi.lanrovia.hbx.api.client.ui.PushIntentFragment;
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity;
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base activity for screens that load HAL content through AsyncHALContentTaskBase tasks. It tracks
 * those tasks and keeps the logged-in flag in step with shared preferences and saved instance
 * state. It also wires up the navigation drawer, the optional custom action bar and the cast
 * session.
 */
public abstract class DataAccessActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
    private final static String logTag = DataAccessActivity.class.getSimpleName();

    public static final int LOGIN_REQUEST_ID  = 1000; // Constant for onActivityResult status
    public static final int GMS_AVAILABILITY_REQUEST_ID = 1001; // Constant for the GooglePlayServices availability intent

    protected ReadableRepresentation mActivityRR = null;
    protected PushIntentFragment mPushIntentFragment = null; /* Responsible for handling drag and drop */
    protected NavigationDrawerFragment mNavigationDrawerFragment; /* Fragment managing the behaviors, interactions and presentation of the navigation drawer. */
    /**
     * Holds only AsyncHALContentTaskBase instances, since every reader casts to that type.
     * Copy-on-write lets registerOnFinishedListener remove entries while iterating over this same
     * list.
     */
    protected CopyOnWriteArrayList mAsyncTasks; /* List of all async task running */
    protected List mImageFetcherList; /* All the imageFetchers used by this activity */
    protected HalResourceTransformFactory mHalResourceTransformFactory = null;
    protected PlaybackStarterDelegate mPlaybackStarter;
    public CharSequence mTitle;
    protected Adapter mDataSource = null; /* The default datasource for a project has the type Adapter. */
    protected ProgressDialog waitDialog = null;

    protected boolean showWaitSpinner = false;

    /* Used when we know the rel id for specific use in the app.*/
    private String identifier = "";

    /**
     * Set when LoginActivity is started and cleared in onActivityResult for LOGIN_REQUEST_ID,
     * whatever the result code.
     */
    private boolean loginScreenShowing = false; /* Prevents having multiple of the login screen showing at once */
    private boolean loggedIn = false; /* Flag holding the logged in state */

    protected CastContext mCastContext;
    protected SessionManagerListener mSessionManagerListener;
    private CastSession castSession;
    private SessionManager sessionManager;
    private Toolbar toolbar;
    private CustomActionBarBase customActionBar;

    /**
     * Starts the login screen ie. onboarding
     */
    private void showLoginScreen()
    {
        // Both onPostCreate and onAsyncHALContentTaskDone can request login. The flag stops a
        // second LoginActivity from being started before the first returns its result.
        if(loginScreenShowing == false) {
            loginScreenShowing = true;
            startActivityForResult(new Intent(DataAccessActivity.this, LoginActivity.class),LOGIN_REQUEST_ID);
        }
        else {
            Log.i(logTag, "Login screen already showing");
        }
    }

    /**
     *  Applies the actionbar configuration
     */
    private void applyActionBarStyle() {

        ActionBar actionBar = getSupportActionBar();

        // Setup custom layout
        TypedValue customActionBarLayout = new TypedValue();
        getTheme().resolveAttribute(R.attr.customActionbarLayout, customActionBarLayout, true);

        // The plain action bar is styled only when the theme gives no custom layout. When it does,
        // the CustomActionBar created in onCreate takes over.
        if(actionBar != null && customActionBarLayout.resourceId == 0) {
            actionBar.setTitle(mTitle);
            actionBar.setDisplayUseLogoEnabled(true);

            // configure background color
            TypedValue customBackgroundValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.customActionbarBackground, customBackgroundValue, true);

            // A resourceId of 0 means the theme leaves the attribute unset, so the bundled
            // actionbar_background drawable is used instead.
            if (customBackgroundValue.resourceId != 0)
                actionBar.setBackgroundDrawable(getResources().getDrawable(customBackgroundValue.resourceId));
            else
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    /**
     * Stores the current flag under "LOGGED_IN_VALUE", the key that onCreate and
     * loggedInHasChanged read back. Call it only after loggedIn has been updated.
     */
    private void saveLoggedInState()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DataAccessActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LOGGED_IN_VALUE", loggedIn);
        editor.apply();
    }

    public boolean getActivityHasMenu()
    {
        // && binds tighter than ||, so MainActivity always has the menu. Any other activity needs
        // enable_menu set and a non-empty identifier taken from its intent settings.
        return getClass().getName().equals(MainActivity.class.getName()) ||
               getResources().getBoolean(R.bool.enable_menu) && !Strings.isNullOrEmpty(getIdentifier());
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    public CustomActionBarBase getCustomActionBar()
    {
        return customActionBar;
    }

    /**
     * Get identifier representing the content of the activity. Eg. the rel in the dataobject
     * @return identifier for activity
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Get last response code from the given async task
     *
     * @param taskId that should map to the taskId given when registering the task using registerOnFinishedListener
     * @return last response code or -1 if the given taskId was not found
     */
    public int getLastResponseCodeForTask( int taskId )
    {
        // Returns the code of the first matching task. Tasks registered through
        // registerOnFinishedListener leave at most one entry per id, so this is the latest one.
        for (Object its : mAsyncTasks)
        {
            AsyncHALContentTaskBase asyncTask = (AsyncHALContentTaskBase) its;

            if ( asyncTask.getTaskID() == taskId )
            {
                return asyncTask.getLastResponseCode();
            }
        }

        // -1 is never an HTTP status, so callers can tell a missing task from a real response. In
        // onAsyncHALContentTaskDone it never triggers the login screen.
        Log.e(logTag, "Task with id '" + taskId + "' was not found");
        return -1;
    }

    /**
     * Get task object associated with the given id. This id should correspond with the id given when
     * initializing the task
     *
     * @param taskId that should map to the taskId given when registering the task using registerOnFinishedListener
     * @return Task activityTaskObject associated with the id or null if none is found
     */
    public AsyncHALContentTaskBase getTaskObjectForId( int taskId )
    {
        for (Object its : mAsyncTasks)
        {
            AsyncHALContentTaskBase asyncTask = (AsyncHALContentTaskBase) its;

            if ( asyncTask.getTaskID() == taskId )
            {
                return asyncTask;
            }
        }

        return null;
    }

    /**
     * Get list of tasks corresponding to the given id. This id should correspond with the id given when
     * initializing tasks which may be the same for multiple tasks.
     *
     * @param taskId that should map to the taskId given when registering the task using registerOnFinishedListener
     * @return AsyncHALContentTaskBase activityTaskObjects associated with the id or an empty list is none is found
     */
    public List getTaskObjectListForId( int taskId )
    {
        // A fresh list on every call; an id with no tasks yields an empty list, never null.
        List taskObjects = new LinkedList();

        for (Object its : mAsyncTasks)
        {
            AsyncHALContentTaskBase asyncTask = (AsyncHALContentTaskBase) its;

            if ( asyncTask.getTaskID() == taskId )
            {
                taskObjects.add(asyncTask);
            }
        }

        return taskObjects;
    }

    protected abstract void initData();

    /**
     * Returns the logged in state
     *
     * @return logged in state
     */
    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    /**
     * Check if the stored logged in state differs from the current one. If so and the user is
     * logged in, the data and the drawer menu are reloaded.
     */
    public boolean loggedInHasChanged()
    {
        boolean stateChanged;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DataAccessActivity.this);
        boolean loginState = preferences.getBoolean("LOGGED_IN_VALUE", false);
        // Compares the in-memory flag with the stored one. onActivityResult calls this before
        // saveLoggedInState, so the stored value is still the previous one. For example, stored
        // false and a successful login gives a change and a reload; stored true and a cancelled
        // login gives a change but no reload.
        stateChanged = loggedIn != loginState;

        // Only a transition into the logged-in state reloads data and the drawer menu. A
        // transition out of it is just reported.
        if( stateChanged && loggedIn )
        {
            initData(); // reset and loads the Hal startpoint structure and context token

            if(mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.getMenu(); // reload drawer menu
            }
        }

        return stateChanged;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST_ID) {
            // Cleared for every result code so that a later showLoginScreen can open the screen
            // again.
            loginScreenShowing = false;
            switch (resultCode) {
                case LoginActivity.RESULT_OK:
                    // behaviour on successful login
                    loggedIn = true;
                    break;
                case LoginActivity.RESULT_CANCELED:
                    // user has cancelled login or it has failed
                    loggedIn = false;
                    finish();
                    break;
                default:
                    break;
            }

            // Must run before saveLoggedInState. Once the stored value equals loggedIn, no change
            // is seen, and initData and the menu reload would be skipped.
            loggedInHasChanged();
            saveLoggedInState();

            // Any result that leaves loggedIn false closes this activity. That includes unexpected
            // result codes when the user was not logged in before.
            if(!loggedIn) {
                finish();
            }
        }
    }

    public void onAsyncHALContentTaskCanceled(int taskId)
    {
        waitDialog.dismiss();
    }

    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter activityTask, ReadableRepresentation returnedRR)
    {
        if( waitDialog.isShowing() )
            waitDialog.dismiss();

        // Invoked only if return object from the api is null
        if(returnedRR == null &&
           (getLastResponseCodeForTask(taskId) == 200 || getLastResponseCodeForTask(taskId) == 401) &&
           !AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskId))
        {
            // Default behaviour is to show the login screen. If another behaviour is to desirable this can be
            // modified in this method of the individual DataAccessActivity implementations.
            // The logged-out state is stored first, so a successful login is seen as a change and
            // reloads the data and the drawer menu.
            loggedIn = false;
            saveLoggedInState();
            showLoginScreen();
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyActionBarStyle();

        // The drawer and custom action bar are set up again after a configuration change only when
        // both exist. The drawer menu is fetched only when logged in.
        if ( customActionBar != null && mNavigationDrawerFragment != null )
        {
            // Set up the drawer
            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout),
                    toolbar);

            if(isLoggedIn()) {
                mNavigationDrawerFragment.getMenu();
            }

            customActionBar.setupActionBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These are created before super.onCreate, so they already exist when anything called
        // during super.onCreate reaches this activity.
        waitDialog = new ProgressDialog(this, R.style.AuraProgressDialog);
        mAsyncTasks = new CopyOnWriteArrayList();
        mImageFetcherList = new ArrayList();

        mSessionManagerListener = new CastSessionListener();

        mPlaybackStarter = new PlaybackStarterDelegate(getContext(), this);

        super.onCreate(savedInstanceState);

        // Reset on every creation; setActivityTitle below fills it from the intent when
        // "activity_identifier" is present.
        identifier = "";
        loginScreenShowing = false;

        applyActionBarStyle();
        // Saved instance state takes precedence over preferences. With neither, the default is
        // false, so a fresh install starts logged out and onPostCreate shows the login screen.
        if(savedInstanceState != null && savedInstanceState.containsKey(("LOGGED_IN_VALUE"))) {
            loggedIn = savedInstanceState.getBoolean("LOGGED_IN_VALUE");
        }
        else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            loggedIn = preferences.getBoolean("LOGGED_IN_VALUE", false);
        }

        // Setup custom layout
        TypedValue customActionBarLayout = new TypedValue();
        getTheme().resolveAttribute(R.attr.customActionbarLayout, customActionBarLayout, true);

        // customActionBar is created only for a theme with a custom layout. Every later use checks
        // it for null.
        if(customActionBarLayout.resourceId != 0) {
            customActionBar = new CustomActionBar(this);
            customActionBar.setupActionBar();
        }

        setActivityTitle(getIntent());

        mHalResourceTransformFactory = new HalResourceTransformFactory(this);

        int GMS_AVAILABILITY = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // Without Play Services the cast setup below is skipped and sessionManager stays null.
        // onResume, onPause and onCreateOptionsMenu check for that.
        if ( GMS_AVAILABILITY != ConnectionResult.SUCCESS )
        {
            GoogleApiAvailability.getInstance().showErrorNotification(this, GMS_AVAILABILITY);

            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    this,
                    GMS_AVAILABILITY,
                    GMS_AVAILABILITY_REQUEST_ID,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // If the Google Play services ApK is still not available, finish the activity.
                            finish();
                        }
                    });
            errorDialog.show();
        }
        else if ( getResources().getBoolean(R.bool.enable_cast) == true )
        {
            // Only reached when Play Services is available and enable_cast is set.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            mCastContext = CastContext.getSharedInstance(this);
            castSession = mCastContext.getSessionManager().getCurrentCastSession();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        // Only restore the action bar if the drawer is not showing. Otherwise, let the drawer
        // decide what to show in the action bar.
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
            restoreActionBar();
        }

        // The cast button is added only when the inflated menu actually contains the media route
        // item.
        if( getResources().getBoolean(R.bool.enable_cast) == true &&
            sessionManager != null &&
            menu.findItem(R.id.media_route_menu_item) != null)
        {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),menu, R.id.media_route_menu_item);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateSupportNavigateUpTaskStack( @NonNull TaskStackBuilder builder )
    {
        super.onCreateSupportNavigateUpTaskStack(builder);
    }

    @Override
    protected void onDestroy()
    {
        for (Object iit : mImageFetcherList)
        {
        }

        if ( waitDialog.isShowing() )
            waitDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        HbxMenuItem menuItem = mNavigationDrawerFragment.getMenuItemAt(position);

        // After signOut the handler goes on, so a sign-out item that also names a link activity
        // starts that activity as well.
        switch (menuItem.getType()) {
            case SIGN_OUT:
                signOut();
                break;
        }

        String mainActivityname = menuItem.getLinkActivity();
        if(mainActivityname != null ) {
            try {
                // getLinkActivity must hold a fully qualified class name. An unknown name is only
                // printed and nothing starts.
                Class<?> mainActivity = Class.forName(mainActivityname);
                Intent intent = new Intent(DataAccessActivity.this, mainActivity);
                // REORDER_TO_FRONT brings an existing instance of the target forward instead of
                // creating a new one. That instance then gets the settings bundle through
                // onNewIntent.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra( "activity_settings_array", menuItem.getSettingsBundle());
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Cleared first so that an intent without "activity_identifier" does not keep the previous
        // identifier. getActivityHasMenu just below depends on it.
        identifier = "";
        setActivityTitle(intent);

        if( getActivityHasMenu() )
        {
            /* Fetch the mNavigation fragment if it is null */
            if (mNavigationDrawerFragment == null)
            {
                mNavigationDrawerFragment = (NavigationDrawerFragment)
                        getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            }

            /* If we now have a navigation drawer, redraw the menu items */
            if ( mNavigationDrawerFragment != null )
            {
                mNavigationDrawerFragment.redrawMenu();
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_voice_control:
                Intent intent = new Intent(this, VoiceControlActivity.class);
                intent.putExtra("show_device_selector_ui", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case android.R.id.home:
                // With a drawer menu, home goes to super for the drawer toggle. Without one it
                // acts as back and finishes the activity.
                if ( getActivityHasMenu( ) )
                    return super.onOptionsItemSelected(item);
                else // show back button instead of menu icon
                    finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The listener is removed while paused and re-added in onResume, which also refreshes
        // castSession.
        if( sessionManager!=null ) {
            sessionManager.removeSessionManagerListener(mSessionManagerListener);
            castSession = null;
        }

        super.onPause();

        if( customActionBar != null )
            customActionBar.onPause();

        if ( isFinishing() )
        {
            for (Object iit : mImageFetcherList)
            {
            }
        }
    }

    /** Called to start running the main and side menu initialization */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        boolean castEnabled = getResources().getBoolean(R.bool.enable_cast);

        if (toolbar != null)
            setSupportActionBar(toolbar);

        // The drawer is only looked up for activities passing getActivityHasMenu. Its menu is
        // fetched only when logged in, because loggedInHasChanged fetches it after a later login.
        if( getActivityHasMenu() )
        {
            /* Fetch the drawer fragment */
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

            // Set up the drawer
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.setUp(
                        R.id.navigation_drawer,
                        (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

                if (isLoggedIn() )
                    mNavigationDrawerFragment.getMenu();
            }
        }

        /* We always want the home indicator to be visible */
        if( getSupportActionBar() != null )
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* If the project uses drag and drop fetch the fragment doing the magic */
        if ( getResources().getBoolean(R.bool.enable_push_gesture) == true )
        {
            mPushIntentFragment = (PushIntentFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentDropTargets);
        }

        // Runs last, after the drawer and action bar are set up. The outcome arrives in
        // onActivityResult.
        if(!isLoggedIn()) {
            showLoginScreen();
        }
    }

    public void onPreExecuteAsyncHALContentTask(int taskId) {
    }

    @Override
    protected void onResume()
    {
        if( sessionManager != null ) {
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(mSessionManagerListener);
        }

        super.onResume();

        if( customActionBar != null )
            customActionBar.onResume();

        for (Object iit : mImageFetcherList)
        {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Same key that onCreate reads, so the flag survives recreation even before preferences
        // are written.
        state.putBoolean("LOGGED_IN_VALUE", loggedIn);
    }

    public void onSectionAttached(String titleResource)
    {
        ActionBar ab = getSupportActionBar();

        mTitle = titleResource;

        ab.setTitle(mTitle);
    }

    @Override
    protected void onStop()
    {
        // Every tracked task is cancelled with interruption on each stop, including when moving to
        // the background. Tasks stay in the list, so their ids and response codes can still be
        // looked up.
        for (Object its : mAsyncTasks)
        {
            ((AsyncHALContentTaskBase) its).cancel(true);
        }

        super.onStop();
    }

    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        switch (level)
        {
            // Running levels only trim Glide. TRIM_MEMORY_BACKGROUND also cancels EPG tasks and
            // drops program data. Levels not listed, such as TRIM_MEMORY_MODERATE and
            // TRIM_MEMORY_COMPLETE, do nothing.
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
                Glide.get(this).trimMemory(level);
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Glide.get(this).trimMemory(level);
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                Glide.get(this).trimMemory(level); // Clear caches
                break;
            case TRIM_MEMORY_BACKGROUND:
                Glide.get(this).trimMemory(level);
                EPGService.runCancelAllTasks(this);
                EPGService.runClearAllProgramData(this);
                break;
            default:
                break;
        }
    }

    public void registerImageFetcher(ImageFetcher ttb)
    {
        mImageFetcherList.add(ttb);
    }

    /* Each New AsyncHALContentTaskBase must register with this, used for lifecycle management.
       When a new AsyncHALContentTaskBase starts the first thing it does is run this call back.
       This call back registration for AsyncHALContentTaskBase is trying to kill any existing Tasks with the same Id.
       Killing a task means remove it from the list.
    */
    public void registerOnFinishedListener( AsyncHALContentTaskBase anAsyncTask )
    {
        // The copy-on-write iterator walks a snapshot, so removing inside the loop is allowed and
        // the new task is never visited. Any task with the same id is dropped from the list,
        // running or not, but it is not cancelled. Other ids are dropped only once FINISHED. For
        // example, [A id1 running, B id2 finished, C id3 running] plus D id1 leaves [C, D].
        for (Object its : mAsyncTasks)
        {
            AsyncHALContentTaskBase anotherAsyncTask = (AsyncHALContentTaskBase) its;

            if ( anotherAsyncTask.getTaskID() == anAsyncTask.getTaskID()  )
            {
                mAsyncTasks.remove(anotherAsyncTask);
            }
            else { // remove all other finished tasks
                if (anotherAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
                    mAsyncTasks.remove(anotherAsyncTask);
            }
        }

        mAsyncTasks.add(anAsyncTask);
    }

    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /* An android specific way of setting the activity title. */
    protected void setActivityTitle(Intent intent)
    {
        // Get the activity configuration settings from the intent.
        Bundle activitySettings = intent.getBundleExtra("activity_settings_array");

        // Look if we have the activity name attributes set
        if( activitySettings!= null && activitySettings.containsKey("activity_name") ) {
            mTitle = activitySettings.getString("activity_name");
        }
        else {
            // Without "activity_name" the activity's own title is used.
            mTitle = getTitle();
        }

        // Look if we have the activity rel defined
        if (activitySettings!= null && activitySettings.containsKey("activity_identifier") ) {
            // Overwritten only when the key is present; onNewIntent clears identifier before
            // calling this.
            identifier = activitySettings.getString("activity_identifier");
        }

        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setTitle(mTitle);
    }

    public void signOut()
    {
        // The flag is persisted first so the relaunched app reads logged-out state and shows the
        // login screen.
        loggedIn = false;

        saveLoggedInState();

        HalReader hr = new HalReader(this);
        hr.removeContextToken("xrtv");

        HttpClientHelper.deleteCache();
        EPGService.runCancelAllTasks(this);
        EPGService.runClearAllData(this);
        ImageFetcherHelper.clearCache(this);

        // Relaunch the application after the caches have been cleared.
        Context context = getBaseContext();
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK together with NEW_TASK removes the current task's activities and starts the
        // launch activity as the root of a new task.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
    }

    /**
     * Keeps castSession current and redraws the options menu so the cast button follows the
     * session. Start and resume store the session, failures and end only redraw, and the remaining
     * events are ignored.
     */
    final class CastSessionListener implements SessionManagerListener
    {
        private CastSessionListener()
        {
        }

        public final void onSessionEnded(Session session, int error) { DataAccessActivity.this.invalidateOptionsMenu(); }

        public final void onSessionEnding(Session session) {}

        public final void onSessionResumeFailed(Session session, int error) { DataAccessActivity.this.invalidateOptionsMenu(); }

        public final void onSessionResumed(Session session, boolean wasSuspended) { this.setCastSession( (CastSession) session ); }

        public final void onSessionResuming(Session session, String sessionId) {}

        public final void onSessionStartFailed(Session session, int error) { DataAccessActivity.this.invalidateOptionsMenu(); }

        public final void onSessionStarted(Session session, String sessionId) { this.setCastSession( (CastSession) session ); }

        public final void onSessionStarting(Session session) {}

        public final void onSessionSuspended(Session session, int reason) {}

        // utilities
        private void setCastSession(CastSession session )
        {
            DataAccessActivity.this.castSession = session;
            DataAccessActivity.this.invalidateOptionsMenu();
        }
    }
}
