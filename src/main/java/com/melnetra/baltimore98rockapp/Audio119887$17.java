package com.melnetra.baltimore98rockapp;

final class Audio119887$17
  implements TrackInfoCallback
{
    final Audio119887 this$0;
    final AudioItem val$item;

    Audio119887$17(Audio119887 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        // Dialog 3 is removed before dialog 2 shows the track details; missing track info leaves
        // artist, album and year empty.
        this.this$0.removeDialog(3);
        Audio119887.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
          this.this$0.trackArtist = trackInfo.artist;
          this.this$0.trackAlbum = trackInfo.album;
          this.this$0.trackYear = trackInfo.year;
        } else {
          this.this$0.trackArtist = "";
          this.this$0.trackAlbum = "";
          this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio119887.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio119887.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

}
