/*
 * Receives fetched track info and shows it on the owner: title and description come from the item,
 * and artist, album and year come from the result. The shoutcast field is cleared, and dialog 3
 * gives way to dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio119889 owner;
    final AudioItem item;

    TrackInfoListener(Audio119889 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.dismissTrackInfoProgress();
        this.owner.showDialog(2);
    }
}
