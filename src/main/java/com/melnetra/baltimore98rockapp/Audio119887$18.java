/*
 * Shows dialog 2 for an item using only its title and description, after closing dialog 3 and
 * clearing artist, album, year and shoutcast.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119887$18
  implements Runnable
{
    final Audio119887 outer;
    final AudioItem val$item;

    Audio119887$18(Audio119887 activity, AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void run(){
        this.outer.removeDialog(3);
        Audio119887.access$5300(this.outer);
        // Unlike the track-info callback, access$5500 runs here before the fields are set rather
        // than after showingTrackInfo.
        Audio119887.access$5500(this.outer);
        this.outer.trackTitle = this.val$item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.val$item.description;
        Audio119887.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
