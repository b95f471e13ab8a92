/*
 * Removes dialog 3 on the owner and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio119889 owner;

    TrackInfoErrorRunnable(Audio119889 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
