/*
 * When a TrackLoader finishes, shows the loaded metadata on Audio119886.
 */
package com.melnetra.baltimore98rockapp;

final class RemoteInfoCallback implements TrackLoader.Listener {
	final Audio119886 outer;
	final AudioItem item;

	RemoteInfoCallback(Audio119886 paramOuter, AudioItem paramItem) {
		outer = paramOuter;
		item = paramItem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		// A reference match with the empty instance records the item's uri in lastBadHtml before
		// the info is shown.
		if (metadata == StreamMetadata.empty())
			outer.lastBadHtml = item.uri;
		outer.showTrackInfo(item, metadata);
	}
}
