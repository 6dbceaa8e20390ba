package fi.lanrovia.hbx.api.cast;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;

/**
 * Defines that media object can be casted to Google Cast -playback target.
 */
public interface CastableMedia {

    /**
     * HREF of the item for link traversal.
     * @return Castable item's HREF
     */
    String getCastHref();

    /**
     * Provides media info object for current media item -> media info object can be used in Media playback -controls.
     * @return Media info object that contains all data required for loading media from remote server for Google Cast -playback.
     */
    @NonNull
    MediaInfo getMediaInfo(@NonNull Context context, @NonNull String token);

    /**
     * Defines if Cast playback action is available in UI. / Do we have Google Cast -compatible stream URL available
     * @return True if Cast action is available, false if not
     */
    boolean isCastAvailable();

    /**
     * Defines if Google Cast needs (or supports) session management implementation or not.
     * @return True if cast session is available, false if not.
     */
    boolean requiresSession();
}
