package fi.lanrovia.hbx.api.hal.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 *
 *   A DataAccessFragment is responsible for retrieving data from the HBX server.
 *
 * */

public class DataAccessFragment extends Fragment implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
    protected static final String TAG = DataAccessFragment.class.getSimpleName();

    /**
     * Fragment version of the activity's task tracking. It differs in when tasks are cancelled and
     * in doing nothing when a task finishes.
     */
    protected ReadableRepresentation mFragmentRR = null;

    /* List of all async task running */
    protected CopyOnWriteArrayList mAsyncTasks;

    /* List of all the imageFetchers used by this fragment */
    protected List mImageFetcherList;

    protected HalResourceTransformFactory mHalResourceTransformFactory = null;

    protected PlaybackStarterDelegate mPlaybackStarter;

    /* Get last response code from the given async task
     *
     * @param taskId that should map to the taskId given when registering the task using registerOnFinishedListener
     * @return last response code or -1 if the given taskId was not found
     */
    public int getLastResponseCodeForTask( int taskId )
    {
        // Returns the first match; registration leaves at most one task per id.
        for (Object its : mAsyncTasks)
        {
            AsyncHALContentTaskBase asyncTask = (AsyncHALContentTaskBase) its;

            if ( asyncTask.getTaskID() == taskId )
                return asyncTask.getLastResponseCode();
        }

        Log.e(TAG, "Task with id '" + taskId + "' was not found");
        // -1 is never an HTTP status, so it marks an id that is not in the list.
        return -1;
    }

    /* Get task object associated with the given id. This id should correspond with the id given when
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
                return asyncTask;
        }

        return null;
    }

    /* Get list of tasks corresponding to the given id. This id should correspond with the id given when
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
                taskObjects.add(asyncTask);
        }

        return taskObjects;
    }

    public void onAsyncHALContentTaskCanceled(int taskId)
    {
        // Default
    }

    /**
     * Ignores the result, including a null body. Unlike the activity, no login screen is shown;
     * subclasses override this to use the data.
     */
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter activityTask, ReadableRepresentation returnedRR)
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so task lookup or registration before onCreate finds no list.
        // Copy-on-write lets registerOnFinishedListener remove entries while iterating.
        mAsyncTasks = new CopyOnWriteArrayList();
        mImageFetcherList = new ArrayList();

        mHalResourceTransformFactory = new HalResourceTransformFactory( getActivity() );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mPlaybackStarter = new PlaybackStarterDelegate(getContext(), this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Tasks are cancelled here and when the host activity is finishing. Unlike the activity, a
        // plain stop or pause leaves them running.
        for (Object its : mAsyncTasks)
        {
            ((AsyncHALContentTaskBase) its).cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if ( getActivity().isFinishing() )
        {
            for (Object its : mAsyncTasks)
            {
                ((AsyncHALContentTaskBase) its).cancel(true);
            }
        }
    }

    public void onPreExecuteAsyncHALContentTask(int taskId)
    {
        // Default
    }

    public void onResume()
    {
        super.onResume();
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
        // Same rule as the activity: the loop walks a snapshot, a same-id task is dropped whatever
        // its state, and other ids are dropped only once FINISHED.
        for (Object its : mAsyncTasks)
        {
            AsyncHALContentTaskBase anotherAsyncTask = (AsyncHALContentTaskBase) its;

            if ( anotherAsyncTask.getTaskID() == anAsyncTask.getTaskID() )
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
}
