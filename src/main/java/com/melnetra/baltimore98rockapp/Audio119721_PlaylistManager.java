/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources and can then save it, and
 * SAVE writes the current playlist to a file. Each job records its progress as a PlaylistStatus,
 * which setStatus keeps both in a field and in shared preferences, where the static helpers read
 * it back. Each job ends by sending a local broadcast for success or for an error. A successful
 * load or expand replaces the static current playlist, which expand and save then read as their
 * input, so they work on whatever was last loaded, expanded or set through setCurrentPlaylist. A
 * CANCEL intent is acted on in onStartCommand on the main thread: it sets a flag and cancels the
 * live loader or expander, and the worker checks for this once its current step returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio119721_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all start with the package name plus
     * ".Audio119721.PlaylistManager.", the same text getActionPrefix returns, so a receiver can
     * match any of them by that prefix.
     */
    private static final String ACTION_CANCEL = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR_BROADCAST = Audio119721_PlaylistManager.class.getPackage().getName() + ".Audio119721.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use ".PlaylistManager.extra." without the Audio119721 part, so they do not start
     * with getActionPrefix().
     */
    private static final String FILENAME_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RESOURCE_ID_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TITLES_RESOURCE_ID_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_ID_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = Audio119721_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";
    /**
     * The status is stored as its enum name under this key in the private preferences file
     * PREFS_NAME; setStatus writes it and getStatus reads it.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager";

    private static final String ACTION_SEPARATOR = ".";

    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * is kept after the service instance is destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, packageContext, Audio119721_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, because that check needs
        // maxAge > 0; leaving the extra out would give the 24-hour default instead.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gives the package name followed by ".Audio119721.PlaylistManager.", the common start of
     * every action and broadcast name above.
     */
    public static String getActionPrefix() {
        return Audio119721_PlaylistManager.class.getPackage().getName() +
                ".Audio119721" +
                ACTION_SEPARATOR +
                "PlaylistManager" +
                ACTION_SEPARATOR;
    }

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audio119721_PlaylistManager() {
        super("Audio119721_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expand job reads as
     * both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // No job runs yet, so a busy status was left by a process that ended mid-job.
        if (isLoading(this) || isSaving(this)) setStatus(PlaylistStatus.UNKNOWN);
    }

    @Override
    public void onDestroy() {
        // If the service is possibly writing to a file, don't attempt to cancel it.
        if (status != PlaylistStatus.SAVING) {
            // Setting the state directly marks the loader cancelled; loadPlaylist and
            // onHandleIntent see this through isCancelled() once load returns.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the job
        // that is running now instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the whole service to stop, not just this start request.
                stopSelf();
            }
        }
        // The intent, including CANCEL, is still queued; onHandleIntent has no branch for CANCEL,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Default maximum age is 24 hours.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is still discarded; an expander left from an earlier EXPAND
                    // that was cancelled also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoadedIntent(playlist, filename);
                    }
                    else {
                        // By now loadPlaylist has set the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and that reason goes into the broadcast's status extra.
                        broadcastPlaylistNotLoadedIntent(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResource = 0;
                int titlesResource = 0;
                int descriptionsResource = 0;
                int trackTypesResource = 0;
                String filename = "";
                Playlist playlist = null;
                // The static playlist is read once, so a later setCurrentPlaylist does not change
                // the input partway through the job.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // Each resource ID defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four IDs.
                    filesResource = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
                    titlesResource = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
                    descriptionsResource = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
                    trackTypesResource = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);

                    // If a null filename is passed with the flag set, save is still true, because
                    // "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
                    boolean save =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before expansion starts returns early, and no playlist
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            if (expander != null) {
                                // The four arrays are passed to expand in this order, and build()
                                // produces the expanded playlist.
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over a playlist that was built
                    // anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before anything is announced, and a requested save then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist before expansion, while the broadcast
                        // below publishes the expanded one as current.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastPlaylistExpandedIntent(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                    }
                }
                else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader already reports
     * cancelled or failed after load(). The status is set to say which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which is
                    // over the limit, so the result is STALE; a timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is not made current here; that happens in
                    // broadcastPlaylistLoadedIntent, and only when onHandleIntent finds no cancel.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoadedIntent(Playlist playlist, String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This replaces the static current playlist as well as sending the broadcast.
        currentPlaylist = playlist;
        loadedIntent.putExtra(FILENAME_EXTRA, filename);
        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistSavedIntent(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistNotLoadedIntent(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded.
        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpandedIntent(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This replaces the static current playlist with the expanded one.
        currentPlaylist = playlist;
        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this to report the
     * right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        // A null filename or playlist id is left out of the intent instead of being sent as a null
        // extra.
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with one that wraps the playlist, while the status is
            // SAVING, means onDestroy leaves this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSavedIntent(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist is null, when the filename is null or empty, or when save
        // throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first for broadcasts from this service, then the status is
        // persisted for the static getters.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, status.name());
                // commit() writes synchronously, so getStatus called right after this already sees
                // the new value.
                editor.commit();
            }
        }
    }
}
