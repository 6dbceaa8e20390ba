// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.text;

import java.util.List;

/** Receives subtitle cues; none are ever delivered. */
public interface TextRenderer {
    /**
     * ExoPlayer's takes List<Cue>.
     */
    void onCues(List<?> cues);
}
