/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * leaving every other field empty.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119727$18 implements Runnable
{
	final Audio119727 outer;
	final AudioItem item;
	
	Audio119727$18(Audio119727 audio,
				   AudioItem item)
	{
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
	      // close the progress dialog
	      outer.removeDialog(3);
	      Audio119727.hideTrackInfoProgress(outer);
	      // The refresh runs before the new fields and showingTrackInfo are assigned, so it
	      // reflects their earlier values.
	      Audio119727.refreshTrackInfoView(outer);
	      outer.trackInfoTitle = item.title;
	      outer.trackInfoArtist = "";
	      outer.trackInfoAlbum = "";
	      outer.trackInfoYear = "";
	      outer.trackInfoShoutcast = "";
	      outer.trackInfoDescription = item.description;
	      Audio119727.populateTrackInfoFields(outer);
	      outer.showingTrackInfo = true;
	      outer.showDialog(2);

	}

}
