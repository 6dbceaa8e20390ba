// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;

/** Subtitle renderer: one text track of unknown format; no cues are delivered. */
public final class TextTrackRenderer extends SampleSourceTrackRenderer {

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer,
            Looper textRendererLooper) {
        // One fixed track, whereas ExoPlayer's subtitle parsers decide what it handles.
        super("text/x-unknown", source);
    }
}
