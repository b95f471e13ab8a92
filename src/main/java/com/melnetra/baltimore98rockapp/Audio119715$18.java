/*
 * Runnable that shows track info for one AudioItem with no lookup result: closes dialog 3, takes
 * title and description from the item, blanks the rest and opens dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119715$18 implements Runnable {

	Audio119715$18(Audio119715 audio_RadioSchedule, AudioItem audioitem) {

		this.outer = audio_RadioSchedule;

		this.item = audioitem;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);

		Audio119715.access$5300(this.outer);

		// Called here before the fields are set, whereas Audio119715$17 calls it after them.
		Audio119715.access$5500(this.outer);

		this.outer.trackInfoTitle = this.item.title;

		this.outer.trackInfoArtist = "";

		this.outer.trackInfoAlbum = "";

		this.outer.trackInfoYear = "";

		this.outer.trackInfoShoutcast = "";

		this.outer.trackInfoDescription = this.item.description;

		Audio119715.access$5100(this.outer);

		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
	
	final Audio119715 outer;
    final AudioItem item;
}
