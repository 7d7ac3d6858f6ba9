package com.ixrovo.myapp;

/**
 * Receives the tags that an {@link AssetInfoTask} or {@link FileInfoTask} read, on the main thread.
 */
public interface TrackInfoCallback {

    /** The tags, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
