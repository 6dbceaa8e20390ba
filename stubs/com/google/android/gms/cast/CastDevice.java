// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast;

/** A cast receiver. No cast device exists here, so nothing produces one. */
public final class CastDevice {

    private final String friendlyName;

    private CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
