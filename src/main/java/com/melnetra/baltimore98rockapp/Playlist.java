/*
 * Holds an ordered track list with a current position, where -1 means none, plus the repeat and
 * shuffle settings that advance, previous and shuffle apply. PlaylistBuilder copies a screen's
 * four parallel resource arrays as they are. PlaylistExpander fetches each feed entry over HTTP
 * and splices in the tracks it lists. PlaylistLoader restores a playlist from a private JSON file
 * and writes it back. The expander and loader share Job's one-shot state: start() moves PENDING to
 * RUNNING once, and finish() records an end state only while still RUNNING, so an earlier cancel
 * is kept.
 */
package com.melnetra.baltimore98rockapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import com.melnetra.baltimore98rockapp.Playlist.PlaylistLoader.LoaderState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes; built from the
 * screen's resource arrays (PlaylistBuilder), resolved at run time by a playlist manager
 * (PlaylistExpander) and kept in a private JSON file (PlaylistLoader).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public String title, author, description, artwork, category;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public long timestamp;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * The folder is the id's text before its first slash, so "news/today" gives "news". A null id
     * or one without a slash gives "". The creation time is replaced by the stored timestamp when
     * a playlist is loaded.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = id == null ? -1 : id.indexOf('/');
        this.folder = slash < 0 ? "" : id.substring(0, slash);
        this.timestamp = System.currentTimeMillis();
    }

    /** True when a track of the arrays is a feed that must be resolved at run time. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            // Returns true at the first FEED token. An empty types array gives false.
            if (AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they merge the service's list into theirs; nothing to do. */
    public static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An out-of-range index, including -1, gives null, so getCurrentItem() is null when no track
     * is current.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is not clamped. It resets the playlist to -1, meaning no current
     * track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Tracks are compared by identity, so an equal-looking copy is not found. indexOfUri matches
     * by URI instead.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first match wins when a URI appears twice. Every track's uri must be non-null here.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A finished track (AUTOMATIC) is repeated in ONE_TRACK mode; the end
     * of the list wraps only in ALL_TRACKS mode, otherwise the last track stays current.
     */
    public void advance(AdvanceReason reason) {
        // Nothing moves for an empty list, or when a track ended on its own in ONE_TRACK mode
        // while one is current, so the same track plays again. A manual skip still moves on.
        if (items.isEmpty() || reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        // From -1 this picks index 0. With 3 tracks at index 2, ALL_TRACKS wraps to 0 and the
        // other modes stay at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex < 0) {
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; the start wraps to the last track only in ALL_TRACKS mode. */
    public void previous() {
        // At index 0 with 3 tracks, ALL_TRACKS wraps to 2 and the other modes stay at 0. From -1
        // every mode selects 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS && currentIndex == 0 ? items.size() - 1 : 0;
        }
    }

    /** Reorders the tracks at random; the current track stays current and moves to the front. */
    public void shuffle() {
        // The current track is captured before shuffling because its index changes, then moved to
        // the front so playback continues at index 0. With no current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Only the non-null ids are compared, not the tracks. Two playlists with null ids never match.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object o) {
        // Also requires the same track URIs in the same order.
        return o == this || o instanceof Playlist && isSamePlaylist((Playlist) o) && hasSameOrder((Playlist) o);
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists of different lengths differ at once. Otherwise URIs are compared position by
        // position.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    private static AudioItem newItem(String uri, String title, String description, String type) {
        return new AudioItem(uri, title, description, AudioItem.TrackType.fromToken(type));
    }

    /** Builds a screen's playlist from its four parallel string arrays, on the screen's thread. */
    public static class PlaylistBuilder {
        public String key;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * The four arrays are parallel, and each needs at least as many entries as files or
         * indexing throws ArrayIndexOutOfBoundsException. Tracks are appended, so a second call
         * concatenates.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // The key serves as both id and name. The current index starts at -1.
            Playlist p = new Playlist(key, key);
            p.ownerClassName = ownerClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Only references are added, so the built playlist holds the builder's own track
            // objects.
            p.items.addAll(items);
            return p;
        }
    }

    /** The state of an expander's or a loader's one run; cancel() may come from another thread. */
    abstract static class Job {
        /**
         * Volatile so that a cancel written on another thread is seen by the worker's
         * isCancelled() checks between steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Allows a single run. Only PENDING becomes RUNNING, so a second call, or one after a
         * cancel, returns false.
         */
        synchronized boolean start() {
            if (state != LoaderState.PENDING) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * An end state replaces only RUNNING, so a CANCELLED set mid-run survives the worker's
         * later finish call.
         */
        synchronized void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Resolves a playlist on a playlist manager's worker thread: each feed entry (an RSS podcast
     * feed, or a .pls/.m3u list) is fetched over HTTP and replaced by the tracks it lists.
     */
    public static class PlaylistExpander extends Job {
        /**
         * Copied onto the built playlist. The caller sets these before build().
         */
        public String title, author, description, artwork, category, ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        private final String id, name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A job that already ran or was cancelled returns itself unchanged.
            if (!start()) {
                return this;
            }
            try {
                // Cancellation is checked between entries. Non-feed entries keep their place, and
                // each feed is replaced in order by the tracks it lists.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem item = newItem(files[i], titles[i], descriptions[i], types[i]);
                    if (item.source == AudioItem.TrackType.FEED) {
                        readFeed(item.uri);
                    } else {
                        items.add(item);
                    }
                }
                // If a cancel arrived, finish leaves CANCELLED in place and build() gives null.
                finish(LoaderState.DONE);
            } catch (Exception e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
            return this;
        }

        private void readFeed(String url) throws Exception {
            // The bytes are decoded as UTF-8 whatever the server declares. Text starting with '<'
            // after trimming is read as RSS, and anything else as a line list.
            String text = new String(download(url, () -> isCancelled()), StandardCharsets.UTF_8);
            if (text.trim().startsWith("<")) {
                readRss(text);
                return;
            }
            // .pls (FileN=/TitleN=) or .m3u (#EXTINF:length,title before each URL): live streams.
            String pendingTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    // The text after the first comma becomes the next URL's title, so
                    // "#EXTINF:-1,Morning Show" gives "Morning Show". Without a comma the whole
                    // line is used.
                    pendingTitle = line.substring(line.indexOf(',') + 1);
                } else if (line.matches("(?i)title\\d+=.*") && !items.isEmpty()) {
                    // A TitleN line renames the most recently added track whatever its N, so it
                    // relies on following its FileN line.
                    items.get(items.size() - 1).title = line.substring(line.indexOf('=') + 1);
                } else if (line.matches("(?i)file\\d+=.*") || line.matches("(?i)https?://.*")) {
                    // FileN lines keep the text after '=', and bare http(s) lines are taken whole.
                    String uri = line.substring(line.toLowerCase().startsWith("file") ? line.indexOf('=') + 1 : 0);
                    // Without a pending #EXTINF title the URL doubles as the title. A pending
                    // title is used once, then cleared.
                    items.add(new AudioItem(uri, pendingTitle == null ? uri : pendingTitle, "", AudioItem.TrackType.STREAM));
                    pendingTitle = null;
                }
            }
        }

        /** Each RSS item with an enclosure becomes a remote file track. */
        private void readRss(String text) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String itemTitle = null, itemDescription = null, enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                // getName() is null for text events, which the literal-first equals comparisons
                // tolerate.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    // Clears the previous item's fields so nothing carries over into this item.
                    itemTitle = itemDescription = enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    // A channel-level title or description outside an item is skipped because
                    // inItem is false.
                    itemTitle = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    itemDescription = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // An item without an enclosure adds no track. A missing description becomes
                    // "", while a missing title stays null.
                    if (enclosure != null) {
                        items.add(new AudioItem(enclosure, itemTitle, itemDescription == null ? "" : itemDescription, AudioItem.TrackType.FILE));
                    }
                }
            }
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // Before expand() has finished, or after a failure or cancel, this gives null.
            if (state != LoaderState.DONE) {
                return null;
            }
            // The built playlist has no current track and the default shuffle and repeat modes.
            Playlist p = new Playlist(id, name);
            p.title = title;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            p.category = category;
            p.source = source;
            p.ownerClassName = ownerClassName;
            p.items.addAll(items);
            return p;
        }

        /**
         * Synchronized with start() and finish(), so a cancel either prevents the run or overrides
         * its end state. It also turns a finished DONE into CANCELLED.
         */
        public synchronized void cancel() {
            state = LoaderState.CANCELLED;
        }
    }

    interface CancelCheck {
        boolean isCancelled();
    }

    /** GETs a small text document; IOException on an HTTP error, an empty result when cancelled. */
    static byte[] download(String url, CancelCheck check) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A stalled connect or read throws SocketTimeoutException after 15 s instead of blocking
        // the worker.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Integer division picks the status class: 204 gives 2 and passes, while 301 gives 3
            // and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return readAll(connection.getInputStream(), check);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in, CancelCheck check) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at the end of the stream or once the check reports a cancel, returning the
            // bytes read so far. The stream is closed either way.
            for (int n; !check.isCancelled() && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist's private JSON file (Audio&lt;NNN&gt;_playlist.json). A playlist
     * manager sets state to CANCELLED from the main thread to stop a load or save.
     */
    public static class PlaylistLoader extends Job {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Copied from the loaded playlist's stored timestamp.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Missing file: FileNotFoundException; unreadable: IOException; bad content: FAILED. */
        public void load(Context context, String fileName) throws IOException {
            // A loader that has already run or been cancelled does nothing.
            if (!start()) {
                return;
            }
            // An IOException here propagates with the loader still RUNNING, and hasFailed() stays
            // false, so callers rely on the exception.
            byte[] bytes = readAll(context.openFileInput(fileName), this::isCancelled);
            // A cancel during reading returns with state CANCELLED and no playlist.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                timestamp = playlist.timestamp;
                finish(LoaderState.DONE);
            } catch (JSONException | RuntimeException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** Writes a temporary file, then renames it over the old one; the timestamp is kept. */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            // The name resolves inside the app's private files directory, where openFileInput
            // reads it back.
            File target = context.getFileStreamPath(fileName);
            File temp = new File(target.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // On a cancel the temp file is dropped quietly and the old file stays. A failed rename
            // drops it and throws.
            if (isCancelled() || !temp.renameTo(target)) {
                temp.delete();
                if (!isCancelled()) {
                    throw new IOException("Cannot write " + target);
                }
                return;
            }
            finish(LoaderState.DONE);
        }

        /**
         * Non-null only after a load or save ended DONE. A loader given a playlist returns it
         * after a successful save.
         */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * JSONObject.put removes a key whose value is null, so absent fields read back as the
         * optString defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.source.name()));
            }
            // The current index is stored so a reload resumes at the same track. playerState is
            // not written.
            return new JSONObject().put("timestamp", p.timestamp).put("id", p.id).put("name", p.name)
                    .put("folder", p.folder).put("ownerClassName", p.ownerClassName).put("source", p.source.name())
                    .put("title", p.title).put("author", p.author).put("description", p.description)
                    .put("artwork", p.artwork).put("category", p.category)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            // id and timestamp are required, and getString and getLong throw when they are absent.
            // A stored folder replaces the one derived from the id.
            Playlist p = new Playlist(o.getString("id"), o.optString("name", null));
            p.timestamp = o.getLong("timestamp");
            p.folder = o.optString("folder", p.folder);
            p.ownerClassName = o.optString("ownerClassName", null);
            // valueOf throws IllegalArgumentException for an unknown name, which load() reports as
            // FAILED.
            p.source = PlaylistSource.valueOf(o.optString("source", PlaylistSource.AUTOMATIC.name()));
            p.title = o.optString("title", null);
            p.author = o.optString("author", null);
            p.description = o.optString("description", null);
            p.artwork = o.optString("artwork", null);
            p.category = o.optString("category", null);
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                // Each item needs a uri and a type. The type is the enum name written by toJson,
                // not a resource token.
                AudioItem item = new AudioItem(j.getString("uri"), j.optString("title", null),
                        j.optString("description", null), AudioItem.TrackType.valueOf(j.getString("type")));
                item.artist = j.optString("artist", null);
                item.album = j.optString("album", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
            // Set after the items so the index is checked against the restored list. An
            // out-of-range value becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }
    }
}
