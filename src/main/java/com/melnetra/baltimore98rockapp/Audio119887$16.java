package com.melnetra.baltimore98rockapp;

final class Audio119887$16 implements MetadataLoader.LoadCallback {
    final Audio119887 this$0;
    final AudioItem val$item;

    Audio119887$16(Audio119887 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio119887.access$3300(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML; every other code is ignored.
        if ((code != -3) && (code != -1))
          return;
        this.this$0.lastBadHtml = html;
    }
}
