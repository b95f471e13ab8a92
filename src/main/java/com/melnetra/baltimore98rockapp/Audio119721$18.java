package com.melnetra.baltimore98rockapp;

/**
 * Shows dialog 2 with only the item's title and description and blank artist, album, year and
 * shoutcast fields, after removing dialog 3; unlike the callback in Audio119721$17, it calls
 * access$5500 before the fields are filled.
 */
final class Audio119721$18 implements Runnable {
    final Audio119721 outer;
    final AudioItem item;

    Audio119721$18(Audio119721 audio119721, AudioItem audioitem) {
        outer = audio119721;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio119721.access$5300(outer);
        Audio119721.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio119721.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
