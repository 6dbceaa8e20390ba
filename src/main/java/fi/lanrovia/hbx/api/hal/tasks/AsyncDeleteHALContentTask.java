/*
 * Sends a DELETE request for the href of each given link in turn, using a HalReader created fresh
 * on the background thread, and stops after the current link once the task is cancelled. Only the
 * result and response code of the last request are kept in mTaskRR and mLastResponseCode, which
 * the base class then reports through its callbacks.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.hal.HalReader;

public class AsyncDeleteHALContentTask extends AsyncHALContentTaskBase<Link> {
    public static final String TAG = AsyncDeleteHALContentTask.class.getSimpleName();

    public AsyncDeleteHALContentTask(@NonNull Context context, int taskID) {
        super(context, taskID);
    }

    public AsyncDeleteHALContentTask(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    @Override
    protected Void doInBackground(Link... LINKs) {
        Log.v(TAG, "Do in background");
        mHalReader = new HalReader(mContext, "xrtv");

        if ( !isCancelled() ) {
            for (Link LINK: LINKs) {
                mTaskRR = mHalReader.getHal(HalReader.RequestMethod.DELETE, LINK.getHref());
                mLastResponseCode = mHalReader.getResponseCode();

                if ( isCancelled() ) {
                    break;
                }
            }
        }

        return null;
    }
}
