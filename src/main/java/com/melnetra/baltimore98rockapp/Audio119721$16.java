/*
 * Passes metadata loaded for the captured item to the outer Audio119721 through access$3300, and
 * on a load error stores the url in lastFailedUrl only for result codes -3 and -1.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119721$16 implements MetadataFetcher.DialogListener {
    final Audio119721 outer;
    final AudioItem item;

    Audio119721$16(Audio119721 audio119721, AudioItem audioitem) {
        outer = audio119721;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio119721.access$3300(outer, item, metadata);
    }

    @Override
    public final void onLoadError(String url, int result) {
        // Remember the url only for these result codes
        if (result == -3 || result == -1) {
            outer.lastFailedUrl = url;
        }
    }
}
