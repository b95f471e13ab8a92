/*
 * Keeps one in-memory cache map of audio URLs and their local files for the selected cache file,
 * and drives downloads, saves and loads by starting other services and reacting to their local
 * broadcasts. A download starts in startDownload, which marks the item QUEUED, gives it a path,
 * starts FileDownloader and counts it. FileDownloaderReceiver then updates the map, the
 * notification and the counters, and hands results for another cache file to AudioCacheUpdater.
 * Maps are shared through a static registry keyed by cache file name. savingFile and loadingFile
 * stop the same file from being saved or loaded twice at once, and lastChangeTime against
 * lastSavedTime decides whether a save is due. onCreate must run first, since it sets the
 * broadcast manager and the map's status listener.
 */
package com.melnetra.baltimore98rockapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state (current map, counters, file names in flight) lives only while the service
 * exists. onDestroy detaches the listeners and drops the current map, but maps placed in the
 * static registry stay reachable.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Created lazily on the first register call that has a non-empty name. ConcurrentHashMap
     * rejects null values, so registerCacheMap removes the key instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Handed to every map this service creates or adopts. It turns each delete outcome into either
     * a DELETED broadcast or an ERROR broadcast carrying the localized failure message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
                return;
            }
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * A null receiver means it is not registered. onCreate builds each receiver only while it is
     * null, and onDestroy unregisters it and sets it back to null, so each receiver is registered
     * at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by startDownload. It drops on completion, cancellation or error of
     * a download that belongs to the current cache, and is clamped at zero. Reaching zero triggers
     * a save if needed and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * An empty string means no file is selected yet. In that case selectFile adopts the first file
     * it is given and merges the existing map into it.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is running. startSaving refuses to start the same name again
     * while it is set. The saver receiver resets it to an empty string when the save succeeds, is
     * cancelled or fails.
     */
    private String savingFile;
    /**
     * Name of the file whose load is running. startLoading refuses to start the same name again
     * while it is set. The loader receiver clears it when the load ends.
     */
    private String loadingFile;
    /**
     * Any non-empty value is loaded by the saver receiver as soon as the running save ends. It is
     * cleared once its load has started.
     */
    private String pendingFile = "";
    /**
     * URLs with a download in progress. The field is set to null instead of holding an empty set,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by each status change and after each load; compared with lastSavedTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Takes the start time of the save that finished, not its end time, so a change made while a
     * save runs still counts as unsaved. Example: a save starts at 1000, a change lands at 1500,
     * SAVED arrives; lastSavedTime becomes 1000, which is below 1500, so a save is still due.
     */
    private long lastSavedTime;
    private long savingStartTime;
    /**
     * Optional listener, called after the STATUS_CHANGE broadcast when one is set.
     */
    private AudioCacheListener externalListener;
    /**
     * Installed on whichever map is current. Each change stamps lastChangeTime, broadcasts the
     * state name with the item's key, and forwards the change to externalListener.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.STATUS", status.name());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Built before onCreate with only the delete listener. onCreate keeps this map unless it is
     * null or EMPTY, and then attaches statusListener, which this initializer does not do.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * A null or empty name is ignored. A null map removes the entry, and any other map replaces
     * whatever was registered under the name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has ever been registered, or when the
     * name has no map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The URL travels under the FILE extra, next to the message.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a "notfound_" flag for the file in the private "AudioCacheService" preferences, which
     * loadAndMerge reads before starting a merge. apply writes the flag asynchronously. A null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    public AudioCacheService() {
    }

    /**
     * Both delegates do nothing once onDestroy has set cacheMap to null.
     */
    @Override
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Makes the map registered for file current. If none is registered a fresh map is registered
     * and a load is started; otherwise the registered map takes over the listeners. Either way,
     * when save is true, it absorbs entries from the previous map.
     */
    private void switchCache(String file, boolean save) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            // The new map gets deleteListener through its constructor and statusListener by
            // assignment, so events from it reach this service.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            if (save && previous != null) {
                cacheMap.merge(previous);
            }
            registerCacheMap(file, cacheMap);
            // The file has no registered map yet, so a load is started. When its LOADED broadcast
            // arrives for the current file, switchCache runs again and then finds the registered
            // map.
            startLoading(file);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from merging into itself.
            if (save && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes only after the map swap, so a download started afterwards is tagged
        // with the new file.
        currentFile = file;
    }

    /**
     * Saves whatever map is current under the given name. selectFile calls it with the old name
     * before switching away.
     */
    private void saveCache(String file) {
        startSaving(file, cacheMap);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * A download that was cancelled or failed, in the downloader or the updater, is no longer
     * pending; when it was the last one running, the cache is saved if changed and the foreground
     * notification is removed.
     */
    private void endDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
        // The count drops even when the URL was not in the pending set. The clamp keeps it from
        // going negative, and the save is started before the foreground notification is removed.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves under currentFile. While no file is selected the name is empty and startSaving does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. The map is
     * registered under the name before the saver starts, and the intent carries only the name.
     * ContextCompat.startForegroundService starts a foreground service on Android O and later and
     * a plain service before that.
     */
    private void startSaving(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(file, map);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILENAME", file);
            savingFile = file;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Uses a plain startService and skips a file already being loaded. Starting the pending file
     * here also clears pendingFile.
     */
    final void startLoading(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Acts only on a file other than the current one whose map is registered. The current map's
     * entries merge into the loaded map, which becomes current under currentFile. The old data
     * file is then deleted in the background, its name is marked not found, and its registry entry
     * is removed. Returns true only when a merge happened. Example: current "a",
     * loadAndMerge("b"); on LOADED, b's map absorbs a's entries and is registered as "a", and "b"
     * is deleted and marked.
     */
    private boolean mergeCache(String file) {
        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
            AudioCacheMap map = getCacheMap(file);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFile, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded cache file is looked up.
                File dataFile = getFileStreamPath(file);
                String oldFilePath = dataFile.getAbsolutePath();
                if (dataFile.exists()) {
                    // The outcome of the delete is ignored; the merge counts as done either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                        }
                    });
                    task.execute(oldFilePath);
                }
                // The flag makes later loadAndMerge calls for this name skip the loader.
                markNotFound(this, file);
                if (file != null && file.length() > 0 && cacheMaps != null) {
                    // Removes the old name so the merged map stays reachable only under
                    // currentFile.
                    cacheMaps.remove(file);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use, because an empty set is stored as null.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null && (url != null && pendingDownloads.contains(url)));
    }

    /**
     * Built once and reused, on the "audio_cache" channel that onCreate creates. Later callers
     * change only the fields they set, so values such as the progress from an earlier PROGRESS
     * update stay on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Same as startDownload without overwrite, autoplay or an autoplay intent.
     */
    @Override
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists (an
     * ALREADY_IN_CACHE broadcast is sent), or when a download was started. Returns false with no
     * map, an empty URL, or no network.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // The early return before any state change keeps a repeated request from bumping
        // activeDownloads twice.
        if (isPendingDownload(url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached flag alone is not enough. If the recorded file is missing, the code falls
            // through and downloads again.
            if (!overwrite && cacheMap.isCached(url)) {
                String localPath = cacheMap.getPath(url);
                if (new File(localPath).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // Creates the target directory if needed before a fresh path is made and stored
                // for the item.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(url);
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current cache file. The receiver compares this tag
                // with currentFile to decide whose map the result belongs to.
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.OVERWRITE", false);
                ArrayList<String> stoplist = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable to the downloader.
                stoplist.add("text/html");
                intent.putStringArrayListExtra("com.melnetra.baltimore98rockapp.extra.UNACCEPTABLE_MIME_TYPES", stoplist);
                startService(intent);
                addPendingDownload(url);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises before startForeground. Repeated calls with the same
                // notification id keep a single notification, which PROGRESS updates also reuse.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING and just asks FileDownloader to cancel.
     * Counters and pending state change when its CANCELLED broadcast comes back.
     */
    @Override
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.melnetra.baltimore98rockapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Needs a map, a non-empty URL, network and a cached entry; otherwise returns false. Returns
     * true for any cached entry, even when the path is empty. An existing file is deleted
     * asynchronously; a missing file is marked uncached with status READY at once.
     */
    @Override
    public final boolean deleteCachedFile(final String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (this.cacheMap.isCached(url)) {
                    final String path = this.cacheMap.getPath(url);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        // The field is read when the task completes, so the result
                                        // applies to whichever map is current at that moment.
                                        AudioCacheService.this.cacheMap.setCached(url, false);
                                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        }
                        this.cacheMap.setCached(url, false);
                        this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(url, flag);
        }
    }

    /**
     * Falls back to CacheItem.createEmpty when no map exists.
     */
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.createEmpty();
    }

    public final boolean hasEntry(String url) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(url);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * Returns an empty string when no map exists.
     */
    @Override
    public final String getItemPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must not be null. Selecting the current file does nothing. When no file was
     * selected, the existing map is kept and merged into the chosen one. Otherwise the current map
     * is registered and saved under the old name, and the switch happens without merging.
     */
    @Override
    public final void selectFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(file, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCache(file, false);
        }
    }

    /**
     * Skips files already marked not found and the current file, then starts the loader in merge
     * mode. The LOADED broadcast then runs mergeCache. loadingFile is not set, so this load is
     * outside startLoading's duplicate check.
     */
    @Override
    public final void loadAndMerge(String file) {
        if (file.length() > 0) {
            boolean notfound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notfound) {
                if (!file.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.FILENAME", file);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered and before any broadcast helper can run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this low-importance channel is hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map from the field initializer unless it is missing or the shared EMPTY map,
        // then attaches the status listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaving for any name is allowed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers, saves if changes are pending, then detaches both listeners so a
     * map left in the registry no longer calls into this instance. The null cacheMap turns the
     * delegating methods into no-ops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no FILENAME is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED saves only when changes are pending. START_NOT_STICKY means
     * the system does not restart the service after killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melnetra.baltimore98rockapp.AudioCache.action.START")) {
        } else if (action.equals("com.melnetra.baltimore98rockapp.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.melnetra.baltimore98rockapp.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoading(file);
        } else if (action.equals("com.melnetra.baltimore98rockapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each broadcast carries the cache file tag set in startDownload. An event is applied to the
     * current map when the tag matches currentFile or the map already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (audioCacheFile != null && audioCacheFile.equals(currentFile));
            if ("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(url)) {
                        String path = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // Adds the URL even if this service did not start it, so later cancel and
                        // error events for it reach endDownload.
                        addPendingDownload(url);
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.DOWNLOADING");
                        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
                        serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(serviceIntent);
                    }
                }
            }
            if ("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(url)) {
                        String path = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH");
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL leaves the pending set, since afterwards
                        // isPendingDownload would report false and the counter would never drop.
                        boolean isCurrentCache = isCurrentFile || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Only downloads of the current cache count toward activeDownloads,
                        // matching the increment in startDownload.
                        if (isCurrentCache) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) { // download belongs to another cache file, let the updater record it
                        String path = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH");
                        if (audioCacheFile != null && !audioCacheFile.isEmpty()
                                && url != null && !url.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // The updater gets every original extra, including the autoplay data,
                            // plus the cache file as well as KEY and PATH. Its SAVED broadcast is
                            // then handled by AudioCacheUpdaterReceiver.
                            Intent serviceIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.KEY", url);
                            serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(url)) {
                        long progress = intent.getLongExtra("com.melnetra.baltimore98rockapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.melnetra.baltimore98rockapp.extra.TOTAL_BYTES", 0);
                        String text = "";
                        String path = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.TO_PATH");
                        if (path != null) {
                            // Shows only the file name. Example: "/data/x/song.mp3" gives
                            // "song.mp3"; a backslash path is split the same way, and a path with
                            // no separator is shown whole.
                            int iLast = path.lastIndexOf('/');
                            if (iLast < 0) {
                                iLast = path.lastIndexOf('\\');
                            }
                            if (iLast >= 0) {
                                text = path.substring(iLast + 1);
                            } else {
                                text = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status is set only when the item belongs to the current map. Counter cleanup
            // needs the current file tag or a pending URL.
            if ("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrentFile || isPendingDownload(url)) {
                        endDownload(url);
                    }
                }
            }
            // A non-empty downloader message is forwarded in an ERROR broadcast without a FILE
            // extra; otherwise the generic broadcastError is sent. Cleanup follows the same rule
            // as for cancellation.
            if ("com.melnetra.baltimore98rockapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent serviceIntent = new Intent();
                            serviceIntent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.ERROR");
                            serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(serviceIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    if (isCurrentFile || isPendingDownload(url)) {
                        endDownload(url);
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any file other than savingFile. Every outcome clears savingFile and
     * starts the load of pendingFile if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Uses the save's start time, so changes made during the save stay unsaved.
                    lastSavedTime = savingStartTime;
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.melnetra.baltimore98rockapp.AudioCache.broadcast.SAVED");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(serviceIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    // handle errors the same as cancelled (=continue)
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Merge-mode results go to mergeCache. Plain results count only for the current file:
     * switchCache finds the map now registered under it and merges the current entries into it if
     * it is a different map. Either way lastChangeTime is stamped, so the result is saved later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        if (mergeCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        switchCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared only on the plain path, because merge loads never set
                        // loadingFile.
                        loadingFile = "";
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is remembered, so loadAndMerge does not try it
                // again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        // handle errors the same as cancelled (=continue)
                        loadingFile = "";
                    }
                }
                // errors in merge mode are ignored
            }
        }
    }

    /**
     * Completes downloads that AudioCacheUpdater recorded for another cache file. KEY carries the
     * URL and PATH the local path. Only URLs still in the pending set count toward
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URL is removed from the pending set, for the same reason as
                    // in the downloader receiver.
                    boolean isCurrentCache = isPendingDownload(url);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    if (isCurrentCache) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Cancellation and errors clean up only URLs still pending; an unknown URL
                    // leaves the counters unchanged.
                    if (isPendingDownload(url)) {
                        endDownload(url);
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        endDownload(url);
                    }
                }
            }
        }
    }
}
