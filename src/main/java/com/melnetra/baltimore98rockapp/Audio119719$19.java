/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119719$19 implements Runnable {
    final Audio119719 outer;

    Audio119719$19(Audio119719 paramAudio119719) {
        outer = paramAudio119719;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
