/*
 * Listener bound to one Audio119719 and one audio item: metadata is passed to the outer object
 * together with that item, and certain load errors store the failed request on it.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119719$16 implements TrackLoader.DialogListener {
    final Audio119719 outer;
    final AudioItem staticAudioItem;

    Audio119719$16(Audio119719 paramAudio119719, AudioItem paramAudioItem) {
        outer = paramAudio119719;
        staticAudioItem = paramAudioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        Audio119719.access$3300(outer, staticAudioItem, streamMetadata);
    }

    @Override
    public final void onLoadError(String originalRequestString, int error) {
        // only error codes -3 and -1 remember the failed request
        if (error == -3
                || error == -1) {
            // Only the latest failed request is kept.
            outer.lastFailedUrl = originalRequestString;
        }
    }
}
