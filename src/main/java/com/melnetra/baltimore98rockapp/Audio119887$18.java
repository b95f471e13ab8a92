package com.melnetra.baltimore98rockapp;

final class Audio119887$18
  implements Runnable
{
    final Audio119887 this$0;
    final AudioItem val$item;

    Audio119887$18(Audio119887 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run(){
        // Same result as a null track info: only the item's title and description are shown, with
        // the other fields cleared.
        this.this$0.removeDialog(3);
        Audio119887.access$5300(this.this$0);
        Audio119887.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio119887.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
