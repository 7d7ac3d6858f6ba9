/*
 * Reads the tags of one audio asset on a background thread and delivers them to its callback on
 * the main thread. The asset's bytes go to a MediaMetadataRetriever, which the TrackInfo
 * constructor reads. The retriever and the descriptor are released whether reading succeeds or
 * fails.
 */
package com.ixrovo.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, given as the AssetFileDescriptor from openFd, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor from openFd may cover a larger file, so the asset's start offset and
            // length are passed to mark out just its bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // TrackInfo is built while the retriever is still open, because the finally block
            // releases it right after.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs after both the return and the catch, so each run releases the retriever
            // and closes the descriptor exactly once.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The info is null when reading failed, so the callback must handle null.
        callback.onTrackInfo(info);
    }
}
