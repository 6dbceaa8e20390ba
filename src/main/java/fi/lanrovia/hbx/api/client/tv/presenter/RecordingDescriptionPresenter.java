/*
 * Fills the text area of a leanback details screen for a recorded program. The title comes first,
 * then a subtitle of channel name, start date and start time, then the description as the body.
 * The channel title is looked up by id in the shared ChannelMediaHolder instance.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

/**
 * A simple Presenter that describes a recording with a title and a short description
 */
public class RecordingDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    private Context context;

    public RecordingDescriptionPresenter(final Context context) {
        // The context feeds DateFormatHelper.getTimeFormat at bind time, and a null context fails
        // here with NullPointerException.
        this.context = Preconditions.checkNotNull(context);
    }

    @Override
    protected void onBindDescription(
            final AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, final Object item) {
        final RecordingProgramMedia recordingProgram = (RecordingProgramMedia) item;

        // A null item sets nothing, so the views keep whatever text they held before.
        if (recordingProgram != null) {

            // The channel name stays empty when the program has no channel id or the holder has no
            // channel for that id, and the subtitle then starts with the date. A found title
            // carries a trailing space to separate it from the date.
            String channelName = "";
            if (recordingProgram.getChannelId() != null) {
                final ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
                ChannelMedia channelMedia = holder.getChannelById(recordingProgram.getChannelId());
                if (channelMedia != null) {
                    channelName = channelMedia.getTitle() + " ";
                }
            }

            // Channel name, start date and start time
            final String subtitle = channelName
                    + DateFormatHelper.getDateFormat().print(recordingProgram.mStartTime) + " "
                    + DateFormatHelper.getTimeFormat(context).print(recordingProgram.mStartTime);

            viewHolder.getTitle().setText(recordingProgram.getTitle());
            viewHolder.getSubtitle().setText(subtitle);
            viewHolder.getBody().setText(recordingProgram.getDescription());
        }
    }
}
