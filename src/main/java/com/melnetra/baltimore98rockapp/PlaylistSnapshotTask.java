package com.melnetra.baltimore98rockapp;

import android.os.AsyncTask;

/**
 * A screen's background pass over its playlist. It works on the items and the player state that
 * takeSnapshot took on the main thread when the pass started, since the main thread may reassign
 * or shuffle the playlist, or clear the service, while the pass runs.
 */
abstract class PlaylistSnapshotTask extends AsyncTask {
    AudioItem[] items;
    boolean hasService;
    boolean serviceSameList;
    AudioItem serviceCurrentItem;
    boolean servicePlaying;
    boolean serviceStreaming;
    boolean servicePaused;

    /** Called from onPreExecute, on the main thread; items stays null without a playlist. */
    final void takeSnapshot(Playlist playlist, AudioService service) {
        if (playlist != null) {
            // Copying into an array fixes the length and order the pass sees, even if the playlist
            // is shuffled or replaced later.
            items = new AudioItem[playlist.size()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = playlist.getItem(i);
            }
        }
        hasService = service != null;
        // Without a service, every service field keeps its default of false or null.
        if (hasService) {
            serviceSameList = playlist != null && playlist.isSamePlaylist(service.getPlaylist());
            // When the service plays another list, this holds the empty item instead of the
            // service's track.
            serviceCurrentItem = serviceSameList ? service.getCurrentItem() : AudioItem.empty();
            servicePlaying = service.isPlaying();
            serviceStreaming = service.isStreaming();
            servicePaused = service.isPaused();
        }
    }
}
