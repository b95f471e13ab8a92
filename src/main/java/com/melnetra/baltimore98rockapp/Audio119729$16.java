/*
 * Listener tied to one Audio119729 and one AudioItem: stream metadata is passed on with that item
 * to Audio119729.access$3300, and a load error keeps its HTML in audio.lastBadHtml only for
 * response codes -1 and -3, ignoring every other code.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119729$16 implements TrackLoader.DialogListener {
    final Audio119729 audio;
    final AudioItem audioItem;

    Audio119729$16(Audio119729 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamMetadata(final StreamMetadata streamMetadata) {
        Audio119729.access$3300(audio, audioItem, streamMetadata);
    }

    @Override
    public final void onLoadError(final String html, final int responseCode) {
        if (responseCode == -1 || responseCode == -3) {
            // Remember the response for these error codes.
            audio.lastBadHtml = html;
        }
    }
}
