/*
 * Drives a leanback details screen for a TV program, its channel and its recording, and keeps a
 * sparse adapter of actions (watch, play, record, remove, subscribe, unsubscribe) in step with
 * what the server reports. Data arrives through HAL loaders keyed by the TASK ids. A program
 * result runs setupProgram, which starts the channel load. setupChannel then starts the recording
 * load, and setupRecording fills the action slots the program left open. Clicking an action either
 * posts a form or deletes a subscription. Each choice passes through onActivityResult, and a
 * successful change refreshes EPG data for the affected resources. Subclasses supply the
 * presenter, initData and reloadData; reloadData also runs whenever ChannelMediaHolder reports
 * changed programs.
 */
package fi.lanrovia.hbx.api.client.tv.view.details;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.app.ActivityOptionsCompat;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.PlaybackSession;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordSubscribeForm;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory;
import fi.lanrovia.hbx.api.hal.transform.Transform;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Acts as its own loader callback and as a program-set listener; the listener registered in
 * onCreate is unregistered in onDestroy so the holder does not keep calling a destroyed fragment.
 */
@TargetApi(21)
public abstract class AbstractProgramDetailsFragment extends AbstractDetailsFragment implements
        LoaderManager.LoaderCallbacks, ChannelMediaHolder.ProgramSetChangedListener
{
    // When set, record and subscribe actions are offered only for channels with open access.
    private boolean allowRecordingOpenChannelsOnly;
    /**
     * Used only when allowRecordingOpenChannelsOnly is set. setupProgram records here whether a
     * record form exists, and setupChannel later decides from it, together with the channel's open
     * access, whether the record action is shown.
     */
    private boolean recordEnabled;
    /**
     * Same role as recordEnabled for the subscribe action: setupProgram sets it and setupChannel
     * reads it in the open-channels-only mode.
     */
    private boolean subscribeEnabled;

    public ChannelMedia getChannelMedia()
    {
        return channelMedia;
    }

    /**
     * Null until a TASK_CHANNEL load delivers a body. setupChannel and setupRecording read it for
     * the watch action and for open-access checks.
     */
    private ChannelMedia channelMedia;
    public ProgramMedia getProgramMedia()
    {
        return programMedia;
    }

    public RecordingProgramMedia getRecordingMedia()
    {
        return recordingMedia;
    }

    public DetailsOverviewRow getRow()
    {
        return detailsRow;
    }

    /**
     * Ids carried by each Action so that ActionClickListener can tell which button was pressed.
     */
    protected static final long ACTION_PLAY_CHANNEL = 0L;
    protected static final long ACTION_PLAY_RECORDING = 1L;
    protected static final long ACTION_RECORD = 2L;
    protected static final long ACTION_REMOVE = 3L;
    protected static final long ACTION_SUBSCRIBE = 4L;
    protected static final long ACTION_UNSUBSCRIBE = 5L;

    /**
     * Keys into the SparseArrayObjectAdapter, which orders items by key, so these values also fix
     * the on-screen order of the buttons: watch first and unsubscribe last.
     */
    protected static final int SORTING_WATCH = 0;
    protected static final int SORTING_PLAY = 1;
    protected static final int SORTING_RECORD = 2;
    protected static final int SORTING_REMOVE = 3;
    protected static final int SORTING_SUBSCRIBE = 4;
    protected static final int SORTING_UNSUBSCRIBE = 5;
    /**
     * Bundle keys for the paths handed to onCreateLoader for the recording, session and channel
     * loads.
     */
    protected final static String KEY_RECORDING = "recording";
    protected final static String KEY_SESSION = "session";
    protected final static String KEY_CHANNEL = "channel";

    /**
     * Bundle key that carries either an option index (record, subscribe) or a subscription href
     * (delete) into the loaders.
     */
    protected static final String KEY_OPTION = "option";
    /**
     * Loader ids. Each one has a matching case in onCreateLoader and in onLoadFinished.
     */
    protected static final int TASK_PROGRAM = 0;
    protected static final int TASK_CHANNEL = 1;
    protected static final int TASK_RECORDING = 2;
    protected static final int TASK_SESSION = 3;
    protected static final int TASK_RECORD = 4;
    protected static final int TASK_DELETE = 5;
    protected static final int TASK_SUBSCRIBE = 6;
    /**
     * Request codes for startActivityForResult. The click listener also passes them straight to
     * onActivityResult when only one option exists.
     */
    protected static final int REQUEST_REMOVE = 0;

    protected static final int REQUEST_RECORD = 1;

    protected static final int REQUEST_SUBSCRIBE = 2;

    protected static final int REQUEST_UNSUBSCRIBE = 3;
    /**
     * Maps an IntentForm.Option to the label shown in the option picker; a null option gives an
     * empty label so that positions still match option indexes.
     */
    protected static final Function PLUCK_FORM_LABEL = new Function()
    {
        @Nullable
        @Override
        public final Object apply(@Nullable Object o)
        {
            IntentForm.Option option = (IntentForm.Option) o;
            return (option == null ? "" : option.getLabel());
        }};

    /**
     * Labels a subscription by its readable record location when it has one, otherwise by its
     * name; a null entry gives an empty label.
     */
    protected static final Function PLUCK_SUBSCRIPTION_LABEL = new Function()
    {
        @Nullable
        @Override
        public final Object apply(@Nullable Object o)
        {
            Subscription subscription = (Subscription)o;

            if (subscription == null)
            {
                return "";
            }

            return subscription
                    .hasRecordLocation() ? subscription.getReadableRecordLocation() : subscription
                    .getName();
        }};
    private GenericTransformFactory transformFactory;
    /**
     * Holds the rows of the details screen; setRow keeps exactly one DetailsOverviewRow in it.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Action buttons shared with the details row through setRow; the setup methods set or clear
     * single slots in it by SORTING key.
     */
    private SparseArrayObjectAdapter actionsAdapter;

    protected abstract FullWidthDetailsOverviewRowPresenter createPresenter();

    private DetailsOverviewRow detailsRow;
    private ProgramMedia programMedia;
    private RecordingProgramMedia recordingMedia;

    /**
     * Forms posted by TASK_RECORD and TASK_SUBSCRIBE. A null form means the action is not offered,
     * and onCreateLoader then returns no loader.
     */
    private IntentForm recordForm;
    private IntentForm subscribeForm;
    /**
     * Lists behind the remove and unsubscribe pickers. The index returned by the picker selects an
     * entry here, so the list must still be the one whose labels were shown.
     */
    private List favoriteSubscriptions;
    private List continuousSubscriptions;

    protected abstract void initData();

    protected abstract void reloadData();

    /**
     * Turns a picked option into a loader run. The result code is ignored and only a non-negative
     * "selected-option" extra counts. Remove and unsubscribe pass the chosen subscription's href
     * to TASK_DELETE, while record and subscribe pass the index itself. For example, index 1 after
     * REQUEST_UNSUBSCRIBE deletes the href of continuousSubscriptions entry 1. restartLoader is
     * used so that a repeated choice sends a new request instead of reusing an earlier result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (data != null)
        {
            // A missing extra defaults to -1, which the next check treats as nothing chosen.
            int index = data.getIntExtra("selected-option", -1);

            if (index >= 0)
            {
                Bundle bundle = new Bundle();
                switch (requestCode)
                {
                    case REQUEST_REMOVE:
                        bundle.putString(KEY_OPTION, ((Subscription)favoriteSubscriptions.get(index)).getResourceHref());
                        getLoaderManager().restartLoader(TASK_DELETE, bundle, this);
                        break;
                    case REQUEST_RECORD:
                        bundle.putInt(KEY_OPTION, index);
                        getLoaderManager().restartLoader(TASK_RECORD, bundle, this);
                        break;
                    case REQUEST_SUBSCRIBE:
                        bundle.putInt(KEY_OPTION, index);
                        getLoaderManager().restartLoader(TASK_SUBSCRIBE, bundle, this);
                        break;
                    case REQUEST_UNSUBSCRIBE:
                        bundle.putString(KEY_OPTION, ((Subscription)continuousSubscriptions.get(index)).getResourceHref());
                        getLoaderManager().restartLoader(TASK_DELETE, bundle, this);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the presenter chain and adapters before initData runs, because loaders started from
     * it use transformFactory and the setup methods write into actionsAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        transformFactory = new GenericTransformFactory(getActivity());

        FullWidthDetailsOverviewRowPresenter detailsOverviewRowPresenter = createPresenter();
        // Clicks on the row's action buttons go to ActionClickListener, which dispatches on the
        // action id.
        detailsOverviewRowPresenter.setOnActionClickedListener(new ActionClickListener());

        FullWidthDetailsOverviewSharedElementHelper helper =
                new FullWidthDetailsOverviewSharedElementHelper();
        helper.setSharedElementEnterTransition(getActivity(), DetailsActivity.SHARED_ELEMENT_NAME);
        detailsOverviewRowPresenter.setListener(helper);
        // The shared-element helper drives the hero transition into the row, and the presenter is
        // kept out of the fragment's entrance transition.
        detailsOverviewRowPresenter.setParticipatingEntranceTransition(false);

        prepareEntranceTransition();

        ClassPresenterSelector presenter = new ClassPresenterSelector();
        presenter.addClassPresenter(DetailsOverviewRow.class, detailsOverviewRowPresenter);
        presenter.addClassPresenter(ListRow.class, new ListRowPresenter());
        rowsAdapter = new ArrayObjectAdapter(presenter);
        actionsAdapter = new SparseArrayObjectAdapter();

        setAdapter(rowsAdapter);

        initData();

        // Reads the open-channels-only flag from a boolean resource. It switches the record and
        // subscribe logic between setupProgram and setupChannel.
        allowRecordingOpenChannelsOnly = getResources().getBoolean(R.bool
                .hack_allow_recording_of_only_open_channels);

        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
    }

    /**
     * Builds a HalRequest per loader id and returns its loader. GET loads use the transform for
     * the expected model class, while record, subscribe and delete use TRANSFORM_NOOP. TASK_RECORD
     * and TASK_SUBSCRIBE return null when their form is missing, and an unknown id throws.
     */
    @Override
    public HalLoader onCreateLoader(int id, Bundle bundle)
    {
        HalLoader loader = null;
        switch (id)
        {
            case TASK_PROGRAM:
                // Program media query configuration.
                String programPath =
                        Preconditions.checkNotNull(bundle.getString(DetailsActivity.MEDIA_ITEM));
                HalRequest programRequest = HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(programPath)
                        .transform(transformFactory.getTransformForClass(ProgramMedia.class))
                        .build();
                loader = programRequest.toLoader(getActivity());
                break;
            case TASK_CHANNEL:
                // Channel query configuration.
                String channelPath = Preconditions.checkNotNull(bundle.getString(KEY_CHANNEL));
                HalRequest channelRequest = HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(channelPath)
                        .transform(transformFactory.getTransformForClass(ChannelMedia.class))
                        .build();
                loader = channelRequest.toLoader(getActivity());
                break;
            case TASK_RECORDING:
                // Recording query configuration.
                String recordingPath;
                recordingPath = Preconditions.checkNotNull(bundle.getString(KEY_RECORDING));
                HalRequest recordingRequest = HalRequest.builder()
                        .method(HalRequest.Method.GET)
                        .path(recordingPath)
                        .transform(transformFactory.getTransformForClass(RecordingProgramMedia.class))
                        .build();
                loader = recordingRequest.toLoader(getActivity());
                // Asks the recording loader to space its updates 3000 ms apart.
                loader.setUpdateThrottle(3000);
                break;
            case TASK_SESSION:
                // Playback session query configuration.
                String sessionPath = Preconditions.checkNotNull(bundle.getString(KEY_SESSION));
                HalRequest sessionRequest = HalRequest.builder()
                        .method(HalRequest.Method.POST)
                        .path(sessionPath)
                        .transform(transformFactory.getTransformForClass(PlaybackSession.class))
                        .build();
                loader = sessionRequest.toLoader(getActivity());
                break;
            case TASK_RECORD:
                // Record program
                if (recordForm != null)
                {
                    // Writes the chosen index into the shared form before it becomes the request
                    // body, so the POST sends that option.
                    recordForm.setSelectedOption(bundle.getInt(KEY_OPTION));
                    // Built with the form as body and no path set.
                    HalRequest recordRequest = HalRequest.builder()
                                                         .method(HalRequest.Method.POST)
                                                         .body(recordForm)
                                                         .transform(Transform.TRANSFORM_NOOP)
                                                         .build();
                    loader = recordRequest.toLoader(getActivity());
                }
                break;
            case TASK_DELETE:
                // Delete the selected subscription.
                String recordingHref = bundle.getString(KEY_OPTION);
                HalRequest programRequest1 = HalRequest.builder().method(HalRequest.Method.DELETE)
                                                       .path(recordingHref)
                                                       .transform(Transform.TRANSFORM_NOOP)
                                                       .build();
                loader = programRequest1.toLoader(getActivity());
                break;
            case TASK_SUBSCRIBE:
                // Subscribe to program recordings.
                if (subscribeForm != null)
                {
                    subscribeForm.setSelectedOption(bundle.getInt(KEY_OPTION));
                    HalRequest recordRequest = HalRequest.builder()
                                                         .method(HalRequest.Method.POST)
                                                         .body(subscribeForm)
                                                         .transform(Transform.TRANSFORM_NOOP)
                                                         .build();
                    loader = recordRequest.toLoader(getActivity());
                }
                break;
            default:
                throw new IllegalArgumentException("No loader with id " + id + " specified.");
        }
        return loader;
    }

    @Override
    public void onDestroy()
    {
        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);

        Activity activity = getActivity();
        if (activity != null)
        {
            activity.setResult(Activity.RESULT_OK, new Intent());
        }

        super.onDestroy();
    }

    /**
     * A null response is ignored. The read loads (program, channel, recording, session) store
     * their result, run their setup step and return. The change loads (record, subscribe, delete)
     * fall through to an EPG refresh only when the server answered 200, 201 or 204.
     */
    public void onLoadFinished(Loader loader, HalResponse response)
    {
        if (response != null)
        {
            ArrayList<String> ids = null;
            switch (loader.getId())
            {
                case TASK_PROGRAM:
                    // finish() does not stop this method, so setupProgram still runs; if the body
                    // is absent, programMedia becomes null and setupProgram clears every action.
                    if (response.getResponseCode() == 404)
                    {
                        this.getActivity().finish();
                    }
                    // Notify UI.
                    programMedia = (ProgramMedia) response.getBody().orNull();
                    setupProgram();
                    return;
                case TASK_CHANNEL:
                    channelMedia = (ChannelMedia) response.getBody().orNull();
                    setupChannel();
                    return;
                case TASK_RECORDING:
                    // A missing recording closes the screen only when no program is shown;
                    // otherwise the 404 leaves recordingMedia null and setupRecording just clears
                    // the play slot.
                    if (programMedia == null && response.getResponseCode() == 404)
                    {
                        this.getActivity().finish();
                    }
                    recordingMedia = (RecordingProgramMedia) response.getBody().orNull();
                    setupRecording();
                    return;
                case TASK_SESSION:
                    // The recording supplies the title, poster, description and start time for the
                    // player, so without it no playback starts.
                    if (response.getBody().isPresent() && recordingMedia != null)
                    {
                        PlaybackSession session = (PlaybackSession) response.getBody().get();
                        Intent playIntent =
                                new Intent(getActivity(), PlaybackActivity.class);
                        playIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
                        playIntent.putExtra("stream_uri", session.getPlaybackUri());
                        playIntent.putExtra("session_constraint_bundle",
                                session.getSessionConstraints());
                        playIntent.putExtra("stream_title", recordingMedia.getTitle());
                        playIntent.putExtra("stream_poster", recordingMedia.getPosterHref());
                        playIntent.putExtra("stream_description", recordingMedia.getDescription());
                        // Primary info is the start time's date and time joined by a space, each
                        // printed with DateFormatHelper's format.
                        playIntent.putExtra("primary-info",
                                (DateFormatHelper.getDateFormat().print(
                                        recordingMedia.mStartTime) + " " + DateFormatHelper
                                        .getTimeFormat(
                                                getActivity()).print(recordingMedia.mStartTime)));
                        playIntent.putExtra("secondary-info",
                                channelMedia != null ? channelMedia.getTitle() : "");
                        playIntent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(playIntent);
                    }
                    return;
                case TASK_RECORD:
                case TASK_SUBSCRIBE:
                    // Any other status code means the change failed, and no refresh is requested.
                    if (response.getResponseCode() != 200 && response.getResponseCode() != 201 && response
                            .getResponseCode() != 204)
                    {
                        return;
                    }
                    // Collects the program and recording hrefs whose data may have changed. The
                    // list may stay empty if neither is loaded.
                    ids = new ArrayList<String>(2);
                    if (programMedia != null)
                    {
                        ids.add(programMedia.getResourceHref());
                    }
                    if (recordingMedia != null)
                    {
                        ids.add(recordingMedia.getResourceHref());
                    }
                    break;
                case TASK_DELETE:
                    if (response.getResponseCode() != 200 && response.getResponseCode() != 201 && response
                            .getResponseCode() != 204)
                    {
                        return;
                    }
                    ids = new ArrayList<String>(2);
                    if (programMedia != null)
                    {
                        ids.add(programMedia.getResourceHref());
                    }
                    if (recordingMedia != null)
                    {
                        ids.add(recordingMedia.getResourceHref());
                        // Drops the deleted recording from the shared holder, keyed by channel id
                        // and start time.
                        ChannelMediaHolder.getInstance().removeRecording(recordingMedia.getChannelId(),
                                recordingMedia.mStartTime);
                    }
                    break;
                default:
                    return;
            }
            // Refetches program data for the collected resources so that the details and guide
            // reflect the change.
            EPGService.runFetchProgramData(getActivity(), ids);
        }
    }

    /**
     * Raw LoaderCallbacks entry point; it casts the result and forwards to the typed overload
     * above.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onLoadFinished(loader, (HalResponse) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    /**
     * A changed program set in ChannelMediaHolder makes the subclass load its data again.
     */
    @Override
    public void onProgramsDeleted()
    {
        reloadData();
    }

    @Override
    public void onProgramsUpdated()
    {
        reloadData();
    }

    /**
     * Every details row is put in the half state, whatever the adapter position or swipe action.
     */
    @Override
    protected void onSetDetailsOverviewRowStatus(
            FullWidthDetailsOverviewRowPresenter presenter,
            FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder,
            int adapterPosition, int swipeActionId, int viewType)
    {
        presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_HALF);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Clear the cover if we return back to activity.
        updateBackground(null);
    }

    /**
     * Attaches the shared actions adapter to the new row and makes it the only row; a null row
     * throws.
     */
    protected void setRow(DetailsOverviewRow row)
    {
        Preconditions.checkNotNull(row);

        row.setActionsAdapter(actionsAdapter);

        rowsAdapter.clear();
        rowsAdapter.add(row);
        detailsRow = row;
    }

    /**
     * Sets the watch slot from the channel's playback URI or link. In open-channels-only mode it
     * also decides record and subscribe from the flags set by setupProgram. For example, with
     * recordEnabled true and a channel without open access, the record slot is cleared.
     */
    protected void setupChannel()
    {
        if (channelMedia != null)
        {
            if (channelMedia.hasPlaybackUri() || channelMedia.hasPlaybackLink())
            {
                actionsAdapter.set(SORTING_WATCH,
                    new Action(ACTION_PLAY_CHANNEL, getString(R.string.general_watch_live), null));
            }
            else
            {
                actionsAdapter.clear(SORTING_WATCH);
            }
        }
        else
        {
            actionsAdapter.clear(SORTING_WATCH);
        }

        // Hacks for allowing recording for only channels that are open and can be recorded
        if (allowRecordingOpenChannelsOnly)
        {
            if (recordEnabled && channelMedia != null && channelMedia.hasOpenAccess())
            {
                actionsAdapter.set(SORTING_RECORD,
                        new Action(ACTION_RECORD, getString(R.string.general_record)));
            }
            else
            {
                actionsAdapter.clear(SORTING_RECORD);
            }

            if (subscribeEnabled && channelMedia != null && channelMedia.hasOpenAccess())
            {
                actionsAdapter.set(SORTING_SUBSCRIBE,
                        new Action(ACTION_SUBSCRIBE, getString(R.string.general_record_subscribe)));
            }
            else
            {
                actionsAdapter.clear(SORTING_SUBSCRIBE);
            }
        }

        // The recording load starts only after the channel is known, so setupRecording can check
        // the channel's open access.
        if (programMedia != null && programMedia.hasRecordingLink())
        {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_RECORDING, programMedia.getRecordingLink().getHref());
            getLoaderManager().restartLoader(TASK_RECORDING, bundle, this);
        }
    }

    /**
     * Rebuilds the record, subscribe, remove and unsubscribe slots from the program. A null
     * program clears every action. Record and subscribe slots are written directly unless
     * open-channels-only mode defers them to setupChannel through recordEnabled and
     * subscribeEnabled.
     */
    protected void setupProgram()
    {
        if (programMedia == null)
        {
            // Guards against a call before onCreate has created the adapter.
            if (actionsAdapter != null)
            {
                actionsAdapter.clear();
            }
        }
        else
        {
            // A program without a record form may still be a RecordingProgramMedia, whose favorite
            // form then serves as the record form.
            IntentForm form = programMedia.getRecordForm();
            if (form == null && programMedia instanceof
                    RecordingProgramMedia)
            {
                RecordingProgramMedia r = (RecordingProgramMedia) programMedia;
                form = r.getFavoriteForm();
            }

            // If the form is not null then add record action.
            if (form != null)
            {
                recordForm = form;
                // In this mode only the flag is set; the button appears in setupChannel once open
                // access is known.
                if (allowRecordingOpenChannelsOnly)
                {
                    recordEnabled = true;
                }
                else
                {
                    actionsAdapter.set(SORTING_RECORD,
                        new Action(ACTION_RECORD, getString(R.string.general_record)));
                }
            }
            else
            {
                if (allowRecordingOpenChannelsOnly)
                {
                    recordEnabled = false;
                }
                else
                {
                    actionsAdapter.clear(SORTING_RECORD);
                }

                // Clearing the form also makes setupRecording consider the recording's favorite
                // form.
                recordForm = null;
            }

            RecordSubscribeForm subscribeForm1 = programMedia.getSubscribeForm();
            if (subscribeForm1 != null)
            {
                subscribeForm = subscribeForm1;
                if (allowRecordingOpenChannelsOnly)
                {
                    subscribeEnabled = true;
                }
                else
                {
                    actionsAdapter.set(SORTING_SUBSCRIBE,
                        new Action(ACTION_SUBSCRIBE, getString(R.string.general_record_subscribe)));
                }
            }
            else
            {
                if (allowRecordingOpenChannelsOnly)
                {
                    subscribeEnabled = false;
                }
                else
                {
                    actionsAdapter.clear(SORTING_SUBSCRIBE);
                }

                subscribeForm = null;
            }

            // The subscription lists are read with isEmpty, so they are expected to be non-null.
            // An empty list removes the action and nulls the field so setupRecording may fill it.
            if (!programMedia.getFavoriteSubscriptions().isEmpty())
            {
                favoriteSubscriptions = programMedia.getFavoriteSubscriptions();
                actionsAdapter.set(SORTING_REMOVE,
                    new Action(ACTION_REMOVE, getString(R.string.general_recording_remove)));
            }
            else
            {
                actionsAdapter.clear(SORTING_REMOVE);
                favoriteSubscriptions = null;
            }

            if (!programMedia.getContinuousSubscriptions().isEmpty())
            {
                continuousSubscriptions = programMedia.getContinuousSubscriptions();
                actionsAdapter.set(SORTING_UNSUBSCRIBE,
                    new Action(ACTION_UNSUBSCRIBE,
                            getString(R.string.general_record_subscribe_remove)));
            }
            else
            {
                actionsAdapter.clear(SORTING_UNSUBSCRIBE);
                continuousSubscriptions = null;
            }

            // Channel query configuration.
            Link channelLink = programMedia.getChannelLink();
            if (channelLink != null)
            {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_CHANNEL, channelLink.getHref());
                getLoaderManager().restartLoader(TASK_CHANNEL, bundle, this);
            }
        }
    }

    /**
     * Fills slots from the recording only where the program is absent or left that slot empty. For
     * example, if the program gave a record form, recordForm is non-null and the record slot stays
     * as the program set it. Record and subscribe from the recording apply the open-access rule
     * inline, using the channel already loaded.
     */
    protected void setupRecording()
    {
        if (recordingMedia != null)
        {
            if (recordingMedia.hasPlaybackLink())
            {
                actionsAdapter.set(SORTING_PLAY, new Action(ACTION_PLAY_RECORDING,
                        getString(R.string.general_play), null));
            }
            else
            {
                actionsAdapter.clear(SORTING_PLAY);
            }
        }
        else
        {
            // No recording (a 404 once it is removed): the other slots stay as the program set them.
            actionsAdapter.clear(SORTING_PLAY);
            return;
        }

        if (programMedia == null || recordForm == null)
        {
            RecordSubscribeForm favoriteForm = recordingMedia.getFavoriteForm();
            // Offered when the mode allows every channel, or when the loaded channel has open
            // access.
            if (favoriteForm != null && (!allowRecordingOpenChannelsOnly || channelMedia != null && channelMedia.hasOpenAccess()))
            {
                recordForm = favoriteForm;
                actionsAdapter.set(SORTING_RECORD,
                    new Action(ACTION_RECORD, getString(R.string.general_record)));
            }
            else
            {
                // Clears the slot without resetting recordForm, which keeps any earlier form.
                actionsAdapter.clear(SORTING_RECORD);
            }
        }
        if (programMedia == null || favoriteSubscriptions == null)
        {
            // Like the program's lists, the recording's lists are expected to be non-null because
            // isEmpty is called on them.
            List favorites = recordingMedia.getFavoriteSubscriptions();
            if (!favorites.isEmpty())
            {
                favoriteSubscriptions = favorites;
                actionsAdapter.set(SORTING_REMOVE,
                    new Action(ACTION_REMOVE, getString(R.string.general_recording_remove)));
            }
            else
            {
                actionsAdapter.clear(SORTING_REMOVE);
            }
        }
        if (programMedia == null || subscribeForm == null)
        {
            RecordSubscribeForm recordingSubscribeForm = recordingMedia.getSubscribeForm();
            if (recordingSubscribeForm != null && (!allowRecordingOpenChannelsOnly || channelMedia != null && channelMedia.hasOpenAccess()))
            {
                subscribeForm = recordingSubscribeForm;
                actionsAdapter.set(SORTING_SUBSCRIBE,
                    new Action(ACTION_SUBSCRIBE, getString(R.string.general_record_subscribe)));
            }
            else
            {
                actionsAdapter.clear(SORTING_SUBSCRIBE);
            }
        }
        if (programMedia == null || continuousSubscriptions == null)
        {
            List continuous = recordingMedia.getContinuousSubscriptions();
            if (!continuous.isEmpty())
            {
                continuousSubscriptions = continuous;
                actionsAdapter.set(SORTING_UNSUBSCRIBE,
                    new Action(ACTION_UNSUBSCRIBE,
                            getString(R.string.general_record_subscribe_remove)));
            }
            else
            {
                actionsAdapter.clear(SORTING_UNSUBSCRIBE);
            }
        }
    }

    /**
     * Dispatches a clicked action by id. Play actions start playback or a session load. The choice
     * actions show their labels in GuidedStepActivity for a result, or skip the picker when
     * exactly one option exists.
     */
    final class ActionClickListener implements OnActionClickedListener
    {
        @Override
        public final void onActionClicked(Action action)
        {
            long id = action.getId();
            // Live playback needs only the channel id; the player resolves the stream from it.
            if (id == ACTION_PLAY_CHANNEL && channelMedia != null)
            {
                // Start playing the channel.
                Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
                intent.putExtra("stream_id", channelMedia.getChannelID());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if (id == ACTION_PLAY_RECORDING && recordingMedia != null && recordingMedia.hasPlaybackLink())
            {
                // Open a playback session. This is done in two steps, first we must open a session
                // from which we get the final playback URI.
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SESSION, recordingMedia.getPlaybackLink().getHref());
                getLoaderManager().restartLoader(TASK_SESSION, bundle, AbstractProgramDetailsFragment.this);
            }
            else if (id == ACTION_RECORD)
            {
                // With exactly one option, index 0 is fed straight to onActivityResult. The
                // RESULT_CANCELED code there is ignored, so the record request still runs. Any
                // other count opens the picker, whose result lands in onActivityResult under
                // REQUEST_RECORD.
                Collection<String> collection = Collections2.transform(recordForm
                        .getOptions(), PLUCK_FORM_LABEL);
                if (collection.size() == 1)
                {
                    onActivityResult(REQUEST_RECORD, Activity.RESULT_CANCELED, new Intent()
                            .putExtra("selected-option", 0));
                }
                else
                {
                    String[] labels = collection.toArray(new String[collection.size()]);
                    Intent intent = new Intent(getActivity(), GuidedStepActivity.class);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation
                            (getActivity()).toBundle();
                    intent.putExtra("action", GuidedStepActivity.Action.OPTIONS);
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.general_record));
                    args.putString("description",
                            getString(R.string.general_record_sub));
                    args.putStringArray("options", labels);
                    intent.putExtra("arguments", args);
                    startActivityForResult(intent, REQUEST_RECORD, bundle);
                }
            }
            else if (id == ACTION_REMOVE)
            {
                // Picks among favoriteSubscriptions. The returned index is resolved against the
                // same list in onActivityResult to find the href to delete.
                Collection<String> collection = Collections2.transform(favoriteSubscriptions,
                        PLUCK_SUBSCRIPTION_LABEL);
                if (collection.size() == 1)
                {
                    onActivityResult(REQUEST_REMOVE, Activity.RESULT_CANCELED, new Intent()
                            .putExtra("selected-option", 0));
                }
                else
                {
                    String[] labels = collection.toArray(new String[collection.size()]);
                    Intent intent = new Intent(getActivity(), GuidedStepActivity.class);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation
                            (getActivity()).toBundle();
                    intent.putExtra("action", GuidedStepActivity.Action.OPTIONS);
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string
                            .general_recording_remove));
                    args.putString("description",
                            getString(R.string.general_record_remove_sub));
                    args.putStringArray("options", labels);
                    intent.putExtra("arguments", args);
                    startActivityForResult(intent, REQUEST_REMOVE, bundle);
                }
            }
            else if (id == ACTION_SUBSCRIBE)
            {
                // Same flow as record, but on subscribeForm's options under REQUEST_SUBSCRIBE.
                Collection<String> collection = Collections2.transform(subscribeForm
                        .getOptions(), PLUCK_FORM_LABEL);
                if (collection.size() == 1)
                {
                    onActivityResult(REQUEST_SUBSCRIBE, Activity.RESULT_CANCELED, new Intent()
                            .putExtra("selected-option", 0));
                }
                else
                {
                    String[] labels = collection.toArray(new String[collection.size()]);
                    Intent intent = new Intent(getActivity(), GuidedStepActivity.class);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation
                            (getActivity()).toBundle();
                    intent.putExtra("action", GuidedStepActivity.Action.OPTIONS);
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string
                            .general_record_subscribe));
                    args.putString("description",
                            getString(R.string.general_record_subscribe_sub));
                    args.putStringArray("options", labels);
                    intent.putExtra("arguments", args);
                    startActivityForResult(intent, REQUEST_SUBSCRIBE, bundle);
                }
            }
            else if (id == ACTION_UNSUBSCRIBE)
            {
                // Same flow as remove, but over continuousSubscriptions under REQUEST_UNSUBSCRIBE.
                Collection<String> collection = Collections2.transform(continuousSubscriptions,
                        PLUCK_SUBSCRIPTION_LABEL);
                if (collection.size() == 1)
                {
                    onActivityResult(REQUEST_UNSUBSCRIBE, Activity.RESULT_CANCELED, new Intent()
                            .putExtra("selected-option", 0));
                }
                else
                {
                    String[] labels = collection.toArray(new String[collection.size()]);
                    Intent intent = new Intent(getActivity(), GuidedStepActivity.class);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation
                            (getActivity()).toBundle();
                    intent.putExtra("action", GuidedStepActivity.Action.OPTIONS);
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string
                            .general_record_subscribe_remove));
                    args.putString("description",
                            getString(R.string.general_record_subscribe_remove_sub));
                    args.putStringArray("options", labels);
                    intent.putExtra("arguments", args);
                    startActivityForResult(intent, REQUEST_UNSUBSCRIBE, bundle);
                }
            }
        }
    }
}
