package com.melnetra.baltimore98rockapp;

final class Audio119721$16 implements MetadataFetcher.DialogListener {
    final Audio119721 this$0;
    final AudioItem item;

    Audio119721$16(Audio119721 audio119721, AudioItem audioitem) {
        this$0 = audio119721;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio119721.access$3300(this$0, item, metadata);
    }

    @Override
    public final void onLoadError(String url, int result) {
        // Remember the url only for these result codes
        if (result == -3 || result == -1) {
            this$0.lastFailedUrl = url;
        }
    }
}
