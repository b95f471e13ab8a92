/*
 * Shows dialog 2 on outer using only the item's title and description, with artist, album, year
 * and shoutcast blanked, after dismissing dialog 3.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119407FallbackRunnable implements Runnable {

	final Audio119407 outer;
	final AudioItem item;

	Audio119407FallbackRunnable (final Audio119407 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run () {
		this.outer.removeDialog(3);
		Audio119407.access$5300(this.outer);
		Audio119407.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// access$5100 runs only after every track-info field is set, and showingTrackInfo is set
		// before the dialog opens.
		Audio119407.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
