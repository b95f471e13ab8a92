/*
 * Shows dialog 2 for an item when no track info is available: it removes dialog 3, takes the title
 * and description from the item, clears the artist, album, year and shoutcast fields, and sets
 * showingTrackInfo to true.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119723$18
        implements Runnable
{

    final Audio119723 activity;
    final AudioItem item;

    Audio119723$18(Audio119723 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio119723.access$5300(activity);
        Audio119723.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio119723.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
