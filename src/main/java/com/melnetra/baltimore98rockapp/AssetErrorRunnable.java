/*
 * Handles a track-info request by filling the outer activity's fields from the item alone. The
 * title and description come from the item, and artist, album, year and shoutcast are blanked. It
 * then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.melnetra.baltimore98rockapp;

final class AssetErrorRunnable implements Runnable {
	final Audio119886 outer;
	final AudioItem item;

	AssetErrorRunnable(Audio119886 paramOuter, AudioItem paramItem) {
		outer = paramOuter;
		item = paramItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
