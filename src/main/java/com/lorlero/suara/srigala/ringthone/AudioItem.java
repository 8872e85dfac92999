/*
 * Describes one track: its uri, title, text fields and TrackType, which decides whether it can be
 * shared or downloaded. Items pass between components as Parcelables and are compared by uri and
 * title only.
 */
package com.lorlero.suara.srigala.ringthone;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable {

    /** The kind of a track, as named in the screens' track_types arrays. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Matching ignores case, so "file" gives FILE; null or an unknown code gives ASSET.
         */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * The same instance is returned by every empty() call; its uri, title and description are
     * null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file or stream has a link worth sharing; an asset has not. */
    public boolean hasShareableUri() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals counts two nulls as equal, so items with null uris and equal titles
        // match; every other field, trackType included, is ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; null and non-null do not.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes here must match the order of reads in createFromParcel, field for
        // field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf works here because writeToParcel stores the exact enum name().
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
