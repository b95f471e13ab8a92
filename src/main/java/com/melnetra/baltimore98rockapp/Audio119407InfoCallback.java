/*
 * Expand callback that fills outer's track-info fields from the item plus the returned TrackInfo,
 * then replaces dialog 3 with dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119407InfoCallback implements ExpandCallback {

	final Audio119407 outer;
	final AudioItem item;

	Audio119407InfoCallback (final Audio119407 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onExpanded (final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio119407.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio119407.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		// Unlike the fallback runnable, access$5500 runs here after the fields are set rather than
		// before.
		Audio119407.access$5500(this.outer);
		this.outer.showDialog(2);
	}

}
