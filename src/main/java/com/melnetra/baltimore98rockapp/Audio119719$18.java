/*
 * Runnable that dismisses dialog 3 and shows dialog 2 for an audio item with only its title and
 * description.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119719$18 implements Runnable {
    final Audio119719 outer;
    final AudioItem staticAudioItem;

    Audio119719$18(Audio119719 paramAudio119719, AudioItem paramAudioItem) {
        outer = paramAudio119719;
        staticAudioItem = paramAudioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio119719.access$5300(outer);
        Audio119719.access$5500(outer);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled, and
        // artist, album, year and trackInfoShoutcast are all blank.
        outer.trackInfoTitle = staticAudioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = staticAudioItem.description;
        Audio119719.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
