// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    /**
     * Size unused, and nothing is allocated.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
