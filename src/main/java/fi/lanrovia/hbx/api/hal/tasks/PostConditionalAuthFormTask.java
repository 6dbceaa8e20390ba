package fi.lanrovia.hbx.api.hal.tasks;

import android.content.Context;
import android.support.annotation.NonNull;

import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;

import java.net.HttpURLConnection;

public class PostConditionalAuthFormTask extends PostFormAsyncHalContentTask {

    public PostConditionalAuthFormTask(@NonNull Context context, int taskID) {
        super(context, taskID);
    }

    public PostConditionalAuthFormTask(@NonNull AsyncHALContentTaskBaseCallbacks callbacks, int taskID) {
        super(callbacks, taskID);
    }

    @Override
    protected Void doInBackground(IntentForm... intentForms) {
        // Posts the form. On failure mTaskRR holds the reader's error response instead.
        super.doInBackground(intentForms);

        /**
         * Access token received from server, pass it over to be stored by HalReader
         * when the HTTP response code is OK
         */
        if (HttpURLConnection.HTTP_OK == getLastResponseCode()) {
            mHalReader.storeContextToken(mHalReader.getHost(), (String) mTaskRR.getProperties().get("access_token"), true);
        }

        return null;
    }
}
