package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote file,
 * a live stream, or an expandable list (.m3u/.pls) that the playlist builder replaces by its
 * tracks. Parcelable so it travels in intent extras (AUDIO_ITEM).
 */
public class AudioItem implements Parcelable {

    /** The type strings of the track-type arrays: "asset", "remote", "stream", "playlist". */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /** a radio stream: no download, ringtone or tag read */
        public boolean isStream() {
            return this == STREAM;
        }

        /** Unknown or missing strings count as remote. */
        static TrackType fromString(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** stands in for "no track"; matches no track of a list */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isWebLink() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** a remote location the cache can fetch (callers also exclude live streams) */
    public boolean isDownloadable() {
        return !isAsset() && isWebLink();
    }

    /** same location, type and title; false for null */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    /** null-safe: two nulls are the same, a null and a track are not */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
