package com.ixrovo.myapp;

/**
 * Status of a SHOUTcast-style stream server, as its /7.html page gives it, for the track-info dialog.
 * {@link #empty()} is the one shared "no status" value; callers compare it by identity.
 */
public class StreamInfo {

    /**
     * Its fields are all 0 and its title is "". Being one shared instance, it is told apart from a
     * real status with ==.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Online flag: 0 when the server has no source. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * Package-private: only this package builds one, filling the public fields afterwards.
     */
    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song on air; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
