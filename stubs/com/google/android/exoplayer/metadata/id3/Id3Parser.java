// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.metadata.id3;

import com.google.android.exoplayer.metadata.MetadataParser;

import java.util.List;

/** ID3 frame parser; nothing is parsed here. */
public final class Id3Parser implements MetadataParser<List<Object>> {

    public Id3Parser() {
    }
}
