// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Descriptive data of one media item: typed string and date values, and images. */
public class MediaMetadata implements Parcelable {

    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final int MEDIA_TYPE_MOVIE = 1;

    public static final String KEY_TITLE = "cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "cast.metadata.SUBTITLE";
    public static final String KEY_BROADCAST_DATE = "cast.metadata.BROADCAST_DATE";

    private final int mediaType;
    private final Map<String, String> strings = new LinkedHashMap<>();
    private final Map<String, Calendar> dates = new LinkedHashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata() {
        this(MEDIA_TYPE_GENERIC);
    }

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        // The library rejects a predefined key of another type, such as KEY_BROADCAST_DATE here;
        // this stub accepts any key and drops a date stored under it.
        dates.remove(key);
        strings.put(key, value);
    }

    public void putDate(String key, Calendar value) {
        strings.remove(key);
        dates.put(key, value == null ? null : (Calendar) value.clone());
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public boolean containsKey(String key) {
        return strings.containsKey(key) || dates.containsKey(key);
    }

    /** The string stored under key, or null when none is (or the key holds a date). */
    public String getString(String key) {
        return strings.get(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mediaType);
        out.writeInt(strings.size());
        for (Map.Entry<String, String> e : strings.entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue());
        }
        out.writeInt(dates.size());
        for (Map.Entry<String, Calendar> e : dates.entrySet()) {
            out.writeString(e.getKey());
            Calendar c = e.getValue();
            out.writeInt(c == null ? 0 : 1);
            if (c != null) {
                out.writeLong(c.getTimeInMillis());
                out.writeString(c.getTimeZone().getID());
            }
        }
        out.writeTypedList(images);
    }

    private MediaMetadata(Parcel in) {
        this(in.readInt());
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readString();
            strings.put(key, in.readString());
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readString();
            Calendar c = null;
            if (in.readInt() != 0) {
                long millis = in.readLong();
                c = new GregorianCalendar(TimeZone.getTimeZone(in.readString()));
                c.setTimeInMillis(millis);
            }
            dates.put(key, c);
        }
        in.readTypedList(images, WebImage.CREATOR);
    }

    public static final Parcelable.Creator<MediaMetadata> CREATOR = new Parcelable.Creator<MediaMetadata>() {
        @Override
        public MediaMetadata createFromParcel(Parcel in) {
            return new MediaMetadata(in);
        }

        @Override
        public MediaMetadata[] newArray(int size) {
            return new MediaMetadata[size];
        }
    };
}
