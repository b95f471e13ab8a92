/*
 * Fills the outer activity's track-info fields once a lookup answers. The title and description
 * come from the item, and the artist, album and year come from the result. It then shows dialog 2
 * after removing dialog 3.
 */
package com.melnetra.baltimore98rockapp;

final class LocalInfoCallback implements TrackInfoCallback {
	final Audio119886 outer;
	final AudioItem item;

	LocalInfoCallback(Audio119886 paramOuter, AudioItem paramItem) {
		outer = paramOuter;
		item = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// track.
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
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
