/*
 * Callback that, once track info arrives, dismisses dialog 3, fills the outer object's track-info
 * fields from the item and the result, and opens dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119719$17 implements TrackInfoCallback {
    final Audio119719 outer;
    final AudioItem staticAudioItem;
    Audio119719$17(Audio119719 paramAudio119719, AudioItem paramAudioItem) {
        outer = paramAudio119719;
        staticAudioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio119719.access$5300(outer);
        outer.trackInfoTitle = staticAudioItem.title;
        // A null result leaves artist, album and year empty; title and description always come
        // from the audio item and trackInfoShoutcast is always cleared.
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
        outer.trackInfoDescription = staticAudioItem.description;
        Audio119719.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio119719.access$5500(outer);
        outer.showDialog(2);
    }
}
