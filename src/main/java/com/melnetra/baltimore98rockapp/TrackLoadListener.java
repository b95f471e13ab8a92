/*
 * Routes the outcome of loading metadata to the owner: success shows track info for the item, and
 * failure only records the HTML.
 */
package com.melnetra.baltimore98rockapp;

final class TrackLoadListener implements MetadataLoader.LoadCallback {
    final Audio119889 owner;
    final AudioItem item;

    TrackLoadListener(Audio119889 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastHtml unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastHtml = html;
        }
    }
}
