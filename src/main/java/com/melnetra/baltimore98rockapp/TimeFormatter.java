package com.melnetra.baltimore98rockapp;

import java.util.Locale;

/**
 * Formats a player time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Negative times show as 0:00. Example: 3725000 ms is 3725 s, which gives "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
