package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;

public class AsyncHALContentTask extends AsyncHALContentTaskBase<String> {
   private static final String logTag = AsyncHALContentTask.class.getSimpleName();
    protected MediaQueryFilter mFilter;
    protected String mJsonData;

    public AsyncHALContentTask(@NonNull Context context, int taskID) {
        super(context, taskID);
    }

    public AsyncHALContentTask(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    /**
     * Also copies mTaskRR through the base copy constructor. If that is still set, the first path
     * is followed as a rel of it rather than fetched.
     */
    public AsyncHALContentTask(@NonNull AsyncHALContentTask asyncHALContentTask) {
        super(asyncHALContentTask);
        mFilter = asyncHALContentTask.mFilter;
        mJsonData = asyncHALContentTask.mJsonData;
    }

    /**
     * Fetches the given paths in turn with a {@link HalReader}. The first path is posted with
     * mJsonData (taken from mFilter when set) if present, otherwise fetched with GET; each following
     * path is followed as a rel link of the previous result.
     *
     * @param HAL_PATHs first the path of the starting resource, then the rels to follow
     */
    @Override
    protected Void doInBackground(String... HAL_PATHs) {
        // Records the params so the base onPostExecute can log them.
        super.doInBackground(HAL_PATHs);
        Log.v(logTag, "Do in background");
        mHalReader = new HalReader(mContext, "xrtv");
        // A filter overrides any value passed to setJsonData.
        if (mFilter != null) {
            mJsonData = mFilter.toString();
        }

        for (String HAL_PATH : HAL_PATHs) {
            if (mTaskRR == null) {
                if (mJsonData != null) {
                    mTaskRR = mHalReader.postHal(HAL_PATH, mJsonData);
                    // Cleared so that only the first path is posted; rel links are always fetched
                    // through the reader.
                    mJsonData = null; //clear
                } else {
                    mTaskRR = mHalReader.getHal(HAL_PATH);
                }
            } else {
                mTaskRR = mHalReader.getHalFromRelLink(mTaskRR, HAL_PATH);
            }

            mLastResponseCode = mHalReader.getResponseCode();

            // Stops at the first missing result, leaving mTaskRR null and mLastResponseCode from
            // that step.
            if ( mTaskRR == null || isCancelled() ) {
                break;
            }
        }
        return null;
    }

    public void setFilter(@NonNull MediaQueryFilter filter) {
        mFilter = filter;
    }

    public void setJsonData(String jsonData) {
        mJsonData = jsonData;
    }
}
