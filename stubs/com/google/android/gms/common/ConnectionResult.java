// Plain stand-in for the Google Play services API (not served here); holds only the members the app calls.
package com.google.android.gms.common;

/** Result codes of Play services checks. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
