// Plain stand-in for the Firebase Cloud Messaging API (not served here); holds only the members the app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives push messages. Nothing delivers messages here; a test creates the service and calls
 * onMessageReceived with a RemoteMessage, as the host would.
 */
public class FirebaseMessagingService extends Service {

    /** Called for each message; the default does nothing. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
