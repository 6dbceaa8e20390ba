// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework.media;

/** Settings of the cast media notification. */
public class NotificationOptions {

    private final String targetActivityClassName;

    private NotificationOptions(String targetActivityClassName) {
        this.targetActivityClassName = targetActivityClassName;
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public static class Builder {
        private String targetActivityClassName;

        public Builder() {
        }

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(targetActivityClassName);
        }
    }
}
