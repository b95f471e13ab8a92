package com.melnetra.baltimore98rockapp;

import android.os.Environment;

/**
 * Whether the storage that holds the downloaded files can be used right now.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Storage is mounted writable: downloads may start and cached files may be deleted. */
    public static boolean isAvailable() {
        // Read-only, removed or unmounted storage gives false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Storage can at least be read: a cached file counts as present. */
    public static boolean isCachingAllowed() {
        // A read-only mount counts here, unlike in isAvailable().
        return isAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }
}
