/*
 * Listens for track-loading events on behalf of one activity and audio item: status codes -3 and
 * -1 save their message as the activity's metadata error, and received stream metadata is passed
 * to the activity along with the item.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119723$16
        implements TrackLoader.DialogListener
{
    final Audio119723 activity;
    final AudioItem item;

    Audio119723$16(Audio119723 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            activity.metadataErrorMessage = s;
        }
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streammetadata) {
        Audio119723.access$3300(activity, item, streammetadata);
    }
}
