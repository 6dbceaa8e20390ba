/*
 * Handles the control buttons of one program or recording detail view, turning them into playback
 * results, a web page launch, record or subscribe form posts and subscription deletions. Clicks
 * arrive through onMediaControlsClick, which stores the media resource and, for recordings, the
 * channel id and start time in fields that the later completion callback reads. Record and
 * subscribe forms go through addRecordingFromForm, which may ask the user for a network option via
 * showChoiceDialog before submitForm posts them on the thread pool. Deletions go through
 * showSubscriptionDeleteDialog. Each task reports back to onAsyncHALContentTaskDone by its task
 * id, which picks a toast message, updates the shared channel holder after a recording deletion
 * and refetches the item's program data.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordIntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.RecordSubscribeForm;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.hal.tasks.AsyncDeleteHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class MediaDetailActivityDialog extends DataAccessActivity implements MediaDetailFragment.MediaControlsHandler, ChannelMediaHolder .ProgramSetChangedListener
{
    public static final String TAG = MediaDetailActivityDialog.class.getSimpleName();

    /**
     * Result extra carrying a program start time as a DateTime string, set only by the
     * watch-recording button.
     */
    public static final String ARG_ITEM_PROGRAM_START_TIME = "program_index";
    public static final String ARG_ITEM_MEDIA_RESOURCE = "media_resource";
    /**
     * Result extra carrying the channel to play; filled by the watch and watch-recording buttons.
     */
    public static final String ARG_ITEM_CHANNEL_ID = "channel_id";

    /**
     * Result code set after a recording deletion succeeds. Its value equals
     * ACTIVITY_DELETE_SUBSCRIPTION_DIALOG, but one is used as a result code and the other as a
     * task id.
     */
    public static final int RESULT_DELETED = 3;

    /**
     * Task ids given to the delete task. onAsyncHALContentTaskDone switches on them alongside ids
     * 0 (single recording) and 1 (subscription) used by form posts, so all four must stay
     * distinct.
     */
    public static final int ACTIVITY_DELETE_RECORDING_DIALOG   = 2;
    public static final int ACTIVITY_DELETE_SUBSCRIPTION_DIALOG = 3;

    /**
     * State kept between a button click and the asynchronous task callback: the resource is
     * refetched after every task, and channel id plus start time are used to remove a recording
     * after it is deleted.
     */
    protected String      mMediaResource;
    protected String      mMediaChannelId;
    protected DateTime    mMediaProgramStart;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // The up button leaves without any result, reported as cancelled.
            case android.R.id.home:
               {
                   setResult(RESULT_CANCELED);
                   finish();

                   result = true;
                   break;
               }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgramsUpdated()
    {

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgramsDeleted()
    {

    }

    @Override
    public void onMediaControlsClick(View view, @NonNull Media media)
    {
        // Saved before the cast so that onAsyncHALContentTaskDone can refetch this item's data
        // once any task completes.
        mMediaResource = media.getResourceHref();

        ProgramMedia programMedia;

        // Only program media are handled; any other Media fails here with a clearer message
        // instead of a bare cast failure.
        try
        {
            programMedia = (ProgramMedia) media;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException("media must be a instance of ProgramMedia");
        }

        // For items that are not recordings, the channel and start fields keep whatever an earlier
        // click stored.
        if (programMedia instanceof RecordingProgramMedia)
        {
            RecordingProgramMedia recordingProgramMedia = (RecordingProgramMedia) programMedia;

            // both are needed to uniquely identify single recording
            mMediaChannelId    = recordingProgramMedia.getChannelId();
            mMediaProgramStart = recordingProgramMedia.mStartTime;
        }

        final Intent result = new Intent();

        // Channels matching the program's channel id; only the watch button uses them.
        final List<ChannelMedia> channels = ChannelMediaHolder.getInstance().getChannelsByChannelId(programMedia);

        switch (view.getId())
        {
            case R.id.button_watch:
                 // The first matching channel with a playback link or URI becomes the result. If
                 // none has one, no result is set here and the activity still finishes.
                 for(ChannelMedia channelMedia : channels)
                 {
                    if (channelMedia.hasPlaybackLink() || channelMedia.hasPlaybackUri())
                    {
                         result.putExtra(ARG_ITEM_CHANNEL_ID, channelMedia.getChannelID());

                         setResult(RESULT_OK, result);
                         break;
                    }
                 }
                 finish();
                 break;


            case R.id.button_add_channel:
                // Opens a web page whose address is two string resources joined, then closes this
                // dialog.
                final Intent channelWebpageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.channel_no_access_server) + getString(R.string.channel_no_access_url)));

                startActivity(channelWebpageIntent);

                finish();
                break;


            case R.id.button_watch_recording:
                 result.putExtra(ARG_ITEM_CHANNEL_ID, mMediaChannelId);
                 result.putExtra(ARG_ITEM_PROGRAM_START_TIME, programMedia.mStartTime.toString());

                 setResult(RESULT_OK, result);

                 finish();
                 break;


            case R.id.button_record:
            {
                // Task id 0 marks a single recording in onAsyncHALContentTaskDone. A recording
                // without its own record form uses its favorite form instead; any other item
                // without a record form ignores the click.
                final RecordIntentForm recordForm = programMedia.getRecordForm();

                if (recordForm != null)
                    addRecordingFromForm(recordForm, getString(R.string.general_record), 0);

                else if ((programMedia instanceof RecordingProgramMedia))
                {
                    RecordingProgramMedia recordingProgramMedia = (RecordingProgramMedia) programMedia;

                    // recordings fall back to the favorite form
                    addRecordingFromForm(recordingProgramMedia.getFavoriteForm(), getString(R.string.general_record), 0);
                }
            }   break;


            case R.id.button_record_subscribe:
            {
                final RecordSubscribeForm subscribeForm = programMedia.getSubscribeForm();

                // Task id 1 selects the subscription messages when the post completes; without a
                // subscribe form the click does nothing.
                if (subscribeForm != null)
                    addRecordingFromForm(subscribeForm, getString(R.string.general_record_subscribe), 1);

            }   break;


            case R.id.button_delete:
            {
                // Favorite subscriptions come first, then continuous ones, and dialog rows follow
                // that order. An empty list gives a plain yes/cancel dialog whose yes does
                // nothing.
                final List<Subscription> allTheSubscriptions = new LinkedList<>();

                if (!programMedia.getFavoriteSubscriptions().isEmpty())
                {
                    allTheSubscriptions.addAll(programMedia.getFavoriteSubscriptions());
                }

                if (!programMedia.getContinuousSubscriptions().isEmpty())
                {
                    allTheSubscriptions.addAll(programMedia.getContinuousSubscriptions());
                }

                showSubscriptionDeleteDialog(allTheSubscriptions, R.string.general_recording_remove, ACTIVITY_DELETE_RECORDING_DIALOG);
            }   break;


            case R.id.button_delete_favorite:
            {
                // The recording-deletion id is used here too, so a successful delete removes the
                // stored recording and sets RESULT_DELETED.
                final List<Subscription> allTheSubscriptions = new LinkedList<>();

                if (!programMedia.getFavoriteSubscriptions().isEmpty())
                {
                    allTheSubscriptions.addAll(programMedia.getFavoriteSubscriptions());
                }

                showSubscriptionDeleteDialog(allTheSubscriptions, R.string.general_recording_remove, ACTIVITY_DELETE_RECORDING_DIALOG);
            }   break;


            case R.id.button_delete_subscription:
            {
                // Continuous subscriptions use the subscription-deletion id, whose completion only
                // shows a message.
                final List<Subscription> allTheSubscriptions = new LinkedList<>();

                if (!programMedia.getContinuousSubscriptions().isEmpty())
                {
                    allTheSubscriptions.addAll(programMedia.getContinuousSubscriptions());
                }

                showSubscriptionDeleteDialog(allTheSubscriptions, R.string.general_record_subscribe_remove, ACTIVITY_DELETE_SUBSCRIPTION_DIALOG);
            }   break;
        }
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter result, ReadableRepresentation hal)
    {
        // we will override any generic messaging
        super.onAsyncHALContentTaskDone(taskId, result, hal);

        // Stays empty, so no toast appears, when a case sets nothing, for example a deletion with
        // a non-2xx code.
        String displayMessage = "";

        // The HTTP code of this task's last reply decides success below.
        int response = getTaskObjectForId(taskId).getLastResponseCode();

        switch (taskId)
        {
            case 1:
            {
                // Only 201 and 202 count as success. Any other code, even 200, shows the server's
                // message property if present, or else the generic failure text.
                if (202 == response || 201 == response)
                    displayMessage = getString(R.string.general_recording_subscription_added);

                else
                    displayMessage = (String) hal.getValue("message", getString(R.string.general_recording_subscription_add_failed));

            }   break;


            case 0:
            {
                if (202 == response || 201 == response)
                    displayMessage = getString(R.string.general_recording_added);

                else
                    displayMessage = (String) hal.getValue("message", getString(R.string.general_recording_add_failed));

            }   break;


            case ACTIVITY_DELETE_RECORDING_DIALOG:
            {
                // Any 2xx code counts, for example 204. The recording is removed from the shared
                // holder by the channel id and start time saved at click time, and EPG for that
                // channel at that time is fetched again.
                if (response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_MULT_CHOICE)
                {
                    ChannelMediaHolder.getInstance().removeRecording(mMediaChannelId, mMediaProgramStart);

                    displayMessage = getString(R.string.general_recording_deleted);

                    // fetch EPG for the channel and the original time.
                    EPGService.runFetchByChannelListAndTime(this, Arrays.asList(ChannelMediaHolder.getInstance().getChannelById(mMediaChannelId)), mMediaProgramStart);

                    setResult(MediaDetailActivityDialog.RESULT_DELETED);
                }
            }   break;


            case ACTIVITY_DELETE_SUBSCRIPTION_DIALOG:
            {
                // Shown without checking the response code.
                displayMessage = getString(R.string.general_subscription_deleted);
            }   break;
        }

        // fetch media-specific data
        EPGService.runFetchProgramData(this, mMediaResource);

        // when is a boolean really a boolean
        boolean handled = true;

        if (!Strings.isNullOrEmpty(displayMessage))
        {
            Toast.makeText(this, displayMessage, Toast.LENGTH_LONG).show();
        }

        // Always returns true after the base handler has run.
        return handled;
    }

    /**
     * Chooses which option of a record or subscribe form to submit. Options [other, net A, net B]
     * give labels [A, B] and indexes [1, 2], and leave option 2 selected, because each match
     * overwrites the selection. One network option with a selection present is posted at once.
     * Otherwise a dialog maps the chosen row back through the index list.
     */
    protected void addRecordingFromForm(final IntentForm form, String title, final int resultCode)
    {
        List<IntentForm.Option> options = form.getOptions();

        // Starts from option 0 so that a selection exists even when no option is a network one.
        form.setSelectedOption(0);

        List<String> strOptions = new ArrayList<String>(options.size());
        final List<Integer> networkIndexes = new ArrayList<Integer>(options.size());

        for (IntentForm.Option option : options)
        {
            if (option.getType() == IntentForm.Option.Type.NETWORK )
            {
                strOptions.add(option.getLabel());
                networkIndexes.add(options.indexOf(option));
                form.setSelectedOption(options.indexOf(option));
            }
        }

        // True only with exactly one network label and a selection present; the type recheck below
        // then confirms that the selected option itself is a network one.
        boolean singleNetworkOption = strOptions.size() == 1 && form.getSelectedOption().isPresent();

        // some bumpy jumps in similar data structures
        if (singleNetworkOption)
        {
            IntentForm.Option option = (IntentForm.Option) form.getSelectedOption().get();

            if (option instanceof RecordIntentForm.RecordOption)
            {
                RecordIntentForm.RecordOption recordOption = (RecordIntentForm.RecordOption) option;

                singleNetworkOption = recordOption.getType() == IntentForm.Option.Type.NETWORK;
            }

            // some bumpy jumps in similar data structures
            else if (option instanceof IntentForm.Option)
            {
                 singleNetworkOption = option.getType() == IntentForm.Option.Type.NETWORK;
            }
        }

        // only one thing to do ??
        if (singleNetworkOption)
        {
            submitForm(form, resultCode);

            return;
        }

        // The yes button appears only when there are fewer than two labels, and it selects option
        // 0. A list row at position which selects the option stored at networkIndexes[which].
        // Cancel does nothing.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        form.setSelectedOption(0);

                        submitForm(form, resultCode);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                    default:
                        Log.v(TAG, "Select recording #" + which + " for recording");
                        form.setSelectedOption(networkIndexes.get(which));

                        submitForm(form, resultCode);
                        break;
                }
            }
        };

        showChoiceDialog(title, new ArrayAdapter<String>(this, R.layout.simplelistitem1, strOptions), listener);
    }

    /**
     * Record forms are always posted with task id 0, whatever resultCode is; subscribe forms use
     * resultCode. A form of neither type is not posted.
     */
    private void submitForm(final IntentForm form, final int resultCode)
    {
        if (form instanceof RecordIntentForm)
        {
            final RecordIntentForm recordIntentForm = (RecordIntentForm) form;

            new PostFormAsyncHalContentTask((Context) this, 0).executeOnExecutor(PostFormAsyncHalContentTask.THREAD_POOL_EXECUTOR, recordIntentForm);
        }

        if (form instanceof RecordSubscribeForm)
        {
            final RecordSubscribeForm recordSubscribeForm = (RecordSubscribeForm) form;

            new PostFormAsyncHalContentTask((Context) this, resultCode).executeOnExecutor(PostFormAsyncHalContentTask.THREAD_POOL_EXECUTOR, recordSubscribeForm);
        }
    }

    private void showSubscriptionDeleteDialog(final List<Subscription> subscriptions, final int titleId, final int resultCode)
    {
        // Each label is the readable type, followed by the record location in parentheses when the
        // subscription has one.
        List<String> subList = new ArrayList<String>(subscriptions.size());

        for (Subscription subscription : subscriptions)
        {
            String subscriptionDisplayName;

            if (subscription.hasRecordLocation())
            {
                subscriptionDisplayName = subscription.getReadableType(this) + " (" + subscription.getReadableRecordLocation() + ")";
            }
            else
            {
                subscriptionDisplayName = subscription.getReadableType(this);
            }

            subList.add(subscriptionDisplayName);
        }

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Subscription subscription;

                // The yes button exists only for zero or one subscription, so it deletes the first
                // one if there is one. A list row deletes the subscription at that position. The
                // delete task reports back under resultCode as its id.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (subscriptions.isEmpty())
                            break;

                        which = 0;

                        subscription = subscriptions.get(which);
                        new AsyncDeleteHALContentTask((Context) MediaDetailActivityDialog.this, resultCode).executeOnExecutor(PostFormAsyncHalContentTask.THREAD_POOL_EXECUTOR, subscription.getResourceLink());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                    default:
                        Log.v(TAG, "Select recording #" + which + " for deletion");

                        subscription = subscriptions.get(which);
                        new AsyncDeleteHALContentTask((Context) MediaDetailActivityDialog.this, resultCode).executeOnExecutor(PostFormAsyncHalContentTask.THREAD_POOL_EXECUTOR, subscription.getResourceLink());

                        break;
                }

            }
        };

        final ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.simplelistitem1, subList);

        showChoiceDialog(getString(titleId), adapter, listener);
    }

    /**
     * Two or more rows become a tappable list. One row becomes the message of a yes/cancel dialog,
     * and no rows give a bare yes/cancel dialog. Cancel and tapping outside are always possible,
     * and the same listener gets every click.
     */
    private void showChoiceDialog(String title, ListAdapter adapter, final DialogInterface.OnClickListener listener)
    {
        // The alert style is applied through a themed context that wraps this activity.
        final Context themeWrapper = new ContextThemeWrapper(MediaDetailActivityDialog.this, R.style.AuraAlertDialog);
        final AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

        // display selection list item or simple yes/no
        if (adapter.getCount() > 1)
        {
            builder.setAdapter(adapter, listener);
        }
        else
        {
            if (adapter.getCount() == 1)
            {
                String message = (String) adapter.getItem(0);

                builder.setMessage(message);
            }

            builder.setPositiveButton(R.string.general_yes, listener);
        }

        builder.setNegativeButton(R.string.general_cancel, listener);
        builder.setTitle(title);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
