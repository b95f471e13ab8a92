package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
final class Audio119721$19 implements Runnable {
    final Audio119721 outer;

    Audio119721$19(Audio119721 audio119721) {
        outer = audio119721;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
