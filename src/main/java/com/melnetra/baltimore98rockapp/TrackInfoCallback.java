package com.melnetra.baltimore98rockapp;

/**
 * Receives a file's tags on the main thread ("" for each missing tag); null when the file could not
 * be read.
 */
public interface TrackInfoCallback {
    /**
     * May be called with null, so check the argument before reading any field.
     */
    void onTrackInfo(TrackInfo info);
}
