package com.melnetra.baltimore98rockapp;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache index registered under extra.FILENAME to that internal file; broadcasts SAVED,
 * or ERROR when no index is registered or the file cannot be written.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        // A non-zero id: this service runs in the foreground while it saves.
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // Only an index registered with the cache service is saved; this service never creates
        // one.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "ERROR";
        if (map != null) {
            try {
                // Written under the index's lock, so no change lands halfway through.
                map.save(getFileStreamPath(file));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast." + result, intent);
    }
}
