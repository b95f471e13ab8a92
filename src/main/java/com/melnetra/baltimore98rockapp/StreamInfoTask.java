package com.melnetra.baltimore98rockapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local file that is not a live stream, off the main thread.
 */
public class StreamInfoTask extends FileTagsTask<String> {
    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The overload with a header map takes a URL, remote or local, not only a file path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
