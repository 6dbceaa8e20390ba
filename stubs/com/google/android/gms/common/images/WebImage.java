// Plain stand-in for the Google Play services API (not served here); holds only the members the app calls,
// plus Parcelable so that MediaMetadata (which holds images) can be parcelled.
package com.google.android.gms.common.images;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** An image at a URL. */
public final class WebImage implements Parcelable {

    private final Uri url;

    public WebImage(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url.toString());
    }

    public static final Parcelable.Creator<WebImage> CREATOR = new Parcelable.Creator<WebImage>() {
        @Override
        public WebImage createFromParcel(Parcel in) {
            return new WebImage(Uri.parse(in.readString()));
        }

        @Override
        public WebImage[] newArray(int size) {
            return new WebImage[size];
        }
    };
}
