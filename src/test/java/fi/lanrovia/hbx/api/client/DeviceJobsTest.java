package fi.lanrovia.hbx.api.client;

import static fi.lanrovia.hbx.api.Views.find;
import static fi.lanrovia.hbx.api.Views.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

/** Voice control, push to a device and Cast, started as the app starts them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Before
    public void freshChannelData() throws Exception {
        // The channel holder is process-wide: clear what an earlier test's screens left loading.
        EPGService.runClearAllData(RuntimeEnvironment.getApplication());
        // Runs any service the clear started now, so its work does not mix with the test's own.
        Host.runStartedServices();
    }

    @Test
    public void voiceCommandFromTheDrawerReachesTheChosenSetTopBox() throws Exception {
        StandIn.pointAppAtServer(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list);
        // The drawer fills asynchronously; settle waits until the adapter has at least one item.
        Host.settle(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
        // Every voice-command item is clicked; the loop does not stop at the first.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((HbxMenuItem) drawer.getAdapter().getItem(i)).getType() == HbxMenuItem.eMainMenu.MENU_VOICE_COMMAND) {
                drawer.performItemClick(null, i, 0);
            }
        }
        // The drawer click only records the start; the voice screen is then built from that very
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        VoiceControlActivity voice = Robolectric.buildActivity(VoiceControlActivity.class, started).setup().get();
        GridView devices = (GridView) voice.findViewById(R.id.device_grid);
        Host.settle(() -> find(devices, "Living room STB") != null);
        assertEquals(1, devices.getAdapter().getCount());
        ((View) find(devices, "Living room STB").getParent()).performClick();

        // Choosing the device starts the speech recognizer for a result; the test answers as the
        // recognizer would, with one recognised phrase.
        ShadowActivity.IntentForResult recognizer = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        shadowOf(voice).receiveResult(recognizer.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("channel up"))));
        Host.settle(() -> device("stb-demo").contains("\"data\":\"channel up\""));
    }

    @Test
    public void voiceActionWithoutUiAsksForThePasswordOnSayingIt() throws Exception {
        StandIn.pointAppAtServer(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_voice_control);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent; // leaves none for the recognizer's wait
        VoiceControlActivity voice = Robolectric.buildActivity(VoiceControlActivity.class, started).setup().get();
        // Here the voice screen starts the recognizer by itself; peek waits without taking the
        // intent, which the next line takes.
        Host.settle(() -> shadowOf(voice).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult recognizer = shadowOf(voice).getNextStartedActivityForResult();
        shadowOf(voice).receiveResult(recognizer.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Password"))));
        // Saying "Password" opens a PIN dialog; the first EditText in its window gets the code.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        first(pin.getWindow().getDecorView(), EditText.class).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(() -> device("stb-demo").contains("\"data\":\"password 1234\""));
        assertTrue(voice.isFinishing());
    }

    @Test
    public void longPressOnAChannelThenDropOnTheSetTopBoxPushesIt() throws Exception {
        StandIn.pointAppAtServer(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView channels = (RecyclerView) main.findViewById(R.id.hlist_live_tv);
        // Channels load asynchronously; the first child is then the first channel card.
        Host.settle(() -> channels.getChildCount() > 0);
        channels.getChildAt(0).performLongClick();
        // The long press shows the drop targets, which also load asynchronously.
        ViewGroup targets = (ViewGroup) main.findViewById(R.id.fragmentDropTargets);
        Host.settle(() -> find(targets, "Living room STB") != null);
        // The drag is described as plain text with an empty label; the same description goes with
        // both events.
        ClipDescription plain = new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        View stb = (View) find(targets, "Living room STB").getParent();
        // The start goes before the drop, as in a real drag, so the target sees the drag begin
        // before the drop arrives.
        stb.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(plain).build());
        stb.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipDescription(plain).build());
        Host.settle(() -> device("stb-demo").contains("\"action\":\"play-media\",\"content\":\"" + StandIn.server().getBaseUrl() + "/api/xrtv/media/channels/one\""));
    }

    @Test
    public void castButtonIsSetUpAndAChannelStillPlaysLocally() throws Exception {
        StandIn.pointAppAtServer(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Cast route item must be in the options menu as soon as the screen is set up.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.media_route_menu_item));
        RecyclerView channels = (RecyclerView) main.findViewById(R.id.hlist_live_tv);
        Host.settle(() -> channels.getChildCount() > 0);
        // A plain click plays the channel locally: the started intent is for VideoActivity, not a
        // push.
        channels.getChildAt(0).performClick();
        Intent playback = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), playback.getComponent().getClassName());
        assertTrue(playback.getStringExtra("stream_id").endsWith("/channels/one"));
    }

    /** The stand-in's view of one device (its last push intent and token included). */
    private static String device(String id) throws Exception {
        try (Scanner in = new Scanner(new URL(StandIn.server().getBaseUrl() + "/api/xrtv/devices/" + id).openStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body makes it throw.
            return in.useDelimiter("\\A").next();
        }
    }
}
