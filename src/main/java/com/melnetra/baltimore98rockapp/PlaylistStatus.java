package com.melnetra.baltimore98rockapp;

/**
 * What a playlist manager last did with its playlist; kept in its preferences and sent as the
 * STATUS extra of its broadcasts. The names are persisted.
 */
public enum PlaylistStatus {
    /**
     * The names are stored, so renaming or removing a constant breaks statuses saved earlier.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
