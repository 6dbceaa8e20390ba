// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** A renderer fed by sample sources; the player asks them for a known duration. */
public abstract class SampleSourceTrackRenderer extends TrackRenderer {

    final SampleSource[] sources;

    /** trackMimeType names the kind of the one track this renderer exposes. */
    protected SampleSourceTrackRenderer(String trackMimeType, SampleSource... sources) {
        super(trackMimeType);
        this.sources = sources.clone();
    }
}
