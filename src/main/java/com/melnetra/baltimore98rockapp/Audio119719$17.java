package com.melnetra.baltimore98rockapp;

final class Audio119719$17 implements TrackInfoCallback {
    final Audio119719 this$0;
    final AudioItem staticAudioItem;
    Audio119719$17(Audio119719 paramAudio119719, AudioItem paramAudioItem) {
        this$0 = paramAudio119719;
        staticAudioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before dialog 2 with the track details is shown.
        this$0.removeDialog(3);
        Audio119719.access$5300(this$0);
        this$0.trackInfoTitle = staticAudioItem.title;
        // A null trackInfo still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = staticAudioItem.description;
        Audio119719.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio119719.access$5500(this$0);
        this$0.showDialog(2);
    }
}
