// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls playback on a receiver of a cast session. No cast device exists here, so nothing
 * creates one; it holds listeners and reports no status.
 */
public class RemoteMediaClient {

    /** Told about receiver status changes. */
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** No receiver reports a status here. */
    public MediaStatus getMediaStatus() {
        // The Cast framework answers the receiver's last reported status, and null only before one
        // arrives.
        return null;
    }

    /** No receiver plays anything here. */
    public MediaInfo getMediaInfo() {
        return null;
    }

    /** No receiver exists to stop. */
    public void stop() {
    }

    /** No receiver exists to load on. */
    public void load(MediaInfo mediaInfo, boolean autoplay) {
    }
}
