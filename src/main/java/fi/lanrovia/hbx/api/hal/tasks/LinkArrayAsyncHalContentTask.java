/*
 * Runs the inherited path fetch, then, if a rel is set and a final resource was reached, collects
 * that resource's links under the rel and adds them all to mDataAdapter.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;

import fi.lanrovia.hbx.api.hal.LinkArrayAdapter;

import java.util.List;

public class LinkArrayAsyncHalContentTask extends AsyncHALContentTask {
    protected final String mDataAdapterRel;
    protected int mLayoutResourceID;
    protected LinkArrayAdapter mDataAdapter;
    protected List mDataList;

    public LinkArrayAsyncHalContentTask(Context context,
                                        int layoutResourceID,
                                        String dataAdapterRel,
                                        int taskID) {
        super(context, taskID);
        mLayoutResourceID = layoutResourceID;
        mDataAdapterRel = dataAdapterRel;
    }

    @Override
    public Void doInBackground(String... HAL_PATHs) {
        super.doInBackground(HAL_PATHs);
        // Skipped when cancelled or when the fetch chain ended with a null result, for example
        // after a failed rel lookup.
        if (!isCancelled() && mDataAdapterRel != null && mTaskRR != null) {
            mDataList = mTaskRR.getLinksByRel(mDataAdapterRel);
            mDataAdapter.addAll(mDataList);
        }
        return null;
    }
}
