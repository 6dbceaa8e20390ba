/*
 * Shows one EPG program, picked by channel id and start time, in a detail fragment. onCreate reads
 * the channel id, start time and resource link from the extras and looks the program up in the
 * shared ChannelMediaHolder. If the program is found, it is shown at once and EPGService is asked
 * to fetch its data by the recording link or the resource link. If it is not found, the program
 * data is fetched by resource link when the channel is loaded, and the activity waits: it
 * registers as a program set listener, so onProgramsUpdated repeats the lookup until a program can
 * be shown.
 */
package fi.lanrovia.hbx.api.client.ui.details;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import org.joda.time.DateTime;

public class ProgramDetailActivity extends MediaDetailActivityDialog implements MediaDetailFragment.MediaControlsHandler,
        ChannelMediaHolder.ProgramSetChangedListener {
    private static final String TAG = ProgramDetailActivity.class.getSimpleName();

    private FrameLayout itemDetailContainer;
    ProgramMedia program;

    /**
     * Both fetchers are created without a target size and are handed to the fragment as background
     * and image loaders.
     */
    ImageFetcher bg;
    int thumbWidth;
    int thumbHeight;
    ImageFetcher imageFetcher;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_detail);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        itemDetailContainer = (FrameLayout) findViewById(R.id.item_detail_container);

        thumbWidth = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_width);
        thumbHeight = (int) (thumbWidth * 1.25f);

        bg = ImageFetcherHelper.getImageFetcher(this, 0, 0);
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, 0, 0);

        Bundle arguments = getIntent().getExtras();
        if (null != arguments) {
            // The "program_index" extra holds the start time in milliseconds, and that start time
            // is the key used to pick the program within the channel.
            mMediaProgramStart = new DateTime(arguments.getLong("program_index"));
            mMediaChannelId = arguments.getString("channel_id");
            mMediaResource = arguments.getString("media_resource");

            ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
            // The listener is registered before the lookup, so an update that arrives while no
            // program is shown still reaches onProgramsUpdated.
            holder.registerProgramSetChangedListener(this);

            ProgramMedia activeProgram = null;
            if (!Strings.isNullOrEmpty(mMediaChannelId)) {
                ChannelMedia channel = holder.getChannelById(mMediaChannelId);
                if (null != channel) {
                    activeProgram = channel.getProgram(mMediaProgramStart);
                }
            }

            if (null == activeProgram) {
                Log.w(TAG, "Program was not found in channel lists");

                // Without a resource link nothing is fetched, and the activity relies only on
                // later program set updates.
                if (!Strings.isNullOrEmpty(mMediaResource)) {
                    if (null == ChannelMediaHolder.getInstance().getChannelById(mMediaChannelId)) {
                        Log.e(TAG, "Channel was not loaded for id: " + mMediaChannelId);
                    } else {
                        EPGService.runFetchProgramData(this, mMediaResource);
                    }
                }
            } else {
                program = activeProgram;
                // The resource link from the extras is replaced with the program's own href once
                // the program is known.
                mMediaResource = program.getResourceHref();

                if (program.hasRecordingLink()) {
                    EPGService.runFetchProgramData(this, program.getRecordingLink().getHref());
                } else {
                    // No recording link, so fetch with the resource link
                    EPGService.runFetchProgramData(this, program.getResourceHref());
                }
            }
        }

        // When the lookup failed, nothing is shown here; onProgramsUpdated shows the program
        // later.
        if (null != program) {
            showProgram(program);
        }
    }

    ProgramMediaDetailFragment programFragment;
    /**
     * Each call puts a new fragment in place of the container's current one and records the
     * program as the one shown.
     */
    private void showProgram(ProgramMedia program) {
        this.program = program;
        programFragment = new ProgramMediaDetailFragment();
        programFragment.setImageFetcher(program, bg, imageFetcher);
        getSupportFragmentManager().beginTransaction().replace(
                R.id.item_detail_container, programFragment).commit();

    }

    @Override
    protected void initData() {
    }

    @Override
    public void onProgramsUpdated() {
        super.onProgramsUpdated();

        // The lookup is repeated only while nothing is shown; once a program is shown, the
        // fragment follows channel updates itself.
        if (null == program) {
            ProgramMedia activeProgram = null;
            if (!Strings.isNullOrEmpty(mMediaChannelId)) {
                ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
                ChannelMedia channel = holder.getChannelById(mMediaChannelId);
                if (null != channel) {
                    activeProgram = channel.getProgram(mMediaProgramStart);
                }
            }

            if (null != activeProgram && activeProgram != program) {
                showProgram(activeProgram);
            }
        }
    }

}
