/*
 * Callback that fills the trackInfo fields of the Audio119729 when track info for its AudioItem
 * arrives, then removes dialog 3 and shows dialog 2. The title and description always come from
 * the item, artist, album and year come from the TrackInfo, and the shoutcast field is always
 * blank.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119729$17 implements TrackInfoCallback {
    final Audio119729 audio;
    final AudioItem audioItem;

    Audio119729$17(Audio119729 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio119729.access$5300(audio);
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows dialog 2, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio119729.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio119729.access$5500(audio);
        audio.showDialog(2);
    }
}
