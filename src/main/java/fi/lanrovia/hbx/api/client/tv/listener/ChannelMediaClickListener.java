/*
 * Starts playback of a clicked channel: the typed onClick puts the CHANNEL video mode and the
 * item's channel ID, as stream_id, into an intent for the playback screen and starts it from the
 * fragment.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

/**
 * Listener for handling clicks to channel media items.
 *
 */
public class ChannelMediaClickListener extends AbstractClickListener {

    public ChannelMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull final ChannelMedia channelMedia, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), PlaybackActivity.class);
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
        intent.putExtra("stream_id", channelMedia.getChannelID());
        // Unlike the other listeners here, this launch passes no scene-transition options and adds
        // the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getFragment().startActivity(intent);
    }

    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((ChannelMedia) item, itemViewHolder);
    }

}
