// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework.media;

/** Media settings of casting: notification options and the expanded-controls activity. */
public class CastMediaOptions {

    private final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;

    private CastMediaOptions(NotificationOptions notificationOptions, String expandedControllerActivityClassName) {
        this.notificationOptions = notificationOptions;
        this.expandedControllerActivityClassName = expandedControllerActivityClassName;
    }

    public static class Builder {
        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;

        public Builder() {
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            this.expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions, expandedControllerActivityClassName);
        }
    }
}
