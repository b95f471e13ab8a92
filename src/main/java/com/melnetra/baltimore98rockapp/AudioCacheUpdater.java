package com.melnetra.baltimore98rockapp;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache index other than the current one (action
 * SET_DOWNLOADED): the entry extra.KEY gets extra.PATH, cached and DOWNLOADED, and the index is
 * saved to its file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This service reads AUDIO_CACHE_FILENAME, not the FILENAME extra of the other cache
        // services.
        String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.KEY");
        File data = getFileStreamPath(file);
        // A registered index is changed in place, so its other users see the change at once.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        try {
            if (map == null) {
                // Otherwise a copy read from the file; a missing file starts an empty index that
                // is then saved.
                map = new AudioCacheMap(null);
                if (data.exists()) {
                    map.load(data);
                }
            }
            // Path and cached are set before the status, so a listener told of DOWNLOADED finds
            // the path already there.
            map.setPath(url, intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.PATH"));
            map.setCached(url, true);
            map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            // Saved even when the index is registered, so the file holds the change too.
            map.save(data);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast." + result, intent);
    }
}
