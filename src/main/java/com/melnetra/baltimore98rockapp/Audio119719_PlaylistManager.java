/*
 * Runs playlist jobs for the app as an IntentService, handling LOAD, EXPAND and SAVE intents one
 * at a time on its worker thread and reporting each step both as a status saved in
 * SharedPreferences and as local broadcasts. LOAD reads a file through Playlist.PlaylistLoader,
 * rejects it as stale when it is too old, and publishes it as the static current playlist. EXPAND
 * builds a new playlist from the current one plus four string-array resources, replaces the
 * current playlist with it, and can then save it. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the service and cancels the live loader or expander; the worker checks
 * these after each step. Static helpers read the saved status so other components can ask whether
 * a job is under way.
 */
package com.melnetra.baltimore98rockapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119719_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so setStatus must run before either. Volatile because
     * onDestroy reads it on the main thread while jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the most recent job objects so onStartCommand and onDestroy can cancel them from the
     * main thread while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance in the process; LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it as their input.
     */
    private static Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by a CANCEL in onStartCommand and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audio119719_PlaylistManager() {
        super("Audio119719_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.LOAD", null, context,
            Audio119719_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
        // the value is above zero.
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after a cancel, a failure, a stale file, a missing file
     * or an I/O error; each case except a cancel also sets its own status, and a cancel leaves the
     * status for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long age = (now - loader.timestamp);

                // With the default of 86400000 ms, a file stamped at 1000 and read at 90000000 has
                // an age of 89999000 and is stale; a stamp later than now gives a negative age and
                // is treated as stale too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes the playlist through
                // setCurrentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences visualState =
            context.getSharedPreferences("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager", Context.MODE_PRIVATE);
        if (visualState != null && visualState.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(visualState.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        playlist = value;
    }

    /**
     * A null playlist or an empty or null filename fails straight away with ERROR_SAVING; an
     * IOException from the save drops through to the same error status and broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is on disk before the next step and readStatus
     * in other components sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences visualState =
            getSharedPreferences("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager", Context.MODE_PRIVATE);
        if (visualState != null) {
            SharedPreferences.Editor edit = visualState.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, so callers set the error status first;
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // No job runs yet, so a busy status was left by a process that ended mid-job.
        if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running so the file write can finish, but
        // an expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
            // When the extra is absent the playlist may be at most one day old; createLoadIntent
            // passes 0, which disables the check.
            long maxAgeMillis =
                intent.getLongExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after the load returns, so a CANCEL arriving during the load is reported as
            // CANCELLED_LOADING rather than as a normal result.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

            } else {
                Intent broadcast = new Intent();
                broadcast.setAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set inside loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                broadcast.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }

        } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist loaded = playlist;

            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String loadedPlaylistId = loaded.id;

            // Each of the four ids must name a string-array resource; a missing extra defaults to
            // 0.
            int filesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
            // An empty filename means expand without saving, so SAVE_AFTER_EXPANDING is ignored; a
            // null filename does not count as empty, and saving it later fails in savePlaylist
            // with ERROR_SAVING.
            boolean expandOnly = "".equals(filename);
            boolean saveAfter =
                expandOnly != true
                    && intent.getBooleanExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;

            if (cancelled) {
                // Cancelled before expanding started, so nothing gets expanded

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
            } else if (loaded != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                    expander.ownerClassName = loaded.ownerClassName;
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.title = loaded.title;
                        expander.description = loaded.description;
                        expander.category = loaded.category;
                        expander.artwork = loaded.artwork;

                        Playlist.PlaylistExpander builder =
                            expander.expand(files, titles, descriptions, trackTypes);

                        expanded = builder.build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                // User cancelled the task

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the playlist from before expansion, while the current
                // playlist becomes the expanded one.
                AudioService.onPlaylistExpanded(loaded);

                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    broadcast.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

                // The save runs only after PLAYLIST_EXPANDED has gone out, so receivers see the
                // expansion even if the save then fails.
                if (saveAfter) {
                    savePlaylist(expanded, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }

        } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
            // Saves whatever the static current playlist holds, which may have come from an
            // earlier LOAD or EXPAND.
            savePlaylist(playlist, filename);

        } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a CANCEL
     * reach a job the worker thread is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
