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

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * It handles the following Intent actions:
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * And broadcasts the following Intent actions:
 * <ul>
 * <li>{@link #BROADCAST_ERROR}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * </ul>
 */
public class Audio119442_PlaylistManager extends IntentService
{
    /**
     * The default maximum age in hours of a loaded playlist
     * @see #onHandleIntent(Intent)
     */
    protected static final long PLAYLIST_TTL_HOURS = 24;
    
    /** The currently loaded/expanded playlist being managed by this service or null if none */
   	private static Playlist currentPlaylist = null;
    
    /**
     * Prefix of the action and broadcast names of this service, with a trailing dot char
     */
    public static String getActionPrefix()
    {
        // Both action and broadcast names are built from this prefix, so changing it renames every
        // action at once. Senders and receivers must be rebuilt together.
        return "com.melnetra.baltimore98rockapp.Audio119442.PlaylistManager.";
    }

    /** LOAD action intent for this service. Extras: FILENAME, MAX_AGE_MILLISECS */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** EXPAND action intent for this service. Extras: FILES_RES_ID, TITLES_RES_ID,
     * DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** SAVE action intent for this service. Extra: FILENAME */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** CANCEL action intent for this service. No extras */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Broadcasted after the playlist expansion has finished.
     * Extras: PLAYLIST_ID
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcasted by {@link #savePlaylist(Playlist, String)}.
     * Extras: FILENAME
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcasted from {@link #onHandleIntent(Intent)}. Extras: FILENAME, PLAYLIST_ID
     * @see #loadPlaylist(String, long)
     */
    static final String BROADCAST_PLAYLIST_LOADED= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasted from {@link #onHandleIntent(android.content.Intent)} if the playlist is not loaded.
     * Extras: STATUS, FILENAME
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcasted from several places in this class.
     * Extras: STATUS, FILENAME, PLAYLIST_ID
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /** Extra */
    static final String EXTRA_STATUS = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS";
    /** Extra */
    protected static final String EXTRA_FILENAME = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME";
    /** Extra */
    private static final String EXTRA_PLAYLIST_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra
     * @see #ACTION_EXPAND
     */
    private static final String EXTRA_FILES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID";
    /** Extra */
    private static final String EXTRA_TITLES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Extra */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The current status of playlist management activities */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcaster used to talk to registered receivers */
    private LocalBroadcastManager broadcaster;
    
    /** Delegate for loading a playlist */
    private volatile Playlist.PlaylistLoader loader;
    
    /** Delegate for fetching extended info about a playlist */
    private volatile Playlist.PlaylistExpander expander;
    
    /** Set when a CANCEL request has been received
     * @see #onStartCommand(Intent, int, int)
     */
    private volatile boolean cancelled;

    /**
     * Constructor
     */
    public Audio119442_PlaylistManager() {
        // IntentService uses this name for its worker thread. All intents are handled one at a
        // time on that single thread.
        super((Audio119442_PlaylistManager.class.getSimpleName()));
    }

    // Public methods for use by activities using this service

    /**
     * Utility method for setting up a new load intent for this service
     * @param context
     * @param filename Filename of the playlist file
     * @return Intent to use for startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio119442_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no maximum age
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));

        return loadIntent;
    }

    /**
     * Load a playlist file
     * @param filename Filename of the playlist file
     * @param maxAgeInMillis Max age of the loaded file, zero or less for no limit
     * @return A newly loaded Playlist or null if none loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the load, so the time spent reading the file is
                // not counted against the file's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                // A cancelled load leaves the status to the caller; a failed one is ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Example: with the 24 hour default, a file stamped 25 hours ago is 90,000,000 ms
                // old. That is more than 86,400,000 ms, so it is STALE.
                final long ageInMillis = now - loader.timestamp;
                // A file older than the given max age is stale
                if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before the LOADED broadcast goes out
                // in onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it. Swapping them would hide NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Getter
     * @return One of the PlaylistStatus enums
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This must use the same preference file name and "STATUS" key as setStatus, or readers
        // will always see UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.melnetra.baltimore98rockapp.Audio119442.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Setter
     * @param playlist The new current playlist. When null, clears the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Getter */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility method to indicate if playlist expanding is currently in-progress
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to indicate if playlist loading or expanding is currently in-progress
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to indicate if playlist saving or expanding is currently in-progress
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves a playlist to a file and broadcasts the result
     * @param playlist The playlist to save
     * @param filename Filename of the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as an error without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a load still running can no longer be cancelled
            // through it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Saving a playlist does not change the current playlist
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(msgIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only reached when save threw, because the success path returns early.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Setter
     * @param status One of the PlaylistStatus enums
     *
     */
    private void setStatus(PlaylistStatus status) {
        // Just used locally
        this.status = status;
        // Also persisted so that other components can read it
        SharedPreferences preferences = getSharedPreferences(
                "com.melnetra.baltimore98rockapp.Audio119442.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so other components calling getStatus see the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status
     * @param filename Filename of the playlist file, or null
     * @param playlistId ID of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers must call setStatus before
        // broadcastError.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(msgIntent);
    }

    /**
     * INTERNAL. One time initialization of service properties.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // No job runs yet, so a busy status was left by a process that ended mid-job.
        if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
    }

    /**
     * Cancels a pending or running loader (unless saving) and expander.
     * @see #onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here, so a partly written file is not left behind
        // by service shutdown.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * INTERNAL. Handle all the different action intents
     * @see #ACTION_LOAD, #ACTION_EXPAND, #ACTION_SAVE
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { // Load a playlist from file

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24 hour default applies only when the extra is absent. createLoadIntent always
            // sends zero.
            final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_TTL_HOURS * 60 * 60 * 1000L);

            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeInMillis);

                // Broadcast the result, or an error if cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // Post a success to the broadcaster
                        if (playlist != null) {
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }
                    } else {
                        // Post a failure to the broadcaster
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the STALE, NOT_FOUND or ERROR_LOADING status that loadPlaylist
                        // left behind.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) { // Fetch/expand extended info into a new playlist

            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist playlist = null;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            String filename = null;
            Resources resources;
            boolean saveAfterExpanding = false;

            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                //====================================
                // Expand playlist
                //====================================

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not caught here, so save can still be requested. In that case
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = "".equals(filename)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    expander.ownerClassName = currentPlaylist.ownerClassName;
                    if (expander != null) {
                        // A missing resource id defaults to 0. getStringArray throws
                        // Resources.NotFoundException for it, and that exception is not caught
                        // here.
                        final String[] filenames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(trackTypesResId);
                        expander.title = currentPlaylist.title;
                        expander.author = currentPlaylist.author;
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        playlist = expander.expand(filenames, titles, descriptions, types).build();
                    }
                }
                // If cancelled, just get out, don't even bother showing whatever was fetched
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, because
                    // currentPlaylist is swapped only a few lines further down.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    //====================================
                    // Broadcast message to anyone attached
                    //====================================

                    // Post a success
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(msgIntent);

                    //====================================
                    // Save the playlist if requested
                    //====================================

                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) { // Write playlist to a file
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * INTERNAL. Handles cancel request from activities, if any.
     * @see #ACTION_CANCEL
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, ahead of the worker queue, so a cancel can reach a load or
        // expand that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so every intent still queued on this instance is treated as
            // cancelled.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
