/*
 * Runnable that shows dialog 2 for an AudioItem without fetched track info: dialog 3 is removed,
 * the title and description come from the item, and every other trackInfo field is blank.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119729$18 implements Runnable {
    final Audio119729 audio;
    final AudioItem audioItem;

    Audio119729$18(Audio119729 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio119729.access$5300(audio);
        // Unlike the callback in Audio119729$17, this calls access$5500 before the fields are
        // filled, not after.
        Audio119729.access$5500(audio);
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio119729.access$5100(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
