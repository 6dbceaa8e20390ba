/*
 * Handles incoming Firebase messages in two independent steps, and one message can trigger both. A
 * data payload whose "data" entry is a JSON string with action "play-media" starts playback of its
 * "content" value. A notification payload is shown as a system notification that opens
 * MainActivity. onCreate chooses the playback delegate once, based on whether the app runs on a TV
 * device.
 */
package fi.lanrovia.hbx.api.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.tv.AndroidTvPlaybackStarterDelegate;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase;
import fi.lanrovia.kled.R;

import java.io.IOException;
import java.util.Map;

public class LanroviaFirebaseMessagingService extends FirebaseMessagingService
{
    public static final String TAG = LanroviaFirebaseMessagingService.class.getName();
    /**
     * One static mapper is shared by every message. Jackson's ObjectMapper can be shared for
     * reading once it is configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Set in onCreate, which the Android service lifecycle runs before any onMessageReceived.
     */
    private PlaybackStarterDelegateBase playbackStarter;

    @Override
    public void onCreate() {
        super.onCreate();

        // TV devices get the Android TV delegate. All other devices get the generic delegate with
        // a dummy callback handler.
        if (AndroidTvUtil.isTVDevice(getApplicationContext())) {
            playbackStarter = new AndroidTvPlaybackStarterDelegate(getApplicationContext());

        } else {
            playbackStarter = new PlaybackStarterDelegate(
                    getApplicationContext(),
                    new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(
                            getApplicationContext()
                    )
            );
        }
    }

    /**
     * Starts playback for a "play-media" data payload and shows a notification
     * for a notification payload.
     *
     * @param message RemoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        if (message.getData().size() > 0 && message.getData().containsKey("data")) {
            try {
                // The "data" value is a JSON string in its own right and is parsed again into a
                // raw Map.
                final Map<String, String> messageData = objectMapper.readValue(
                        message.getData().get("data"), Map.class
                );

                final String action = messageData.get("action");
                final String content = messageData.get("content");

                // Any other action, or a missing one, is ignored.
                if (action != null && action.equals("play-media")) {
                    // Example: a "data" value of {"action":"play-media","content":"X"} builds a
                    // Link with rel "content" and href X. The return value of createPlaybackIntent
                    // is discarded here.
                    playbackStarter.createPlaybackIntent(new Link(null, "content", content));
                }

            } catch (IOException ex) {
                // Malformed JSON is logged, and the notification step below still runs.
                Log.w(TAG, "Failed to read data", ex);
            }
        }

        // Show the notification payload, if any.
        if (message.getNotification() != null) {
            final String messageBody = message.getNotification().getBody();

            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP clears any activities above an existing MainActivity and brings it to the
            // front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT makes this PendingIntent usable only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT
            );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The title is fixed, and only the body comes from the message.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_device)
                    .setContentTitle("GCM Message")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the notification ID is fixed at 0, each new notification replaces the one
            // shown before.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        }
    }
}
