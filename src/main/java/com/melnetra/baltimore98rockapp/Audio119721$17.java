package com.melnetra.baltimore98rockapp;

final class Audio119721$17 implements TrackInfoCallback {
    final Audio119721 this$0;
    final AudioItem item;

    Audio119721$17(Audio119721 audio119721, AudioItem audioitem) {
        this$0 = audio119721;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dismisses dialog 3 before filling the fields that dialog 2 shows.
        this$0.removeDialog(3);
        Audio119721.access$5300(this$0);

        this$0.trackInfoTitle = item.title;

        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Always cleared, so no earlier stream value shows up alongside this item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;

        Audio119721.access$5100(this$0);

        this$0.showingTrackInfo = true;

        Audio119721.access$5500(this$0);

        // Shown last so it is built from fields already set above.
        this$0.showDialog(2);
    }
}
