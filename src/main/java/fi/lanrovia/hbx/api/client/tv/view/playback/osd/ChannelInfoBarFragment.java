/*
 * Info bar for live channels: setChannel fills title, number, logo and current and next program
 * from a ChannelMedia. The inherited 500 ms update loop then re-reads the channel's current and
 * next program and moves the progress bar across the current program's time span. Views are found
 * in onCreateView, so setChannel and update need the view to exist. A null channel shows the empty
 * text and clears the other fields.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Displays channel information as an info bar overlay. Most accurately can be thought of as a heads-up
 * display (HUD).
 */
public class ChannelInfoBarFragment extends AbstractInfoBarFragment
{
    private static final String TAG = ChannelInfoBarFragment.class.getSimpleName();


    /**
     * Channel last passed to setChannel; update() reads it on every tick, so the programs advance
     * without another setChannel.
     */
    private ChannelMedia channel;

    private TextView titleView;
    private TextView designatorView;

    private TextView currentProgramView;
    private TextView currentStartView;
    private TextView currentStopView;
    private TextView descriptionView;

    /**
     * Wrapped in Optional so a layout without these views still works; updateNextProgram writes
     * only the ones present.
     */
    private Optional<TextView> nextProgramView;
    private Optional<TextView> nextStartView;

    private ImageView logoView;
    private ProgressBar progressBar;

    private void updateCurrentProgram(ProgramMedia program)
    {
        // With no program, the no-program text is shown, times and description are blanked, and
        // the progress bar is made INVISIBLE, which keeps its space in the layout.
        if(program == null)
        {
            currentProgramView.setText(getResources().getString(R.string.tv_no_program));
            currentStartView.setText("");
            currentStopView.setText("");
            descriptionView.setText("");
            progressBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Start and stop times use the time format DateFormatHelper returns for the activity.
            DateTimeFormatter hhmmss = DateFormatHelper.getTimeFormat(getActivity());

            currentProgramView.setText(program.getTitle());
            currentStartView.setText(hhmmss.print(program.mStartTime));
            currentStopView.setText(hhmmss.print(program.mStopTime));
            descriptionView.setText(program.getDescription());
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateNextProgram(ProgramMedia program)
    {
        Resources resources = getResources();

        // Shows the next program's title or, without one, the no-program text.
        if(nextProgramView.isPresent())
        {
            nextProgramView.get().setText(program == null
                    ? resources.getString(R.string.tv_no_program)
                    : program.getTitle());
        }

        if(nextStartView.isPresent())
        {
            nextStartView.get().setText(program == null
                    ? ""
                    : DateFormatHelper.getTimeFormat(getActivity()).print(program.mStartTime));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_info_bar_channel, container, false);

        titleView               = (TextView)    root.findViewById(R.id.channel_bar_title);
        designatorView          = (TextView)    root.findViewById(R.id.channel_bar_designator);
        currentProgramView      = (TextView)    root.findViewById(R.id.channel_bar_current_program);
        currentStartView        = (TextView)    root.findViewById(R.id.channel_bar_current_program_start);
        currentStopView         = (TextView)    root.findViewById(R.id.channel_bar_current_program_stop);
        descriptionView         = (TextView)    root.findViewById(R.id.channel_bar_description);
        nextProgramView         = Optional.fromNullable((TextView) root.findViewById(R.id.channel_bar_next_program));
        nextStartView           = Optional.absent();
        logoView                = (ImageView)   root.findViewById(R.id.channel_bar_logo);
        progressBar             = (ProgressBar) root.findViewById(R.id.channel_bar_progress_bar);

        return root;
    }

    public void setChannel(ChannelMedia value)
    {
        channel = value;

        Resources resources = getResources();

        if(channel == null)
        {
            titleView.setText(resources.getString(R.string.empty_text));
            designatorView.setText("");

            // A null uri makes setLogo clear the image, so the width argument is not used.
            setLogo(null, logoView, 0);

            updateCurrentProgram(null);
            updateNextProgram(null);
        }
        else
        {
            titleView.setText       (channel.getTitle());
            designatorView.setText  (channel.getChannelNumber());

            // Prefers the large logo and falls back to the regular one; the logo view's width in
            // pixels is sent as the width query parameter.
            setLogo(channel.getChannelLogoLargeUri() != null
                            ? channel.getChannelLogoLargeUri()
                            : channel.getChannelLogoUri(),
                    logoView,
                    getResources().getDimensionPixelSize(R.dimen.tv_channel_info_bar_logo_width));

            updateCurrentProgram    (channel.getCurrentProgram());
            updateNextProgram       (channel.getNextProgram());
        }
    }

    @Override
    protected void update()
    {
        // Re-reading both programs on every tick picks up the change of program once the current
        // one ends.
        if(channel != null)
        {
            updateCurrentProgram(channel.getCurrentProgram());
            updateNextProgram(channel.getNextProgram());
        }

        if(channel != null && channel.getCurrentProgram() != null)
        {
            ProgramMedia program = channel.getCurrentProgram();

            // Progress is measured in milliseconds since program start against the program's full
            // length. Example: a program from 14:00 to 15:00 viewed at 14:15 gives total 3600000
            // and current 900000, a quarter of the bar.
            long total   = program.mStopTime.getMillis() - program.mStartTime.getMillis();
            long current = DateTime.now().getMillis() - program.mStartTime.getMillis();

            // When stop is not after start, total is zero or negative, so the bar is emptied
            // instead of being given that length as its max.
            if(total <= 0)
            {
                progressBar.setProgress(0);
                progressBar.setMax(0);
            }
            else
            {
                progressBar.setProgress((int) current);
                progressBar.setMax((int) total);
            }
        }
        else
        {
            // Without a channel or a current program, progress goes back to 0 and the max is left
            // as it was.
            progressBar.setProgress(0);
        }
    }
}
