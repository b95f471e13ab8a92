package com.melnetra.baltimore98rockapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file (opened with AssetManager.openFd) off the main thread; closes
 * the descriptor.
 */
public class AssetMetadataTask extends FileTagsTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        // The retriever keeps its own copy of the descriptor, so it may be closed at once.
        try {
            // Offset and length pick the asset out of the APK file that the descriptor covers.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
