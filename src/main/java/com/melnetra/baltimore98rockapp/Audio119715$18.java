package com.melnetra.baltimore98rockapp;

final class Audio119715$18 implements Runnable {

	Audio119715$18(Audio119715 audio_RadioSchedule, AudioItem audioitem) {

		this.this$0 = audio_RadioSchedule;

		this.item = audioitem;
	}

	@Override
	public final void run() {

		// This is the fallback path. It shows dialog 2 with only the item's own title and
		// description, and blanks the other fields.
		this.this$0.removeDialog(3);

		Audio119715.access$5300(this.this$0);

		// Runs before the fields are filled, unlike the callback path, where this call comes after
		// access$5100.
		Audio119715.access$5500(this.this$0);

		this.this$0.trackInfoTitle = this.item.title;

		this.this$0.trackInfoArtist = "";

		this.this$0.trackInfoAlbum = "";

		this.this$0.trackInfoYear = "";

		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.item.description;

		Audio119715.access$5100(this.this$0);

		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
	
	final Audio119715 this$0;
    final AudioItem item;
}
