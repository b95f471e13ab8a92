package com.melnetra.baltimore98rockapp;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: URL to CacheItem. Thread-safe, as the cache service, its saver, loader and
 * updater and the screens' sync tasks use it from their own threads. Items handed out are copies.
 */
public class AudioCacheMap {
    /**
     * Shared by all callers and has no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    public volatile AudioCacheListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Guarded by this; every read and write is inside synchronized code.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry for url, created when missing; the caller holds the lock. */
    private CacheItem entry(String url) {
        // Every setter goes through here, so setting any field of an unknown URL creates its
        // entry.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.createEmpty();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setProgress(String url, int ms) {
        entry(url).progress = ms;
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            entry(url).state = status;
        }
        // Read once, since the volatile field may be cleared meanwhile. The listener runs after
        // the lock is released, so it may call back into the map, and another change may already
        // have followed.
        AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized void setCached(String url, boolean cached) {
        entry(url).cached = cached;
    }

    /**
     * Takes a URL key (its file's path, "" when it has none) or a stored path: an absolute path is
     * returned as it is, a bare file name is taken in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            // A known URL without a path gives "", never null.
            return item.path != null ? item.path : "";
        }
        // An unknown key with a scheme is a URL without an entry, not a path.
        if (key == null || key.contains("://")) {
            return "";
        }
        // Example: "a.mp3" becomes <directory>/a.mp3, while "/sdcard/a.mp3" is returned as it is.
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    /** The same URL always gets the same file in the cache directory, with the URL's extension. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // getLastPathSegment is null for a URL without a path; then there is no extension.
        // Example: ".../ep12.mp3" gives ".mp3".
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A name-based UUID of the URL's UTF-8 bytes, so the name stays the same across runs and
        // installs.
        String unique = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), unique + extension).getAbsolutePath();
    }

    /** The app's own folder on external storage, found without a Context. */
    public String getDirectory() {
        // Built from the package name; it matches the app's external files folder only while that
        // name is unchanged.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melnetra.baltimore98rockapp/files/audio").getAbsolutePath();
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    /** A copy of the entry; an empty item for an unknown URL. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.createEmpty();
    }

    /**
     * Copies are taken under this map's lock alone, so merge never needs both maps' locks.
     */
    private synchronized List<CacheItem> copies() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    /**
     * Takes the other map's entries over this one's, except that an entry with a downloaded file is
     * kept against one without. A downloaded file that a taken entry no longer points to is deleted
     * and reported to the delete listener.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> replaced = new ArrayList<>();
        // The other map's lock is held only while copying; the two locks are never held together,
        // so two maps merging into each other cannot deadlock.
        for (CacheItem theirs : other.copies()) {
            // Locked per entry, so a reader may see a partly merged index.
            synchronized (this) {
                CacheItem mine = items.get(theirs.url);
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                // A taken entry with the same path keeps the file, which now belongs to it.
                if (mine != null && mine.cached && mine.path != null && !mine.path.equals(theirs.path)) {
                    replaced.add(mine);
                }
                items.put(theirs.url, theirs);
            }
        }
        // Files are deleted after the merge, outside the lock.
        for (CacheItem old : replaced) {
            File file = new File(old.path);
            // A file already gone is neither deleted nor reported.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(old.url, old.path, deleted);
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A HashMap copy is written, so the saved form is always a plain HashMap of URL to
            // CacheItem.
            out.writeObject(new HashMap<>(items));
        }
    }

    /** Adds the entries saved in file; IOException when it cannot be read as a cache index. */
    void load(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Any map type is read; each value must be a CacheItem, or a ClassCastException
            // follows.
            Map<?, ?> loaded = (Map<?, ?>) in.readObject();
            synchronized (this) {
                for (Object item : loaded.values()) {
                    CacheItem cacheItem = (CacheItem) item;
                    // Saved entries replace current ones with the same URL; entries missing from
                    // the file stay.
                    items.put(cacheItem.url, cacheItem);
                }
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapped, so callers handle a single exception type for a file that cannot be read.
            throw new IOException(e);
        }
    }
}
