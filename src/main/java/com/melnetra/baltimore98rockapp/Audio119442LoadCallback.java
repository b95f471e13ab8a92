/*
 * Passes loaded stream metadata, with its item, to access$3300 on outer, and keeps the page text
 * for some response codes.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119442LoadCallback implements StreamMetadataLoader.LoadCallback {

	final Audio119442 outer;
	final AudioItem item;

	Audio119442LoadCallback (final Audio119442 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded (final StreamMetadata metadata) {
		Audio119442.access$3300(this.outer, this.item, metadata);
	}

	@Override
	public final void onResponse (final String html, final int responseCode) {
		// Codes -3 and -1 store the HTML in outer.lastBadHtml, replacing any earlier value; all
		// other codes are ignored.
		switch (responseCode) {
			case -3:
				/* FALL-THROUGH */
			case -1:
				this.outer.lastBadHtml = html;
			default:
		}
	}

}
