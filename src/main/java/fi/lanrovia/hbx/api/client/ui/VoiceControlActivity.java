/*
 * Sends speech recognition results as voice commands to a device chosen from the service's device
 * list. onCreate reads whether to show UI and starts a device list task with request code 1; its
 * result keeps links whose title contains "STB". With UI, the devices fill a grid and a click
 * stores the device's href in preferences and starts the recognizer. Without UI, the activity
 * picks the stored device, or else the first one, starts the recognizer at once and finishes when
 * done. onActivityResult either opens a password dialog or posts the phrase as JSON to the
 * device's command URL.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.json.JSONObject;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.LinkArrayAdapter;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoiceControlActivity extends DataAccessActivity implements LinkArrayAdapter.DeviceAdapterCallbacks {
    private static final String tag = VoiceControlActivity.class.getSimpleName();

    /**
     * Intent extra, default true; false runs without a layout under a translucent theme.
     */
    public static final String ARG_SHOW_UI = "show_device_selector_ui";

    /**
     * Log of sent commands, shown only when the layout with lv_voice_log is present.
     */
    private ArrayAdapter logAdapter;

    /**
     * Created as a LinkArrayAdapter and cast back to one when the adapter's links are read.
     */
    private ArrayAdapter deviceAdapter;

    /**
     * Activity-private preferences holding the href of the last clicked device under
     * "selected_voice_control_device".
     */
    private SharedPreferences preferences;

    private GridView deviceGrid;

    private boolean showUi;

    /**
     * Null until a device is clicked, or until the headless flow picks one automatically.
     */
    private Link selectedDevice;

    private String password;

    public VoiceControlActivity() {
        this.selectedDevice = null;
        this.password = "";
    }

    /**
     * Blocks the calling thread until the background work of the task with id 1, the device list,
     * has completed, if that task is RUNNING. It returns at once if no such task exists.
     */
    private void waitForDeviceTask() {
        // Id 1 is the request code that getDeviceData gives the device list task.
        AsyncHALContentTask task = (AsyncHALContentTask) getTaskObjectForId(1);

        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                task.get();
            } catch (Exception e) {
                // A failure in the waited task is only printed, and the caller goes on to send its
                // command.
                e.printStackTrace();
            }
        }
    }

    private void launchVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Needs selectedDevice to be set; both callers set or check it first.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.send_voice_command_to_device_prompt) + selectedDevice.getTitle());
        // Request code 0 selects the command branch in onActivityResult.
        startActivityForResult(intent, 0);
    }

    public void getDeviceData() {
        Context context = this;
        // Request code 1 routes the result to case 1 of onAsyncHALContentTaskDone and lets
        // waitForDeviceTask find this task.
        AsyncHALContentTask task = new AsyncHALContentTask(context, 1);
        String url = HttpClientHelper.getServiceUrl(this);

        // Runs on the thread pool executor with the service URL and the devices relation name as
        // arguments.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, this.getString(R.string.hal_devices));
    }

    @Override
    protected void initData() {
        this.getDeviceData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first entry of the results list is used as the command.
            String first = thingsYouSaid.get(0);
            Toast toast = Toast.makeText(this, first, Toast.LENGTH_LONG);

            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            // A phrase starting with "password" in any case opens the dialog, and its remaining
            // words are not sent; returning here also skips the headless finish below, so the
            // dialog stays up.
            if (first.toLowerCase().indexOf("password") == 0) {
                showNumberDialog();

                return;
            }

            // With no device chosen, nothing is sent and the activity is not finished.
            if (this.selectedDevice == null) {
                return;
            }

            String device = " to " + this.selectedDevice.getTitle();

            String msg = "Sent command" + device + ": " + first;

            this.logAdapter.add(msg);
            // Wait until the device list task has finished
            waitForDeviceTask();

            SessionCreateAsyncHALContentTask task = new SessionCreateAsyncHALContentTask(this, 0);
            String url = HttpClientHelper.getServiceUrl(this);

            // The command endpoint is keyed by the device link's name.
            url = url + "/xrtv/media/hacks/intent/command/" + this.selectedDevice.getName();

            // JSONObject.quote escapes the phrase, e.g. volume up gives
            // {"type":"voice-command","data":"volume up"}.
            String json = "{\"type\":\"voice-command\",\"data\":" + JSONObject.quote(first) + "}";

            task.setJsonData(json);
            task.execute(new String[]{url});
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList details = data.getStringArrayListExtra(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

            Iterator languages = details.iterator();

            while (languages.hasNext()) {
                Object lang = languages.next();
            }

            return;
        }

        // In headless mode the activity finishes after any result with request code 0, including a
        // cancelled recognition.
        if (!this.showUi) {
            finish();
        }
    }

    @Override
    public void onAsyncHALContentTaskCanceled(int requestCode) {
        super.onAsyncHALContentTaskCanceled(requestCode);
        // Any cancelled task finishes the activity, in UI mode as well.
        finish();
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int requestCode, ReadableRepresentationAdapter listener, ReadableRepresentation repr) {
        boolean rval = super.onAsyncHALContentTaskDone(requestCode, listener, repr);

        // Results arriving while finishing, or without a representation, are ignored and reported
        // as unhandled.
        if (this.isFinishing()) {
            rval = false;
        } else if (repr == null) {
            rval = false;
        } else {
            List<Link> links;

            switch (requestCode) {
                case 1:
                    links = (List<Link>) repr.getLinksByRel("xrtv:device");

                    Iterator linkIterator = links.iterator();

                    while (linkIterator.hasNext()) {
                        Link link = (Link) linkIterator.next();

                        // The match is case-sensitive, so only titles containing the exact text
                        // "STB" are listed.
                        if (link.getTitle().contains("STB")) {
                            this.deviceAdapter.add(link);
                        }
                    }

                    this.deviceAdapter.notifyDataSetChanged();

                    if (!this.showUi && this.deviceAdapter.getCount() > 0) {
                        // An empty default matches no href, so the first device is kept.
                        String selectedHref = this.preferences.getString("selected_voice_control_device", "");

                        this.selectedDevice = (Link) this.deviceAdapter.getItem(0);
                        links = (List<Link>) ((LinkArrayAdapter) this.deviceAdapter).getLinks();

                        Iterator adapterLinkIterator = links.iterator();

                        while (adapterLinkIterator.hasNext()) {
                            Link link = (Link) adapterLinkIterator.next();

                            // compareTo returning 0 means exact string equality; if several links
                            // match, the last one wins, e.g. [A, B] with B's href stored selects
                            // B.
                            if (link.getHref().compareTo(selectedHref) == 0) {
                                this.selectedDevice = link;
                            }
                        }
                    }

                    // UI mode shows the grid; headless mode starts recognition if a device was
                    // found, otherwise it finishes.
                    if (this.showUi) {
                        this.deviceGrid.setAdapter(this.deviceAdapter);
                        break;
                    } else if (this.selectedDevice != null) {
                        this.launchVoiceRecognition();
                        break;
                    } else {
                        finish();
                        break;
                    }
            }

            // Any non-null representation is reported as handled, whatever its request code.
            rval = true;
        }

        return rval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.showUi = getIntent().getBooleanExtra(ARG_SHOW_UI, true);
        if (!this.showUi) {
            // The theme must be set before super.onCreate to take effect.
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        }
        super.onCreate(savedInstanceState);
        if (this.showUi) {
            // Without UI no layout is set, so the lookups below return null; the list is
            // null-checked, and the grid is only used in UI mode.
            setContentView(R.layout.voice_control);
        }

        this.preferences = this.getPreferences(MODE_PRIVATE);
        this.logAdapter = new ArrayAdapter(this, R.layout.text_view_setting);
        ListView lv = (ListView) findViewById(R.id.lv_voice_log);

        if (lv != null) {
            lv.setAdapter(this.logAdapter);
        }

        this.deviceGrid = (GridView) findViewById(R.id.device_grid);
        this.deviceAdapter = new LinkArrayAdapter(this, R.layout.box_item);
        // Runs after the adapters exist, because the task result writes into deviceAdapter.
        this.initData();
    }

    @Override
    public void onDeviceClick(Link link) {
        this.selectedDevice = link;
        SharedPreferences.Editor editor = this.preferences.edit();

        editor.putString("selected_voice_control_device", this.selectedDevice.getHref());
        // commit writes synchronously so that a later headless run finds this href.
        editor.commit();
        this.launchVoiceRecognition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;

        switch (item.getItemId()) {
            case 16908332:
                finish();
                rval = true;
                break;
            default:
                rval = super.onOptionsItemSelected(item);
        }

        return rval;
    }

    public void showNumberDialog() {
        Context ctx = this;
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx, R.style.AuraAlertDialog);

        alert.setTitle("Enter password");

        Context ctx2 = new ContextThemeWrapper(ctx, R.style.AuraAlertDialog);
        final EditText input = new EditText(ctx2);

        input.setInputType(18);
        alert.setView(input);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                // Kept in a field and sent below as part of the command text.
                VoiceControlActivity.this.password = input.getText().toString();
                SessionCreateAsyncHALContentTask task = new SessionCreateAsyncHALContentTask(VoiceControlActivity.this, 0);

                // Wait until the device list task has finished
                waitForDeviceTask();

                String url = HttpClientHelper.getServiceUrl(VoiceControlActivity.this);

                url = url + "/xrtv/media/hacks/intent/command/" + VoiceControlActivity.this.selectedDevice.getName();

                // Sent as a voice command, e.g. input 1234 gives
                // {"type":"voice-command","data":"password 1234"}.
                String json = "{\"type\":\"voice-command\",\"data\":" + JSONObject.quote("password " + VoiceControlActivity.this.password) + "}";

                task.setJsonData(json);
                task.execute(new String[]{url});

                if (!VoiceControlActivity.this.showUi) {
                    // Headless mode finishes after sending; Cancel only dismisses the dialog.
                    finish();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

}
