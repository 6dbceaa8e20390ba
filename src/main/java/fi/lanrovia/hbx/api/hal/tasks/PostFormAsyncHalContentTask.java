/*
 * Posts a single form with a HalReader created on the background thread and records the reader's
 * response code.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;
import android.support.annotation.NonNull;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;

/**
 * Async task posting a single {@link IntentForm}. When no response is received the error
 * response of the {@link HalReader} is kept as the task result instead.
 */
public class PostFormAsyncHalContentTask extends AsyncHALContentTaskBase<IntentForm> {
    private static String logTag = PostFormAsyncHalContentTask.class.getSimpleName();
    private static String intentContentRel = "xrtv:intent-content";
    private IntentForm form;

    public PostFormAsyncHalContentTask(@NonNull Context context, int taskID) {
        super(context, taskID);
    }

    public PostFormAsyncHalContentTask(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    @Override
    protected Void doInBackground(IntentForm... forms) {
        mHalReader = new HalReader(mContext, "xrtv");

        // More than one form is rejected before anything is sent; with no forms nothing is sent,
        // and mTaskRR falls through to the error response below.
        if (forms.length > 1) {
            throw new IllegalStateException("Only one form may be posted at a single time");
        }
        for (IntentForm f : forms) {
            form = f;
            mTaskRR = mHalReader.sendForm(form);
        }
        // Read once after the loop, so it reflects the single post, or whatever the fresh reader
        // reports when no form was given.
        mLastResponseCode = mHalReader.getResponseCode();

        if (mTaskRR == null) {
            mTaskRR = mHalReader.getErrorResponseRR();
        }

        return null;
    }
}
