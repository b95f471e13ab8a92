package com.melnetra.baltimore98rockapp;

import android.content.Context;

/**
 * The app-wide player preferences the screens read when they start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.melnetra.baltimore98rockapp.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // STREAM applies only when nothing is stored; a stored name that no longer matches a
        // PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
