package com.ixrovo.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a private cache file (FILENAME) into an AudioCacheMap, one request after another, and
 * publishes the map with AudioCacheService.putCacheMap before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixrovo.myapp.extra.FILENAME");
        File file = getFileStreamPath(filename);

        if (!file.exists()) {
            send(intent, "FILE_NOT_FOUND");
            return;
        }

        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.loadFrom(file));
            send(intent, "LOADED");
        } catch (IOException e) {
            send(intent, "ERROR");
        }
    }

    /** Broadcasts the result with the request's extras (FILENAME, MERGE_AND_DELETE). */
    private void send(Intent request, String kind) {
        Intent i = new Intent("com.ixrovo.myapp.AudioCacheLoader.broadcast." + kind);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
