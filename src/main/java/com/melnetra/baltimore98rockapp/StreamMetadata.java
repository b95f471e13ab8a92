package com.melnetra.baltimore98rockapp;

/**
 * A live stream's status as its SHOUTcast server reports it on 7.html. {@link #empty()} stands for
 * "no data": one shared instance that callers compare by identity.
 */
public final class StreamMetadata {
    /**
     * The single "no data" value. Callers compare it with ==, so an all-zero object built anywhere
     * else is not taken as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is up, 0 when not. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The values in the order of the 7.html page. */
    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song now playing; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns the same instance on every call, so identity checks against it hold.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
