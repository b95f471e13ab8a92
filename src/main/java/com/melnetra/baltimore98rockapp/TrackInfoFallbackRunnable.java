/*
 * Runnable that removes dialog 3, resets and prepares the track-info state, fills it with only the
 * track's title and description, blanks artist, album, year and shoutcast, refreshes the views,
 * then shows dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class TrackInfoFallbackRunnable
   implements Runnable
{
   final Audio256291 activity;
   final AudioItem track;
   
   TrackInfoFallbackRunnable(Audio256291 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }
   
   public final void run()
   {
      activity.removeDialog(3);
      activity.clearTrackInfoState();
      activity.prepareTrackInfoDialog();
      
      activity.trackInfoTitle = track.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = track.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      
      activity.showDialog(2);
   }
}
