package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119719$19 implements Runnable {
    final Audio119719 this$0;

    Audio119719$19(Audio119719 paramAudio119719) {
        this$0 = paramAudio119719;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 and tells the user the track info could not be fetched.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
