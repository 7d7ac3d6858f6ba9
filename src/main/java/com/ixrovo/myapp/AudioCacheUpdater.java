package com.ixrovo.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED) in a cache file other than the current one: it
 * marks item KEY stored and DOWNLOADED at PATH and saves the file, as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so each start goes to the foreground first. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes the map of AUDIO_CACHE_FILENAME from AudioCacheService, or else from its file, and
     * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixrovo.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixrovo.myapp.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.loadFrom(file) : new AudioCacheMap(null);

            map.setPath(key, intent.getStringExtra("com.ixrovo.myapp.extra.PATH"));
            map.setStored(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.saveTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent i = new Intent("com.ixrovo.myapp.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
