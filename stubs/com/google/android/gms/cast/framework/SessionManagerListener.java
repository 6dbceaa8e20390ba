// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

/** Told about session changes. Here no session ever starts, so no method is ever called. */
public interface SessionManagerListener {

    void onSessionStarting(Session session);

    void onSessionStarted(Session session, String sessionId);

    void onSessionStartFailed(Session session, int error);

    void onSessionEnding(Session session);

    void onSessionEnded(Session session, int error);

    void onSessionResuming(Session session, String sessionId);

    void onSessionResumed(Session session, boolean wasSuspended);

    void onSessionResumeFailed(Session session, int error);

    void onSessionSuspended(Session session, int reason);
}
