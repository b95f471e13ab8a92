/*
 * Fallback that closes dialog 3, resets the track-info request, and shows dialog 2 with only the
 * item's title and description, with the artist, album, year and shoutcast fields set to empty
 * strings.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119881$18 implements Runnable {
   final Audio119881 activity;
   final AudioItem item;

   Audio119881$18(Audio119881 audio, AudioItem audioitem) { this.activity = audio;
      this.item = audioitem; }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfoRequest();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.calculateTrackInfoRowCount();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
