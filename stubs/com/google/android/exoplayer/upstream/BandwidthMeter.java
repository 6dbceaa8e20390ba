// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

/** Estimates bandwidth from transfers. */
public interface BandwidthMeter extends TransferListener {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    /** Bits per second, or -1 when there is no estimate. */
    long getBitrateEstimate();
}
