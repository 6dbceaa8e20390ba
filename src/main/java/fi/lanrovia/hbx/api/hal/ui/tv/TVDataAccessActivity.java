/*
 * Base activity for the TV screens that puts content behind a login and keeps track of the HAL
 * content tasks it starts. onCreate sets up the wait dialog, the task list and the logged-in flag,
 * which it reads from the saved-instance bundle first and from default shared preferences
 * otherwise. onPostCreate then opens the login screen if that flag is false. The login result
 * updates the flag, stores it under the same preferences key, and then either calls the subclass's
 * initData or finishes. The task callbacks dismiss the wait dialog and find tasks by ID in the
 * copy-on-write list. A task that returns no representation with response code 200 or 401 reopens
 * login, and task ID -1 triggers signOut, which clears tokens, caches and EPG data and restarts
 * the app at its leanback launcher activity.
 */
package fi.lanrovia.hbx.api.hal.ui.tv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Adapter;

import com.bumptech.glide.Glide;
import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.PushIntentFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.tasks.AsyncDeleteHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data access barebones.
 * Android API >= 21
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class TVDataAccessActivity extends Activity implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
    /**
     * Request code passed to startActivityForResult for the login screen and matched again in
     * onActivityResult.
     */
    public static final int LOGIN_REQUEST_ID = 1000;

    private static final String TAG = DataAccessActivity.class.getSimpleName();

    /**
     * Keeps launchLoginScreen from starting a second login activity when several failed tasks
     * report back. It is reset in onCreate and when the login result arrives.
     */
    private boolean loginScreenShowing = false;

    /** The HAL model activity link */
    protected ReadableRepresentation mActivityRR = null;

    /** Push intent handling fragment */
    protected PushIntentFragment mPushIntentFragment = null;

    /** Main list adapter for HAL content. */
    protected Adapter mDataSource = null;

    /** Async task list to keep track of running async tasks. */
    protected CopyOnWriteArrayList mAsyncTasks;

    protected ProgressDialog waitDialog = null;
    protected boolean showWaitSpinner = false;

    /* Image fetchers registered with this activity. */
    protected List mImageFetcherList;


    /**
     * Logged-in state, mirrored in default shared preferences and in the instance bundle under the
     * key LOGGED_IN_VALUE.
     */
    private boolean loggedIn = false;


    public TVDataAccessActivity()
    {
        super();
    }

    /**
     * Scans the tracked tasks and returns the response code of the first task whose ID matches. If
     * none matches, it logs an error and returns -1.
     */
    public int getLastResponseCodeForTask(int id) {
        CopyOnWriteArrayList<AsyncHALContentTaskBase> asyncTasks = mAsyncTasks;
        Iterator<AsyncHALContentTaskBase> iterator = asyncTasks.iterator();
        while (iterator.hasNext()) {
            AsyncHALContentTaskBase current = iterator.next();
            if (current.getTaskID() == id) {
                return current.getLastResponseCode();
            }
        }

        Log.e(TAG,"Task with id '" + id + "' was not found");

        return -1;
    }


    /**
     * startActivityForResult makes onActivityResult receive LOGIN_REQUEST_ID, which is where
     * loginScreenShowing is cleared again.
     */
    private void launchLoginScreen() {

        if (!loginScreenShowing) {
            loginScreenShowing = true;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_ID);
        } else {
            Log.i(TAG, "Login screen already showing");
        }
    }

    /**
     * apply() writes in the background. loggedInHasChanged later reads this value back to notice
     * sign-in or sign-out done by another activity.
     */
    private void saveLoggedInState() {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putBoolean("LOGGED_IN_VALUE", loggedIn);
        prefsEditor.apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the preference so that onCreate can prefer this bundle value after
        // the activity is recreated.
        outState.putBoolean("LOGGED_IN_VALUE", loggedIn);
    }

    /**
     * Method should be implemented by implementors of this class.
     */
    protected abstract void initData();



    /**
     * Find a particular Async task from cache.
     */
    public AsyncHALContentTaskBase getTaskObjectForId(int id) {

        // Returns only the first match, or null if none matches. A CopyOnWriteArrayList iterator
        // walks a snapshot, so tasks registered during the scan do not disturb it.
        Iterator<AsyncHALContentTaskBase> iterator = mAsyncTasks.iterator();
        while (iterator.hasNext()) {
            AsyncHALContentTaskBase current = iterator.next();
            if (current.getTaskID() == id) {
                return current;
            }
        }
        return null;
    }

    public List getTaskObjectListForId(int id) {
        // Collects every tracked task with the given ID in list order. The result is an empty list
        // when nothing matches.
        List<AsyncHALContentTaskBase> returnValue = new LinkedList<>();
        CopyOnWriteArrayList<AsyncHALContentTaskBase> asyncTasks = mAsyncTasks;
        Iterator<AsyncHALContentTaskBase> iterator = asyncTasks.iterator();
        while (iterator.hasNext()) {
            AsyncHALContentTaskBase current = iterator.next();
            if (current.getTaskID() == id) {
                returnValue.add(current);
            }
        }
        return returnValue;
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId,ReadableRepresentationAdapter rrAdapter,ReadableRepresentation rr) {

        // Any finished task closes the shared wait dialog, whichever task showed it.
        if(waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // A null representation with code 200 or 401 is treated as a lost login. The login screen
        // opens at most once while it is still showing.
        if (rr == null) {
            // check the http response code from the request we've done previously...
            if (getLastResponseCodeForTask(taskId) == 200
                    || getLastResponseCodeForTask(taskId) == 401) {
                launchLoginScreen();
            }
        }
        switch (taskId) {
            // Task ID -1 is the device-delete task started by signOutAndUnassignDevice. Its
            // completion finishes the sign-out whether or not it returned data.
            case -1:
                signOut();
                break;
            default:break;
        }

        return true;
    }

    @Override
    public void onAsyncHALContentTaskCanceled(int taskId) {
        waitDialog.dismiss();
    }

    @Override
    public void onPreExecuteAsyncHALContentTask(int id) {

    }

    /**
     * An earlier task with the same ID is replaced, and any other task in the FINISHED state is
     * pruned, so the list does not grow with completed tasks.
     */
    @Override
    public void registerOnFinishedListener(AsyncHALContentTaskBase taskBase) {
        // COW list allows removal while iterating.
        Iterator<AsyncHALContentTaskBase> iterator = mAsyncTasks.iterator();
        while (iterator.hasNext()) {
            AsyncHALContentTaskBase current = iterator.next();
            if (current.getTaskID() == taskBase.getTaskID()) {
                mAsyncTasks.remove(current);
            } else {
                if(current.getStatus() == AsyncTask.Status.FINISHED) {
                    mAsyncTasks.remove(current);
                }
            }
        }
        // Added only after pruning, so the new task cannot be removed by its own ID check.
        mAsyncTasks.add(taskBase);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any task can report back, because the task callbacks use waitDialog
        // without a null check.
        waitDialog = new ProgressDialog(this);

        // to keep track of running async tasks...
        mAsyncTasks = new CopyOnWriteArrayList();

        // Setup the imageFetcher list
        this.mImageFetcherList = new ArrayList<>();

        loginScreenShowing = false;

        // After recreation the bundle value wins. On a fresh start the stored preference decides,
        // and it defaults to false, so a first launch requires login.
        if (savedInstanceState != null && savedInstanceState.containsKey("LOGGED_IN_VALUE")) {
            loggedIn = savedInstanceState.getBoolean("LOGGED_IN_VALUE");
        } else {
            loggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGGED_IN_VALUE", false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has completed, so the login activity starts only once
        // the subclass has finished setting up.
        if (!isLoggedIn()) {
            launchLoginScreen();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }


    /**
     * Compares the in-memory flag with the stored preference. If they differ, it calls initData
     * (when the stored value is true), adopts the stored value and returns true. Example: flag
     * false and preference true means initData runs, the flag becomes true and the method returns
     * true.
     */
    public boolean loggedInHasChanged() {

        boolean loggedInHasChanged = false;

        boolean loggedInTmp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGGED_IN_VALUE", false);

        if (loggedIn != loggedInTmp) {
            loggedInHasChanged = true;
        }

        if (loggedInHasChanged) {
            if (loggedInTmp) {
                initData();
            }
            loggedIn = loggedInTmp;
        }
        return loggedInHasChanged;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a login or sign-out that happened while this activity was in the background.
        loggedInHasChanged();

        for( Object obj : mImageFetcherList) {
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
            for( Object obj : mImageFetcherList) {
            }
        }
    }



    @Override
    protected void onDestroy() {
        for( Object obj : mImageFetcherList) {
        }

        // cancel running async tasks
        for (AsyncTask task : (CopyOnWriteArrayList<AsyncTask>) mAsyncTasks) {
            // cancel(true) interrupts each tracked task and makes AsyncTask skip onPostExecute, so
            // no completion callback reaches the destroyed activity.
            task.cancel(true);
        }
        super.onDestroy();
        // Dismissing the dialog here keeps its window from outliving the activity.
        if(waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }


    /**
     * Handle activityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN_REQUEST_ID:

                // Cleared for any result code so that a later failed task can open login again.
                loginScreenShowing = false;

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        loggedIn = true;
                        initData();
                        break;
                    case Activity.RESULT_CANCELED:
                        loggedIn = false;
                        // finish() only schedules the close, so execution continues and the false
                        // flag is still saved below.
                        finish();
                        break;
                    default:break;
                }

                // Other result codes leave loggedIn unchanged. The flag is saved in every case,
                // and if it is still false the activity finishes.
                saveLoggedInState();

                if (!loggedIn) {
                    finish();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Registers an image fetcher with this activity.
     */
    public void registerImageFetcher(ImageFetcher imageFetcher)
    {
        // The list is created in onCreate, so fetchers can only be registered after that.
        this.mImageFetcherList.add(imageFetcher);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyDown: keyCode=" + keyCode + " event=" + event);
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);
        // The MODERATE case falls through into the LOW case. The BACKGROUND level also cancels EPG
        // tasks and drops program data.
        switch(level) {

            case TRIM_MEMORY_RUNNING_MODERATE:
                Glide.get(this).trimMemory(level);
                // falls through
            case TRIM_MEMORY_RUNNING_LOW:
                Glide.get(this).trimMemory(level);
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Glide.get(this).trimMemory(level);
                break;
            case TRIM_MEMORY_BACKGROUND:
                Glide.get(this).trimMemory(level);
                // also drop EPG tasks and program data
                EPGService.runCancelAllTasks(TVDataAccessActivity.this);
                EPGService.runClearAllProgramData(TVDataAccessActivity.this);
                break;
            default:
                break;
        }
    }


    /**
     * The flag is stored as false before the restart, so the relaunched activity reads false from
     * preferences and shows login.
     */
    public void signOut() {

        loggedIn = false;
        saveLoggedInState();

        HalReader halReader = new HalReader(this);
        halReader.removeContextToken("xrtv");
        HttpClientHelper.deleteCache();
        // delete() also uninstalls the cache; a new empty one keeps caching for the restarted app.
        HttpClientHelper.initHttpCache(getApplicationContext());
        EPGService.runCancelAllTasks(this);
        EPGService.runClearAllData(this);

        // let's restart the app by going to the main activity.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        // Looks up this package's leanback launcher activity. If none resolves, no restart happens
        // and only the state above is cleared.
        intent.setPackage(getBaseContext().getPackageName());
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        if (!infos.isEmpty()) {
            ActivityInfo activity = infos.get(0).activityInfo;
            // CLEAR_TASK together with NEW_TASK throws away the current back stack, so the app
            // starts again from its launcher activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(activity.packageName, activity.name);
            startActivity(intent);
        }
    }


    /**
     * With a link, the deletion runs as task -1 and signOut follows from
     * onAsyncHALContentTaskDone. Without a link, sign-out runs at once.
     */
    public void signOutAndUnassignDevice(Link linkToDeviceResource) {

        // if the URL to be deleted is null, we will end up with null pointer exception, so
        // let's check that url is not null, else just perform the rest of the signout procedure.
        if (linkToDeviceResource != null) {

            // ID -1 is the case that onAsyncHALContentTaskDone maps to signOut once the delete
            // finishes.
            AsyncDeleteHALContentTask task = new AsyncDeleteHALContentTask((Context) this, -1);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkToDeviceResource);
        } else {
            Log.w(TAG, "signOut: Device link is null, not deleting device resource");
            signOut();
        }
    }
}
