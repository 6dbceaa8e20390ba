/*
 * Shared base for the HAL async tasks. It ties each task to a callbacks object, and subclasses
 * perform the requests in doInBackground, leaving mHalReader, mTaskRR and mLastResponseCode set.
 * On the UI thread, onPreExecute and onPostExecute report start and completion by task ID, and
 * onCancelled reports cancellation. onPostExecute also warns when no response arrived, then hands
 * mTaskRR to the callbacks and drops the task's references.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.kled.R;

import java.util.Arrays;
import java.util.List;

/**
 * Params is the type passed to execute, such as paths, links or forms; the background work returns
 * nothing and results travel through the protected fields.
 */
public abstract class AsyncHALContentTaskBase<Params> extends AsyncTask<Params, Void, Void> {
    public static final List SKIP_NULL_CHECK_TASKS = Arrays.asList(
            R.id.async_task_create_playback_session,
            R.id.async_task_fetch_menu
    );
    private static final String logTag = AsyncHALContentTask.class.getSimpleName();
    private Object[] params;

    /**
     * Callbacks that ignore every event and report false on completion, for running a task where
     * nothing needs notifying; it only supplies the context.
     */
    public static class DummyAsyncHALContentTaskCallbackHandler implements AsyncHALContentTaskBaseCallbacks {

        private final Context context;

        public DummyAsyncHALContentTaskCallbackHandler(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void onAsyncHALContentTaskCanceled(int taskID) {

        }

        @Override
        public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter contentList, ReadableRepresentation taskRR) {
            return false;
        }

        @Override
        public void onPreExecuteAsyncHALContentTask(int taskID) {

        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void registerOnFinishedListener(AsyncHALContentTaskBase callback) {

        }
    }

    public interface AsyncHALContentTaskBaseCallbacks {
        void onPreExecuteAsyncHALContentTask(int taskID);
        boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter contentList, ReadableRepresentation taskRR);
        void onAsyncHALContentTaskCanceled(int taskID);
        Context getContext();
        void registerOnFinishedListener(AsyncHALContentTaskBase callback);
    }

    protected AsyncHALContentTaskBaseCallbacks mCallbacks;
    protected Context mContext;
    protected final int mTaskID;
    protected HalReader mHalReader;
    protected ReadableRepresentation mTaskRR;
    /**
     * Stays 0 until a subclass stores the reader's code there.
     */
    protected int mLastResponseCode = 0;

    /**
     * The context itself must implement the callbacks interface, otherwise construction fails with
     * a ClassCastException; the new task then registers itself with it.
     */
    public AsyncHALContentTaskBase(@NonNull Context context, int TaskID) {
        mContext = context;
        try {
            mCallbacks = (AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement AsyncHALContentTaskCallbacks.");
        }
        mTaskID = TaskID;
        mCallbacks.registerOnFinishedListener(this);
    }

    public AsyncHALContentTaskBase(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int TaskID) {
        mContext = callbacks.getContext();
        mCallbacks = callbacks;
        mTaskID = TaskID;
        mCallbacks.registerOnFinishedListener(this);
    }

    /**
     * Copies the context, task ID, last result and callbacks from another task; unlike the other
     * constructors it does not register the copy with the callbacks.
     */
    public AsyncHALContentTaskBase(@NonNull AsyncHALContentTaskBase asyncHALContentTaskBase) {
        mContext = asyncHALContentTaskBase.getContext();
        mTaskID = asyncHALContentTaskBase.getTaskID();
        mTaskRR = asyncHALContentTaskBase.getTaskRR();
        mCallbacks = asyncHALContentTaskBase.getCallbacks();
    }

    public AsyncHALContentTaskBaseCallbacks getCallbacks() {
        return mCallbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public int getLastResponseCode() {
        return mLastResponseCode;
    }

    public int getTaskID() {
        return mTaskID;
    }

    public ReadableRepresentation getTaskRR() {
        return mTaskRR;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        String sb = "Task cancelled " + mTaskID;
        mCallbacks.onAsyncHALContentTaskCanceled(mTaskID);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        String sb = "Task cancelled: " + mTaskID;
        mCallbacks.onAsyncHALContentTaskCanceled(mTaskID);
    }

    /**
     * Needs mHalReader to have been set by the subclass's doInBackground, since the response code
     * is read from it here.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        Log.v(logTag, "Post execute");

        // -1 means no response was received at all
        if ( mHalReader.getResponseCode() == -1) {
            // Only a DataAccessActivity context gets a centred toast, and a Service context only
            // logs, with the recorded params; other contexts get neither.
            if (mContext instanceof DataAccessActivity) {
                Toast toast =
                        Toast.makeText(mContext,
                                R.string.error_no_network,
                                Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                String message = mContext.getString(R.string.error_no_network);
                Log.w(logTag, "Activity: " + message);
            } else if (mContext instanceof Service) {
                String message = mContext.getString(R.string.error_no_network);
                StringBuilder sb = new StringBuilder();
                sb.append("Service: ")
                        .append(message)
                        .append(", response code: ")
                        .append(mHalReader.getResponseCode())
                        .append(", params: ")
                        .append(params == null ? "" : Joiner.on(", ").join(params));

                Log.w(logTag, sb.toString());
            }
        }
        /**
         * Invoking callbacks will trigger update of UI state
         */
        mCallbacks.onAsyncHALContentTaskDone(mTaskID, null, mTaskRR);
        super.onPostExecute(aVoid);
        // Cleared after the callback, so callbacks must take taskRR from the argument; getTaskRR
        // returns null afterwards.
        mTaskRR = null;
        mHalReader = null;
    }

    @Override
    protected void onPreExecute() {
        mCallbacks.onPreExecuteAsyncHALContentTask(mTaskID);
        Log.v(logTag, "Pre execute");
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Params... HAL_PATHs) {
        // Stores the params only for the no-network log in onPostExecute; subclasses that do not
        // call super leave params null and the log shows none.
        params = HAL_PATHs;
        return null;
    }
}
