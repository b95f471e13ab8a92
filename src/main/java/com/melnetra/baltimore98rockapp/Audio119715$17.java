/*
 * Track-info callback for one AudioItem: closes dialog 3, fills the outer screen's trackInfo
 * fields from the item and the result, marks track info as showing, then opens dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119715$17 implements TrackInfoCallback {

	Audio119715$17(Audio119715 audio_RadioSchedule, AudioItem audioitem) {

		this.outer = audio_RadioSchedule;

		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		this.outer.removeDialog(3);

		Audio119715.access$5300(this.outer);

		this.outer.trackInfoTitle = this.item.title;

		// A null result sets artist, album and year to empty strings, not null; title and
		// description still come from the item.
		if (trackinfo != null) {

			this.outer.trackInfoArtist = trackinfo.artist;

			this.outer.trackInfoAlbum = trackinfo.album;

			this.outer.trackInfoYear = trackinfo.year;
		} else {

			this.outer.trackInfoArtist = "";

			this.outer.trackInfoAlbum = "";

			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";

		this.outer.trackInfoDescription = this.item.description;

		Audio119715.access$5100(this.outer);

		this.outer.showingTrackInfo = true;

		Audio119715.access$5500(this.outer);

		this.outer.showDialog(2);
	}
	
	final Audio119715 outer;
    final AudioItem item;
}
