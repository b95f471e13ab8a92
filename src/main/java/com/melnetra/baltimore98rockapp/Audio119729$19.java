/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Audio119729 as the Context.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119729$19 implements Runnable {
    final Audio119729 audio;

    Audio119729$19(Audio119729 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
