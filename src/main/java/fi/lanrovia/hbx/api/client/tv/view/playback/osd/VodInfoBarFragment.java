/*
 * Info bar for video-on-demand playback. onCreateView fills the poster, title, description and two
 * info lines from the hosting activity's intent extras. update reads progress and duration in
 * milliseconds from the parent AbstractPlaybackFragment and sets the two time labels and the
 * progress bar. onCreate casts the parent fragment, so this fragment must be nested in an
 * AbstractPlaybackFragment.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.playback.AbstractPlaybackFragment;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

@TargetApi(21)
public class VodInfoBarFragment extends AbstractInfoBarFragment {

    /**
     * Keys of optional intent extras whose values are shown in the info bar.
     */
    public static final String KEY_INFO_PRIMARY = "primary-info";
    public static final String KEY_INFO_SECONDARY = "secondary-info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the parent fragment is not an AbstractPlaybackFragment.
        playbackFragment = (AbstractPlaybackFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_bar_vod, container, false);

        logoView = (ImageView) view.findViewById(R.id.vod_bar_logo);
        titleView = (TextView) view.findViewById(R.id.vod_bar_title);
        progressView = (TextView) view.findViewById(R.id.vod_bar_progress);
        durationView = (TextView) view.findViewById(R.id.vod_bar_duration);
        descriptionView = (TextView) view.findViewById(R.id.vod_bar_description);
        primaryInfoView = (TextView) view.findViewById(R.id.vod_bar_info_primary);
        secondaryInfoView = (TextView) view.findViewById(R.id.vod_bar_info_secondary);
        progressBar = (ProgressBar) view.findViewById(R.id.vod_bar_progress_bar);

        // If the intent has no extras, none of the text views or the logo are set here and the
        // layout defaults remain.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            String poster = bundle.getString("stream_poster");
            if (poster != null) {
                // With a poster, the logo width comes from the tv_vod_info_bar_logo_width
                // dimension. Without one, setLogo gets null and a width of 0.
                setLogo(poster, logoView, getResources().getDimensionPixelSize(R.dimen.tv_vod_info_bar_logo_width));
            } else {
                setLogo(null, logoView, 0);
            }

            String title = bundle.getString("stream_title");
            titleView.setText(title != null ? title : "");

            String description = bundle.getString("stream_description");
            descriptionView.setText(description != null ? description : "");

            // A missing primary or secondary info extra shows as empty text rather than as the
            // layout default.
            String myOwnsPrimaryInfoHehehehInCapitalLetters = bundle.getString(KEY_INFO_PRIMARY);
            primaryInfoView.setText(myOwnsPrimaryInfoHehehehInCapitalLetters != null ? myOwnsPrimaryInfoHehehehInCapitalLetters : "");

            String myOwnsSecondaryInfoHehehehInCapitalLetters = bundle.getString(KEY_INFO_SECONDARY);
            secondaryInfoView.setText(myOwnsSecondaryInfoHehehehInCapitalLetters != null ? myOwnsSecondaryInfoHehehehInCapitalLetters : "");
        }

        return view;
    }

    @Override
    protected void update() {
        int progress = playbackFragment.getProgress();
        int duration = playbackFragment.getDuration();
        // A negative value leaves its label empty. Otherwise 3723000 ms prints as "01:02:03".
        String text = progress >= 0 ? periodFormatter.print(Duration.millis(progress).toPeriod()) : "";
        progressView.setText(text);
        text = duration >= 0 ? periodFormatter.print(Duration.millis(duration).toPeriod()) : "";
        durationView.setText(text);

        // The bar is scaled in milliseconds, so progress 60000 of duration 120000 fills half. An
        // unknown or zero duration empties the bar by setting both values to 0.
        if (duration > 0) {
            progressBar.setProgress(progress);
            progressBar.setMax(duration);
        } else {
            progressBar.setProgress(0);
            progressBar.setMax(0);
        }
    }

    private static final String logTag = VodInfoBarFragment.class.getSimpleName();
    private static final PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendHours()
            .appendSeparator(":")
            .appendMinutes()
            .appendSeparator(":")
            .appendSeconds()
            .toFormatter();

    private AbstractPlaybackFragment playbackFragment;

    private ImageView logoView;
    private TextView titleView;
    private TextView progressView;
    private TextView durationView;
    private TextView descriptionView;
    private TextView primaryInfoView;
    private TextView secondaryInfoView;
    private ProgressBar progressBar;

}
