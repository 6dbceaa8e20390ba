// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

/** EIA-608 caption renderer: one caption track; no cues are delivered. */
public final class Eia608TrackRenderer extends SampleSourceTrackRenderer {

    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer,
            Looper textRendererLooper) {
        // Always claims one EIA-608 track, whereas ExoPlayer looks for one in the source.
        super("application/eia-608", source);
    }
}
