package com.melnetra.baltimore98rockapp;

/**
 * Pending navigation bookkeeping, cleared after every tile launch.
 */
public final class NavigationState {
    /**
     * Static, so shared by every activity in the process.
     */
    public static boolean pending;
    public static int pendingCount;

    private NavigationState() {
    }
}
