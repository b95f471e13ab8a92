/*
 * On track info for one item, closes dialog 3, fills the activity's track fields from the item and
 * the returned info, and then opens dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119887$17
  implements TrackInfoCallback
{
    final Audio119887 outer;
    final AudioItem val$item;

    Audio119887$17(Audio119887 activity, AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        this.outer.removeDialog(3);
        Audio119887.access$5300(this.outer);
        this.outer.trackTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // the shoutcast field is cleared in both cases.
        if (trackInfo != null) {
          this.outer.trackArtist = trackInfo.artist;
          this.outer.trackAlbum = trackInfo.album;
          this.outer.trackYear = trackInfo.year;
        } else {
          this.outer.trackArtist = "";
          this.outer.trackAlbum = "";
          this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.val$item.description;
        Audio119887.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio119887.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}
