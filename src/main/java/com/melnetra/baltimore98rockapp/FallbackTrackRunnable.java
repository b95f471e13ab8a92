/*
 * Shows track info built from the item alone on the owner: title and description come from the
 * item, while artist, album, year and shoutcast are blanked, then dialog 3 is removed and dialog 2
 * is shown.
 */
package com.melnetra.baltimore98rockapp;

final class FallbackTrackRunnable implements Runnable {
    final Audio119889 owner;
    final AudioItem item;

    FallbackTrackRunnable(Audio119889 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Resetting first means no value from an earlier track survives into the fields set below.
        this.owner.resetTrackInfo();
        this.owner.dismissTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
