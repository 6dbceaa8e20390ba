// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/** The app's cast settings: receiver application id and media options. */
public class CastOptions {

    private final String receiverApplicationId;
    private final CastMediaOptions castMediaOptions;

    private CastOptions(String receiverApplicationId, CastMediaOptions castMediaOptions) {
        this.receiverApplicationId = receiverApplicationId;
        this.castMediaOptions = castMediaOptions;
    }

    public static class Builder {
        private String receiverApplicationId;
        private CastMediaOptions castMediaOptions;

        public Builder() {
        }

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId, castMediaOptions);
        }
    }
}
