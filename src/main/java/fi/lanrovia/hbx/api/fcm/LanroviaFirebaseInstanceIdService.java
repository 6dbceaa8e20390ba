/*
 * Reports this device's Firebase token to the HAL service whenever the token changes.
 * onTokenRefresh stores the new token in a field and starts an async fetch of the device resource.
 * When that fetch ends, onAsyncHALContentTaskDone checks the response for a notification-token
 * link and passes it to sendRegistrationToServer. That method PUTs a JSON body holding the token
 * to the link's href. The token field is the only state shared between the refresh and the later
 * callback, so it has to be set before getDevice is called.
 */
package fi.lanrovia.hbx.api.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.JsonHelper;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.kled.R;

import java.util.Map;
import java.util.TreeMap;

public class LanroviaFirebaseInstanceIdService
        extends FirebaseInstanceIdService
        implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
    private static final String TAG = LanroviaFirebaseInstanceIdService.class.getName();

    /**
     * Written by onTokenRefresh and read when the device fetch finishes, so the value sent is the
     * token stored most recently.
     */
    private String token;

    /**
     * Hands the task callbacks the application context rather than the service itself.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the serial
     * default executor. The task id is the value onAsyncHALContentTaskDone switches on.
     */
    public void getDevice() {
        AsyncHALContentTask task = new AsyncHALContentTask((Context) this, R.id.async_task_get_device);
        task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                HttpClientHelper.getServiceUrl(this),
                getString(R.string.hal_device)
        );
    }

    /**
     * A canceled device fetch is ignored, so the token is not sent for that refresh.
     */
    @Override
    public void onAsyncHALContentTaskCanceled(final int id) {

    }

    @Override
    public boolean onAsyncHALContentTaskDone(
            final int id, final ReadableRepresentationAdapter adapter, final ReadableRepresentation resp)
    {
        // A null response gives false. Every non-null response gives true, whatever its id.
        if (resp == null) {
            return false;
        }

        switch (id) {
            case R.id.async_task_get_device:
                // Without this check, sendRegistrationToServer would call getHref on a null link,
                // because it looks up the same rel again.
                if (resp.getLinkByRel(getString(R.string.xrtv_notification_token)) != null) {
                    sendRegistrationToServer(resp, token);
                }
                break;
        }

        return true;
    }

    @Override
    public void onPreExecuteAsyncHALContentTask(final int id) {

    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        token = FirebaseInstanceId.getInstance().getToken();

        // Must come after the token is stored, since the callback reads the field.
        getDevice();
    }

    @Override
    public void registerOnFinishedListener(final AsyncHALContentTaskBase task) {

    }

    /**
     * Sends the FCM token to the device's notification token link.
     *
     * @param device The device representation holding the notification token link.
     * @param token The new token.
     */
    public void sendRegistrationToServer(ReadableRepresentation device, String token) {
        // Anonymous task whose doInBackground performs a PUT instead of the base task's behaviour.
        AsyncHALContentTaskBase<String> task = new AsyncHALContentTaskBase<String>((Context) this, R.id.async_task_put_device_token) {
            private Void registerTokenInBackground(String... tokens) {
                super.doInBackground(tokens);

                Log.v(TAG, "Do in background");
                this.mHalReader = new HalReader(this.mContext, "xrtv");

                /*
                 * Method requires two arguments
                 */
                if (tokens.length == 2) {
                    // tokens[0] is the link href and tokens[1] the JSON body, in the order passed
                    // to executeOnExecutor below. Any other argument count leaves mTaskRR and the
                    // response code untouched.
                    this.mTaskRR = this.mHalReader.putHal(tokens[0], tokens[1]);
                    this.mLastResponseCode = mHalReader.getResponseCode();
                }

                // The result travels through mTaskRR and mLastResponseCode, not through the return
                // value.
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected final Void doInBackground(String... params) {
                return registerTokenInBackground(params);
            }
        };

        // One entry keyed "token", so the serialized body has the form {"token":"<value>"}.
        final Map<String, String> tokenParam = new TreeMap<>();
        tokenParam.put("token", token);
        final ObjectMapper mapper = JsonHelper.getObjectMapper();

        try {
            final String json = mapper.writeValueAsString(tokenParam);
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    device.getLinkByRel(getString(R.string.xrtv_notification_token)).
                            getHref(),
                    json
            );
        } catch (final JsonProcessingException e) {
            // On a serialization failure the error is only logged and no request is made.
            Log.e(TAG, e.getMessage());
        }
    }
}
