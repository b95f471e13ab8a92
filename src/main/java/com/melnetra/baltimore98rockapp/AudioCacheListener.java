package com.melnetra.baltimore98rockapp;

/**
 * Told of every state change of a cache index entry; the key is the entry's URL.
 */
public interface AudioCacheListener {
    /**
     * Called outside the index's lock, on the thread that changed the state.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
