// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

/** A connection to a receiver. No cast device exists here, so no session is ever made. */
public abstract class Session {

    Session() {
    }
}
