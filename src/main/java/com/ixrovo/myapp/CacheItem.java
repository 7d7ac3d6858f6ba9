package com.ixrovo.myapp;

/**
 * One entry of the audio cache map: where the downloaded file of a track lives, whether it is
 * stored, its download or playback state, and the saved playback position.
 */
public class CacheItem {

    /** Download and playback states of a cached track. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the downloaded file is expected on disk at {@link #path}. */
    public boolean stored;
    /** Local path of the downloaded file; empty when none was set. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position in milliseconds. */
    public int progress;

    /** An item with no file, not stored, in state NONE. */
    public static CacheItem empty() {
        // Each call returns a new instance, so a caller may change the fields of the result
        // without affecting any other empty item.
        return new CacheItem();
    }
}
