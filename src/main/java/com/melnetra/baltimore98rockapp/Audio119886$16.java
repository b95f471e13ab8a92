package com.melnetra.baltimore98rockapp;

/**
 * Listener tied to one item; metadata is passed back to the outer activity with that item.
 */
final class Audio119886$16 implements StreamMetadataFetcher.DialogListener {
	final Audio119886 outer;
	final AudioItem item;

	Audio119886$16(Audio119886 paramOuter, AudioItem paramItem) {
		outer = paramOuter;
		item = paramItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio119886.access$3300(outer, item, metadata);
	}

	@Override
	public final void onDialogResult(String description, int whichButton) {
		// Only the neutral (-3) and positive (-1) buttons record the description; any other button
		// leaves lastBadHtml unchanged.
		if (whichButton != -3 && whichButton != -1) {
			return;
		}
		outer.lastBadHtml = description;
	}
}
