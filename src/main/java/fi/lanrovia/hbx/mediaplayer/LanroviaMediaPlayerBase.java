/*
 * Gives player implementations a null-object default for every listener. Each listener field
 * starts at a shared static no-op instance, so subclasses can fire events without checking for
 * null, and the setters replace these defaults with the caller's listener. It also supplies
 * default bodies for resizeVideo, which only logs a warning, and preferredPeakBitRate, which does
 * nothing. The remaining LanroviaMediaPlayer methods are left to subclasses.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.util.Log;

import fi.lanrovia.hbx.mediaplayer.util.Security;

public abstract class LanroviaMediaPlayerBase implements LanroviaMediaPlayer {

    private static final String logTag = LanroviaMediaPlayerBase.class
            .getSimpleName();

    /* Dummy methods to avoid null-checks at caller site */

    protected static OnSeekCompleteListener dummyOnSeekCompleteListener = new OnSeekCompleteListener() {
        @Override
        public void onSeekComplete() {
        }
    };

    protected static OnCompletionListener dummyOnCompletionListener = new OnCompletionListener() {
        @Override
        public void onCompletion() {
        }
    };

    protected static OnErrorListener dummyOnErrorListener = new OnErrorListener() {
        @Override
        public boolean onError(int errorCode, int errorType) {
            // Returning false is what a subclass gets from onError, and likewise from onInfo,
            // while no real listener is set.
            return false;
        }

        @Override
        public void setErrorMessage(String message) {
        }
    };

    protected static OnInfoListener dummyOnInfoListener = new OnInfoListener() {
        @Override
        public boolean onInfo(int i, int arg1) {
            return false;
        }
    };

    protected static OnPreparedListener dummyOnPreparedListener = new OnPreparedListener() {
        @Override
        public void onPrepared() {
        }
    };

    protected static OnBufferingUpdateListener dummyOnBufferingUpdateListener = new OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(int bufferingPercentage) {
        }
    };

    protected static OnVideoSizeChangedListener dummyOnVideoSizeChangedListener = new OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {
        }
    };

	/* Actual listener variables that contain both dummy methods and actual ones */

    protected OnSeekCompleteListener mOnSeekCompleteListener = dummyOnSeekCompleteListener;
    protected OnCompletionListener mOnCompletionListener = dummyOnCompletionListener;
    protected OnErrorListener mOnErrorListener = dummyOnErrorListener;
    protected OnInfoListener mOnInfoListener = dummyOnInfoListener;
    protected OnPreparedListener mOnPreparedListener = dummyOnPreparedListener;
    protected OnBufferingUpdateListener mOnBufferingUpdateListener = dummyOnBufferingUpdateListener;
    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener = dummyOnVideoSizeChangedListener;

    /**
     * Returns whatever Security.getSerial reports for the given context; the value is not cached
     * here.
     */
    public String getPlayerSerial(final Context context) {
        return Security.getSerial(context);
    }

    /**
     * @see fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer#resizeVideo(int, int, int, int)
     */
    @Override
    public void resizeVideo(final int width, final int height, final int rotationDegrees, final int pixelWidthHeightRatio) {
        // Logs instead of throwing, so callers may invoke resizeVideo on any player; subclasses
        // that can resize override it.
        Log.w(logTag, "Resizevideo not implemented");
    }

    /*
     * Not all implementations will support the following so make them optional
     */

    @Override
    public void preferredPeakBitRate(final int preferredPeakBitRate) {
    }

    /**
     * Each setter stores its argument as given. Passing null replaces the no-op default with null,
     * after which a subclass firing that event without a check would throw a NullPointerException.
     */
    @Override
    public void setOnBufferingUpdateListener(
            final OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnHBInfoListener(final OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnHBErrorListener(final OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnHBSeekCompleteListener(final OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnBHCompletionListener(final OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnHBVideoSizeChangedListener(
            final OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnHBPreparedListener(final OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

}
