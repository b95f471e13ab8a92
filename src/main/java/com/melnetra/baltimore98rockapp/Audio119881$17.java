/*
 * Handles a track-info lookup for one audio item by closing dialog 3, resetting the request, and
 * filling the activity's track-info fields. Artist, album and year come from the result, or are
 * empty strings when it is null. The title and description always come from the item, and dialog 2
 * is then shown.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119881$17 implements TrackInfoCallback {
   final Audio119881 activity;
   final AudioItem item;

   Audio119881$17(Audio119881 audio, AudioItem audioitem) { this.activity = audio;
      this.item = audioitem; }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      activity.removeDialog(3);
      activity.resetTrackInfoRequest();
      activity.trackInfoTitle = item.title;
      if (trackinfo != null) {
         activity.trackInfoArtist = trackinfo.artist;
         activity.trackInfoAlbum = trackinfo.album;
         activity.trackInfoYear = trackinfo.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The row count is worked out only after every field is set, and before the dialog is
      // prepared and shown.
      activity.calculateTrackInfoRowCount();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }
}
