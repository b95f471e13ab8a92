/*
 * Fills the activity's track-info fields from the item and the returned TrackInfo, then removes
 * dialog 3 and shows dialog 2, with showingTrackInfo set to true.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119723$17
        implements TrackInfoCallback
{
    final Audio119723 activity;
    final AudioItem item;

    Audio119723$17(Audio119723 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio119723.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values left from an earlier item are not
        // shown.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio119723.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio119723.access$5500(activity);
        activity.showDialog(2);
    }
}
