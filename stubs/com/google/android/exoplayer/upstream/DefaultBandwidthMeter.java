// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

/** No media is transferred, so there is never an estimate and no sample is reported. */
public final class DefaultBandwidthMeter implements BandwidthMeter {

    public DefaultBandwidthMeter() {
    }

    public DefaultBandwidthMeter(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
    }

    @Override
    public long getBitrateEstimate() {
        // Always -1, whereas ExoPlayer's meter estimates once transfers end.
        return -1;
    }
}
