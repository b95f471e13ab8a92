/*
 * Forwards metadata load results for one audio item to the activity: on success it passes the item
 * and the metadata on, and on error it stores the HTML only for codes -3 and -1.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119887$16 implements MetadataLoader.LoadCallback {
    final Audio119887 outer;
    final AudioItem val$item;

    Audio119887$16(Audio119887 activity, AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio119887.access$3300(this.outer, this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other code returns at once and leaves lastBadHtml unchanged.
        if ((code != -3) && (code != -1))
          return;
        this.outer.lastBadHtml = html;
    }
}
