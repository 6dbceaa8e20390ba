/*
 * Shows a single program held in the inherited mCurrentItem: its start and stop times,
 * description, actors, director, and which of the add-channel, watch and watch-recording buttons
 * appear. onCreateView inflates the layout through the superclass, binds the hosting activity as
 * controls handler, stretches the layout in full-activity mode and fills the views through
 * setViewData, which ends by calling the superclass version. While attached, the fragment listens
 * to the program's channel, so a changed program set swaps in the program with the same start
 * time.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.client.util.WebViewHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * A fragment showing the details of a single program.
 */
public class ProgramMediaDetailFragment extends MediaDetailFragment
        implements ChannelMedia.ProgramSetChangedListener {


    private Context fragmentContext;
    private LinearLayout descriptionLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registration happens only for an item with a channel id, and that channel must already
        // be in the holder, since the lookup result is used directly.
        if (null != mCurrentItem &&
                !Strings.isNullOrEmpty(((ProgramMedia)mCurrentItem).getChannelId())) {
            ChannelMediaHolder channelHolder = ChannelMediaHolder.getInstance();
            ChannelMedia channel =
                    channelHolder.getChannelById(((ProgramMedia)mCurrentItem).getChannelId());
            channel.registerProgramSetChangedListener(this);
        }
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        mFragment = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.fragment_program_detail);

        fragmentContext = inflater.getContext();

        try {
            // A host activity that is not a MediaControlsHandler fails here with a message,
            // instead of failing later at the first button press.
            mMediaControlsHandler = (MediaControlsHandler) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MediaDetailControlsCallbacks.");
        }

        descriptionLayout =
                (LinearLayout)mFragment.findViewById(R.id.ll_media_description);

        // In full-activity mode the detail container is stretched to fill its parent in both
        // directions.
        if (getResources().getBoolean(R.bool.detail_dialog_as_full_activity)) {
            ViewGroup detailLayout = (ViewGroup) mFragment.findViewById(R.id.media_detail_container);
            ViewGroup.LayoutParams params = detailLayout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            detailLayout.setLayoutParams(params);
        }

        setViewData();

        return mFragment;

    }

    @Override
    public void onDetach() {
        // The same lookup as in onAttach is used so the listener is removed from the channel it
        // was added to.
        if (null != mCurrentItem &&
                !Strings.isNullOrEmpty(((ProgramMedia)mCurrentItem).getChannelId())) {
            ChannelMediaHolder channelHolder = ChannelMediaHolder.getInstance();
            ChannelMedia channel =
                    channelHolder.getChannelById(((ProgramMedia)mCurrentItem).getChannelId());
            channel.unregisterProgramSetChangedListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onProgramsUpdated(ChannelMedia channel) {
        // The program with the same start time is looked up in the updated channel; the shown item
        // is replaced only when a different object is found.
        ProgramMedia programOnAir = channel.getProgram(((ProgramMedia)mCurrentItem).mStartTime);
        if (null != programOnAir && getCurrentItem() != programOnAir) {
            setCurrentItem(programOnAir);
        }
    }

    /**
     * The label and the value are always hidden or shown together.
     */
    public void setActorsVisibility(int visibility) {
        mFragment.findViewById(R.id.media_actors).setVisibility(visibility);
        mFragment.findViewById(R.id.media_actors_value).setVisibility(visibility);
    }

    public void setDirectorVisibility(int visibility) {
        mFragment.findViewById(R.id.media_director).setVisibility(visibility);
        mFragment.findViewById(R.id.media_director_value).setVisibility(visibility);
    }

    @Override
    protected void setViewData() {

        TextView programStart = (TextView) mFragment.findViewById(R.id.program_start);
        TextView programStop = (TextView) mFragment.findViewById(R.id.program_stop);

        View mediaDescription = mFragment.findViewById(R.id.media_description);

        TextView mediaActors = (TextView) mFragment.findViewById(R.id.media_actors_value);
        TextView mediaDirector = (TextView) mFragment.findViewById(R.id.media_director_value);

        // Show the elements that needs to be visible

        mFragment.findViewById(R.id.media_description_controls).setVisibility(View.VISIBLE);

        ProgramMedia program = (ProgramMedia)mCurrentItem;

        DateTimeFormatter timeFormat =
                DateFormatHelper.getTimeFormat(getContext());

        // A missing start or stop time shows as empty text instead of failing to format.
        programStart.setText(program.mStartTime != null ? timeFormat.print(program.mStartTime) : "");
        programStop.setText(program.mStopTime != null ? timeFormat.print(program.mStopTime) : "");

        // Depending on the layout, the description view is a WebView or a TextView; for a
        // TextView, a resource flag decides whether the text is parsed as HTML.
        if (mediaDescription instanceof WebView) {
            WebView webView = (WebView)mediaDescription;
            WebViewHelper.setWebViewBackgroundTransparent(webView, getContext());
            WebViewHelper.setWebViewContent(webView, getActivity(), R.string.description_layout,
                    program.getDescription());
        } else {
            if(getResources().getBoolean(R.bool.uses_html_descriptions)) {
                ((TextView) mediaDescription).setText(Html.fromHtml(program.getDescription()));
            } else {
                ((TextView) mediaDescription).setText(program.getDescription());
            }
        }

        // Only null hides the actors row; an empty string still shows the label with an empty
        // value.
        if (null == program.getActors()) {
            setActorsVisibility(View.GONE);
        } else {
            setActorsVisibility(View.VISIBLE);
            mediaActors.setText(program.getActors());
        }

        if (null != program.getDirector()) {
            setDirectorVisibility(View.VISIBLE);
            mediaDirector.setText(program.getDirector());
        } else {
            setDirectorVisibility(View.GONE);
        }

        // There should be a button which shows "Add Channel" if there is no playback link
        View buttonAddChannel = mFragment.findViewById(R.id.button_add_channel);
        // There should be a button which shows "Watch" if a channel of the program can be played
        View buttonWatch = mFragment.findViewById(R.id.button_watch);

        ((ProgramMedia)mCurrentItem).getChannelId();

        // Both buttons start hidden, and each channel carrying this program then reveals one of
        // them. A channel without a playback link shows add channel unless it has a playback URI
        // and the program is on air. For example, for a program running 20:00 to 21:00 on a
        // URI-only channel, 20:30 shows watch and 21:30 shows add channel. Several channels can
        // reveal both buttons, and with no channels both stay hidden.
        if (null != buttonAddChannel) {
            List<ChannelMedia> channels =
                    ChannelMediaHolder.getInstance().getChannelsByChannelId((ProgramMedia)mCurrentItem);

            buttonAddChannel.setVisibility(View.GONE);
            buttonWatch.setVisibility(View.GONE);

            // One timestamp is shared by all channels, so every channel is checked against the
            // same moment.
            DateTime epgFetchTime = new DateTime();

            for (ChannelMedia channel : channels) {
                if (!channel.hasPlaybackLink() &&
                    (!channel.hasPlaybackUri() ||
                     !program.mStartTime.isBefore(epgFetchTime) || !program.mStopTime.isAfter(epgFetchTime))) {
                    buttonAddChannel.setVisibility(View.VISIBLE);

                } else {
                    buttonWatch.setVisibility(View.VISIBLE);
                }

            }
        }

        // There should be a button which shows "Watch Recording" if there is playback link
        View buttonWatchRecording = mFragment.findViewById(R.id.button_watch_recording);

        // A recording item shows the button when it has a playback link. Any other program shows
        // it only when it has already started and has a recording link, and a future program
        // always hides it.
        if (null != buttonWatchRecording) {
            if(mCurrentItem instanceof RecordingProgramMedia) {
                if (((RecordingProgramMedia)mCurrentItem).hasPlaybackLink()) {
                    buttonWatchRecording.setVisibility(View.VISIBLE);
                } else {
                    buttonWatchRecording.setVisibility(View.GONE);
                }
            } else if (((ProgramMedia)mCurrentItem).mStartTime.isBefore(DateTime.now())) {
                if (((ProgramMedia)mCurrentItem).hasRecordingLink()) {
                    buttonWatchRecording.setVisibility(View.VISIBLE);
                } else {
                    buttonWatchRecording.setVisibility(View.GONE);
                }
            } else {
                buttonWatchRecording.setVisibility(View.GONE);
            }
        }

        // The superclass fill runs last, after the program-specific views are set.
        super.setViewData();

    }

}
