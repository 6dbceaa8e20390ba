// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;

/** Metadata renderer: one ID3 track; no metadata is ever delivered. */
public final class MetadataTrackRenderer<T> extends SampleSourceTrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
            MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
        // Always ID3, whatever the parser, whereas ExoPlayer asks the parser's canParse.
        super("application/id3", source);
    }
}
