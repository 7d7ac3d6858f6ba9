package com.ixrovo.myapp;

/**
 * A party that follows the audio cache (AudioCacheService). StatusListener hears every change
 * of an item of an AudioCacheMap.
 */
public interface AudioCacheListener {

    /** Told of each change of the item under key, with the item's state after the change. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
