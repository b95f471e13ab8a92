package com.melnetra.baltimore98rockapp;

final class Audio119719$18 implements Runnable {
    final Audio119719 this$0;
    final AudioItem staticAudioItem;

    Audio119719$18(Audio119719 paramAudio119719, AudioItem paramAudioItem) {
        this$0 = paramAudio119719;
        staticAudioItem = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio119719.access$5300(this$0);
        Audio119719.access$5500(this$0);
        // Fallback with no track info: only the item's own title and description are shown.
        this$0.trackInfoTitle = staticAudioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = staticAudioItem.description;
        Audio119719.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // Dialog 2 opens with the fields filled in just above.
        this$0.showDialog(2);
    }
}
