package com.melnetra.baltimore98rockapp;

final class Audio119886$17 implements TrackInfoCallback {
	final Audio119886 outer;
	final AudioItem item;

	Audio119886$17(Audio119886 paramOuter, AudioItem paramItem) {
		outer = paramOuter;
		item = paramItem;
	}

	/**
	 * Replaces dialog 3 with dialog 2 showing the item's details; a null result clears artist,
	 * album and year to empty strings.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio119886.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio119886.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio119886.access$5500(outer);
		outer.showDialog(2);
	}
}
