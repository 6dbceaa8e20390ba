/*
 * A drop target that, when pushed, starts a session-creation task in the background against the
 * href of the given link.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.os.AsyncTask;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class IntentPushEventListener extends AbstractPushEventListener {

    private Link link;

    public IntentPushEventListener(DataAccessActivity activity, Link link) {
        super(activity);
        this.link = link;

    }

    /**
     * The context is cast to the task callbacks, so the activity passed in must implement them or
     * this throws ClassCastException. With a null link the task is built but never run.
     */
    @Override
    protected void onPush() {

            // Instantiate the task that pushes the link to the device
            SessionCreateAsyncHALContentTask task = new SessionCreateAsyncHALContentTask((AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks)getContext(), R.id.async_task_push_to_device);
            // The request body is set to an empty JSON string before execution.
            task.setJsonData("");

            // Execute the task on the thread pool
            if (link != null)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.getHref());
    }

}
