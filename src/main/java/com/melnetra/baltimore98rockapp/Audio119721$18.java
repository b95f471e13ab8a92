package com.melnetra.baltimore98rockapp;

final class Audio119721$18 implements Runnable {
    final Audio119721 this$0;
    final AudioItem item;

    Audio119721$18(Audio119721 audio119721, AudioItem audioitem) {
        this$0 = audio119721;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback path: no track info, so only the item's own title and description are shown.
        this$0.removeDialog(3);
        Audio119721.access$5300(this$0);
        Audio119721.access$5500(this$0);
        // Same field set as the loaded-info path, with artist, album and year left empty.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio119721.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
