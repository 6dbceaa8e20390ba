// Plain stand-in for the Firebase Instance ID API (not served here); holds only the members the app calls.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told when the instance token changes. Nothing here calls it (FirebaseInstanceId has no
 * Context to reach the service); a test creates the service and calls onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {

    /** Called after the token changed; the default does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
