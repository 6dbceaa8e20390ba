// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** What a receiver would load: a content id (URL), its type, stream kind, length, metadata and custom data. */
public class MediaInfo implements Parcelable {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType;
    private String contentType;
    private long streamDuration = -1L;
    private MediaMetadata metadata;
    private JSONObject customData;

    private MediaInfo(String contentId) {
        if (contentId == null) {
            throw new IllegalArgumentException("contentId must not be null");
        }
        this.contentId = contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contentId);
        out.writeInt(streamType);
        out.writeString(contentType);
        out.writeLong(streamDuration);
        out.writeParcelable(metadata, flags);
        out.writeString(customData == null ? null : customData.toString());
    }

    private MediaInfo(Parcel in) {
        this(in.readString());
        streamType = in.readInt();
        contentType = in.readString();
        streamDuration = in.readLong();
        metadata = in.readParcelable(MediaMetadata.class.getClassLoader());
        String json = in.readString();
        if (json != null) {
            try {
                customData = new JSONObject(json);
            } catch (JSONException e) {
                customData = null;
            }
        }
    }

    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            info.streamDuration = duration;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
