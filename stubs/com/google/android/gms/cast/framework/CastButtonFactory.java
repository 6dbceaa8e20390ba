// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;

/** No cast device exists here, so there is no route button to set up. */
public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /** Leaves the menu item as it is. */
    public static void setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
    }
}
