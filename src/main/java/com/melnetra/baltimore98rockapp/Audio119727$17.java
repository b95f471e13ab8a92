/*
 * Callback that fills the owner's track-info fields from a TrackInfo result for one item, then
 * refreshes the view and shows dialog id 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119727$17 implements TrackInfoCallback
{
	final Audio119727 outer;
	final AudioItem item;
	
	Audio119727$17(Audio119727 audio,
				   AudioItem item)
	{
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	      // close the progress dialog
	      outer.removeDialog(3);
	      Audio119727.hideTrackInfoProgress(outer);
	      outer.trackInfoTitle = item.title;
	      // A null result still shows the dialog, with artist, album and year set to empty instead
	      // of keeping a previous track's values.
	      if (trackInfo != null)
	      {
	        outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
	      }
	      else
	      {
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
	      }
	      outer.trackInfoShoutcast = "";
	      outer.trackInfoDescription = item.description;
	      Audio119727.populateTrackInfoFields(outer);
	      // The fields are filled before showingTrackInfo is set and the view refreshed, so the
	      // refresh shows the new values.
	      outer.showingTrackInfo = true;
	      Audio119727.refreshTrackInfoView(outer);
	      outer.showDialog(2);
	}

}
