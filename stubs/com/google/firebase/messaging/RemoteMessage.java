// Plain stand-in for the Firebase Cloud Messaging API (not served here); holds only the members the app calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A push message: a data map and an optional notification. A test hands one in as the host
 * would: service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification(body))).
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** data may be null (no data); notification may be null (data-only message). */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
