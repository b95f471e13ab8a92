/*
 * Takes fetched track info, removes dialog 3, fills the activity's track-info fields from the
 * bound track and the info, refreshes the views, marks the info as showing and then shows dialog
 * 2.
 */
package com.melnetra.baltimore98rockapp;

final class TrackInfoReadyCallback
   implements TrackInfoCallback
{
   final Audio256291 activity;
   final AudioItem track;
   
   TrackInfoReadyCallback(Audio256291 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }
   
   public final void onTrackInfo(TrackInfo info)
   {
      activity.removeDialog(3);
      activity.clearTrackInfoState();
      activity.trackInfoTitle = track.title;
      // A null info blanks artist, album and year instead of failing. The title and description
      // always come from the track itself, and shoutcast is always blanked.
      if (info != null)
      {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoYear = info.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = track.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }
}
