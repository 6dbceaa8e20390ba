// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current cast session and the listeners. No cast device exists here and nothing
 * starts a session, so getCurrentCastSession() answers null and no listener is ever called.
 */
public class SessionManager {

    private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile CastSession currentCastSession;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }
}
