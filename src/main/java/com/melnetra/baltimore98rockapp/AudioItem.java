package com.melnetra.baltimore98rockapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a feed entry still to
 * be resolved into tracks.
 */
public class AudioItem implements Parcelable {
    /**
     * matches() rejects this object by identity, so it is never the same as any item, itself
     * included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType source;

    /** How a track is played; the lower-case names are the tokens of the track_types arrays. */
    public enum TrackType {
        /**
         * The names are both the track_types tokens and the parcel form; renaming a constant
         * changes both.
         */
        FILE, ASSET, STREAM, FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type a track_types token names; an unknown token is a file. */
        public static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                // Case and surrounding spaces are ignored, so " Stream " is STREAM; null becomes
                // "" and so gives FILE.
                if (type.name().equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared item that matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file, not a live stream, that may be downloaded into the cache. */
    public boolean isCacheable() {
        // Example: an http file is cacheable; an http stream or an asset is not.
        return source == TrackType.FILE && isShareable();
    }

    /** The uri is a web address that may go into a share text. */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean matches(AudioItem other) {
        // Only uri and title are compared; album, artist, year and source are not.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Safe when either side is null.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // source must not be null here, as its name is written.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them; source is set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that no constant has.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
