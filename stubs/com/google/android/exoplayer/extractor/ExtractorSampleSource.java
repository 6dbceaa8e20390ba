// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/** A progressive stream at a URI. The media is not read, so its duration stays unknown. */
public final class ExtractorSampleSource extends SampleSource {

    /**
     * Every argument is dropped, whereas ExoPlayer's reads and extracts the stream through them.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
            int requestedBufferSize) {
    }
}
