/*
 * Callback bound to one AudioItem that hands each received stream metadata to the outer
 * Audio119715 together with that item.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119715$16 implements StreamMetadataReader.DialogListener {

	Audio119715$16(Audio119715 audio_RadioSchedule, AudioItem audioitem) {

		this.outer = audio_RadioSchedule;

		this.item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {

		Audio119715.access$3300(this.outer, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {

		// Only codes -3 and -1 store the message in lastBadHtml; any other error is dropped.
		if (i == -3 || i == -1) {

			this.outer.lastBadHtml = s;
		}
	}
	
	final Audio119715 outer;
    final AudioItem item;
}
