/*
 * Cast expanded-controls screen that follows the shared cast context's current session to its
 * remote media client and then to the loaded media. Any missing link in that chain shows a short
 * error toast and finishes. Otherwise a plain padded TextView, built in code without a layout,
 * becomes the whole content view, and both it and the window title show the media's title.
 */
package fi.lanrovia.hbx.api.cast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import fi.lanrovia.kled.R;

/**
 * Expanded controls screen named in CastOptionsProvider. Shows the title of the media playing in
 * the current cast session; without a session or media it closes at once.
 */
public class ExpandedControlsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step depends on the one before it, so each value is null-checked in turn
        // instead of being dereferenced.
        CastSession castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        RemoteMediaClient remoteMediaClient = (castSession != null) ? castSession.getRemoteMediaClient() : null;
        MediaInfo mediaInfo = (remoteMediaClient != null) ? remoteMediaClient.getMediaInfo() : null;

        // This branch is reached when there is no session, no remote client, or no media loaded.
        // In every case the activity shows the toast and closes before any view is set.
        if (mediaInfo == null) {
            Toast.makeText(this, R.string.error_cast_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MediaMetadata metadata = mediaInfo.getMetadata();
        // The title may be null when there is no metadata or it has no title key.
        String title = (metadata != null) ? metadata.getString(MediaMetadata.KEY_TITLE) : null;

        TextView titleView = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_gap);
        titleView.setPadding(padding, padding, padding, padding);
        // The view shows an empty string rather than null text when there is no title.
        titleView.setText(title != null ? title : "");
        setContentView(titleView);
        setTitle(title);
    }
}
