/*
 * Requests a playback session and records where it lives. After the base task's background work, a
 * 500 response whose error message mentions a POST request method causes one repeat of the work
 * with the JSON body cleared. The final response code then selects the session location: the
 * reader's redirect target for 303, or a link from the returned representation for 201.
 * populateSessionConstraints turns the same returned representation into a Bundle and attaches it
 * to an Intent.
 */
package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints;
import fi.lanrovia.kled.R;

import java.util.Map;

public class SessionCreateAsyncHALContentTask extends AsyncHALContentTask {

    private final static String TAG = SessionCreateAsyncHALContentTask.class.getSimpleName();

    private String redirectLocation;

    private Map sessionProperties;

    public static final String HAL_KEY_CONSTRAINTS = "constraints";

    public static final String HAL_KEY_SESSION_RESOURCE = "sessionLink";

    /**
     * Intent extra key under which populateSessionConstraints stores the constraints Bundle.
     */
    public static final String ARG_SESSION_BUNDLE = "session_constraint_bundle";

    public SessionCreateAsyncHALContentTask(AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    @Override
    protected Void doInBackground(String... params) {
        super.doInBackground(params);

        // When the server rejects the request method, retry once without JSON data
        if (getLastResponseCode() == 500 && mHalReader.getErrorResponseRR() != null) {
            String errorMsgProperty = "message";
            String message = (String)mHalReader.getErrorResponseRR().getValue(errorMsgProperty, "");
            // String.matches must match the whole message, so the text has to start with "Request
            // method" and contain "POST" after it.
            if (message.matches("Request method.*POST.*")) {
                // Clearing the JSON data before rerunning makes the retry go out without a body.
                // It happens at most once, since there is no loop.
                setJsonData(null);
                super.doInBackground(params);
            }
        }
        // These checks see the response of the retry when one ran. For any other code,
        // redirectLocation keeps its previous value, null on a fresh task.
        if (getLastResponseCode() == 303 ) {
            redirectLocation = mHalReader.getRedirectLocation();
        } else if (getLastResponseCode() == 201) {
            // 201 takes the href of the link whose relation is the playback-URI string resource in
            // the returned representation.
            redirectLocation = mTaskRR.getLinkByRel(mContext.getString(R.string.hal_link_playback_uri)).getHref();
        }

        return null;
    }

    /**
     * Reads mTaskRR, so call it after the task has run. The Bundle is both returned and put into
     * the intent under ARG_SESSION_BUNDLE.
     */
    public Bundle populateSessionConstraints(@NonNull Intent intent) {
        Bundle intentExtras = intent.getExtras();

        Bundle sessionConstraints = fi.lanrovia.hbx.api.mediaplayer.SessionConstraints.populateSessionConstraints(mTaskRR);
        intent.putExtra(ARG_SESSION_BUNDLE, sessionConstraints);
        return sessionConstraints;
    }

    public String getRedirectLocation() {
        return redirectLocation;
    }
    public Map getSessionProperties() {
        return sessionProperties;
    }
}
