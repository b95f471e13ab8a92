package com.melnetra.baltimore98rockapp;

/**
 * The tags of a bundled or remote file, as the track-info dialog shows them ("" when a tag is
 * missing).
 */
public class TrackInfo {
    /**
     * Every field is set by the lookup. A missing tag is "", never null.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
