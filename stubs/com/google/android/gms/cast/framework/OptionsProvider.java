// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** Implemented by the app and named in the manifest meta-data read by CastContext. */
public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
