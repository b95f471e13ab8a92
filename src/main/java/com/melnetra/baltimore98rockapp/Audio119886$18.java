package com.melnetra.baltimore98rockapp;

final class Audio119886$18 implements Runnable {
	final Audio119886 outer;
	final AudioItem item;

	Audio119886$18(Audio119886 paramOuter, AudioItem paramItem) {
		outer = paramOuter;
		item = paramItem;
	}

	/**
	 * Fallback that shows dialog 2 with only the item's title and description, all other fields
	 * blank.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio119886.access$5300(outer);
		Audio119886.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio119886.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
