/*
 * Hands Firebase messages and a token refresh to the app's own services, each found by
 * Host.eventService through the intent action it handles. It checks the activity started, the
 * notification posted and the device registered on the StandIn server. The playback tests send a
 * play-media data message naming a channel URL and wait for the application to record a started
 * activity. The token test polls the server's devices resource until it lists the current token.
 */
package fi.lanrovia.hbx.api.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.UiModeManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;

/** Push messages and the push token, handed to the app's services as the host would. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playMediaDataMessageStartsPlaybackOfThatChannel() throws Exception {
        String channel = StandIn.pointAppAtServer(true).getBaseUrl() + "/api/xrtv/media/channels/one";
        assertEquals(VideoActivity.class.getName(), playbackOnPushOf(channel).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "television")
    public void onATelevisionPlayMediaStartsTheTvPlayback() throws Exception {
        // The UiModeManager is set to television as well as the resource qualifier, so both report
        // a television.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        String channel = StandIn.pointAppAtServer(true).getBaseUrl() + "/api/xrtv/media/channels/one";
        assertEquals(PlaybackActivity.class.getName(), playbackOnPushOf(channel).getComponent().getClassName());
    }

    private Intent playbackOnPushOf(String href) throws Exception {
        LanroviaFirebaseMessagingService service = (LanroviaFirebaseMessagingService) Host.eventService("com.google.firebase.MESSAGING_EVENT");
        // The payload is a JSON string under the data key, with action play-media and the href as
        // its content.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data",
                "{\"action\":\"play-media\",\"content\":\"" + href + "\"}"), null));
        // peek waits without consuming the intent, so the next line still receives it.
        Host.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent playback = shadowOf(app).getNextStartedActivity();
        // The channel href must arrive unchanged as the stream_id extra.
        assertEquals(href, playback.getStringExtra("stream_id"));
        return playback;
    }

    @Test
    public void notificationMessagePostsANotificationOpeningMain() throws Exception {
        LanroviaFirebaseMessagingService service = (LanroviaFirebaseMessagingService) Host.eventService("com.google.firebase.MESSAGING_EVENT");
        // The message carries no data, only a notification body.
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("New episodes tonight")));
        // The notification is read under id 0, so the service must post it with that id.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New episodes tonight", shadowOf(shown).getContentText());
        // The saved intent behind the notification's content intent is what a tap would open.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshRegistersTheTokenWithTheDevice() throws Exception {
        StandIn.pointAppAtServer(true);
        // The token is read before the refresh, so the server's record can be compared with it.
        String token = FirebaseInstanceId.getInstance().getToken();
        ((LanroviaFirebaseInstanceIdService) Host.eventService("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();
        // Waits until the devices JSON holds the exact pushToken pair for this token.
        Host.settle(() -> devices().contains("\"pushToken\":\"" + token + "\""));
    }

    private static String devices() throws Exception {
        try (Scanner in = new Scanner(new URL(StandIn.server().getBaseUrl() + "/api/xrtv/devices").openStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token, so next returns all of it.
            return in.useDelimiter("\\A").next();
        }
    }
}
