package com.melnetra.baltimore98rockapp;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the internal file extra.FILENAME into a new cache index and registers it under that name
 * before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise. The broadcast carries
 * extra.MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        // 0: this service does not run in the foreground.
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        File data = getFileStreamPath(file);
        String result = "FILE_NOT_FOUND";
        // A missing file gives FILE_NOT_FOUND, not ERROR, and registers nothing.
        if (data.exists()) {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(data);
                // Registered only after a complete load, so no half-read index is ever visible to
                // others.
                AudioCacheService.registerCacheMap(file, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast." + result, intent);
    }
}
