package com.melnetra.baltimore98rockapp;

import android.media.MediaMetadataRetriever;

/**
 * Base of the tasks that read a file's tags through MediaMetadataRetriever; calls back with the
 * tags of any file it could read ("" for each missing tag), and with null when the file cannot be
 * read.
 */
public abstract class FileTagsTask<P> extends TrackInfoTask<P> {
    private final TrackInfoCallback callback;

    FileTagsTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the file. */
    abstract void setSource(MediaMetadataRetriever retriever, P file) throws Exception;

    @Override
    Object load(P file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, file);
            // Only title, artist, album and year are read.
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // Released even when setSource or a read throws.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimmed; a tag the file lacks reads as "", never null.
        return value != null ? value.trim() : "";
    }

    @Override
    void deliver(Object result) {
        // load() only returns TrackInfo objects, so the cast holds for its results.
        callback.onTrackInfo((TrackInfo) result);
    }
}
