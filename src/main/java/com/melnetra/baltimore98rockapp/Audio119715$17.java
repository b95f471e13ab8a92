package com.melnetra.baltimore98rockapp;

final class Audio119715$17 implements TrackInfoCallback {

	Audio119715$17(Audio119715 audio_RadioSchedule, AudioItem audioitem) {

		this.this$0 = audio_RadioSchedule;

		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		this.this$0.removeDialog(3);

		Audio119715.access$5300(this.this$0);

		this.this$0.trackInfoTitle = this.item.title;

		if (trackinfo != null) {

			this.this$0.trackInfoArtist = trackinfo.artist;

			this.this$0.trackInfoAlbum = trackinfo.album;

			this.this$0.trackInfoYear = trackinfo.year;
		} else {

			// When there is no track info, the fields are blanked so values from a previous item
			// are not shown.
			this.this$0.trackInfoArtist = "";

			this.this$0.trackInfoAlbum = "";

			this.this$0.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.item.description;

		Audio119715.access$5100(this.this$0);

		this.this$0.showingTrackInfo = true;

		Audio119715.access$5500(this.this$0);

		this.this$0.showDialog(2);
	}
	
	final Audio119715 this$0;
    final AudioItem item;
}
