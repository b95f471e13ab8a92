package com.melnetra.baltimore98rockapp;

import java.io.Serializable;

/**
 * One entry of the cache index: a URL, its local file, whether that file is downloaded, the
 * entry's download or playback state and the stored playback position in milliseconds.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so index entries serialized earlier still read after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    /** The names go out in broadcasts (extra.STATUS): never rename them. */
    public enum CacheState {
        /**
         * A new entry starts as NONE; the other states are set by the download and playback code.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String url;
    public String path;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy; the strings are shared, not duplicated, since String is immutable.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.url = url;
        copy.path = path;
        copy.cached = cached;
        copy.state = state;
        copy.progress = progress;
        return copy;
    }
}
