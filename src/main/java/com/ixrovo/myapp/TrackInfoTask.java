package com.ixrovo.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, so the activity can hold the pending one and cancel it. Each
 * lookup delivers its result in onPostExecute: on the main thread, and never after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Only logs the IOException that release() declares, so callers can release in a finally
     * without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
