package com.ixrovo.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url, by its type), what it is called, and its tags.
 */
public class AudioItem implements Parcelable {

    public String title = "";
    public String description = "";
    /** An asset's name inside the playlist folder, a file's path, or a remote URL. */
    public String url = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public Playlist.TrackType type = Playlist.TrackType.FILE;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, Playlist.TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** The same track: same place and kind. */
    boolean matches(AudioItem other) {
        return other != null && url.equals(other.url) && type == other.type;
    }

    boolean isRemote() {
        return type == Playlist.TrackType.URL || type == Playlist.TrackType.STREAM;
    }

    boolean isDownloadable() {
        return type == Playlist.TrackType.URL;
    }

    boolean isAsset() {
        return type == Playlist.TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Playlist.TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
