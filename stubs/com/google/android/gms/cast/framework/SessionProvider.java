// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

/** A source of extra session kinds; the app only names the type (it supplies none). */
public abstract class SessionProvider {
}
