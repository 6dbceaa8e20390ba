// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A cast session. No cast device exists here, so nothing creates one. */
public final class CastSession extends Session {

    private CastSession() {
    }

    public boolean isConnected() {
        // Fixed false here, as are the null client and device below; the Cast framework reports
        // the live connection and its objects.
        return false;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }

    public CastDevice getCastDevice() {
        return null;
    }
}
