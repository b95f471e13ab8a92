package com.melnetra.baltimore98rockapp;

/**
 * Called when track info arrives: removes dialog 3, fills the outer track info fields from the
 * item and the result, and shows dialog 2.
 */
final class Audio119721$17 implements TrackInfoCallback {
    final Audio119721 outer;
    final AudioItem item;

    Audio119721$17(Audio119721 audio119721, AudioItem audioitem) {
        outer = audio119721;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio119721.access$5300(outer);

        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio119721.access$5100(outer);

        outer.showingTrackInfo = true;

        Audio119721.access$5500(outer);

        outer.showDialog(2);
    }
}
