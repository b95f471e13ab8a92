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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
