/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file with an age
 * check, expanding the current playlist from string-array resources, and saving a playlist to a
 * file. Each job records its progress as a status kept both in a field and in private shared
 * preferences, so other components can read it through the static query methods. Results go out as
 * local broadcasts carrying the status name, file name or playlist id. Successful loads and
 * expansions replace the static current playlist, which the expand and save jobs read as their
 * input. A cancel request acts as soon as it arrives rather than waiting behind the queued jobs.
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

public class Audio119715_PlaylistManager extends IntentService {
    /**
     * Returns the shared start of every action and broadcast action name; as a static method it is
     * already callable while the static fields below are being initialized.
     */
    public static String getActionPrefix() { return "com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager."; }

    // Intent actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent extras
    static final String EXTRA_FILENAME
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME";
    /**
     * Max age in milliseconds; zero or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only with a non-empty EXTRA_FILENAME, which names the file the expanded playlist is
     * saved to.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The playlist most recently loaded or expanded here, or set by another component. */
    private static Playlist currentPlaylist = null;
    /** Used by other components to access the current playlist, if any. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /** Used by other components to set the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist with no check; null clears it, after which expand and save report
        // errors.
        currentPlaylist = playlist;
    }

    // Status of the most recent background operation; it is also kept in the shared
    // preferences so that other components can query it
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager";
    private static final String STATUS_SP_KEY = "STATUS";

    /**
     * Loader of the current job: a load creates a fresh one and a save replaces it with one
     * wrapping the playlist being saved; cancelTasks and onDestroy act on whichever is held here.
     */
    private volatile Playlist.PlaylistLoader mPlaylistFile;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    /**
     * Reads the persisted status, so it works from any component even when no service instance
     * exists; with no stored value it returns UNKNOWN. The stored text must match an enum
     * constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_SP_KEY)) {
            result = PlaylistStatus.valueOf(
                    sp.getString(STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expansion shows up in both
     * checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean isCancelled;

    private LocalBroadcastManager broadcastManager;
    /* IntentService subclasses need a no-argument constructor. */
    public Audio119715_PlaylistManager() {
        super("Audio119715_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // No job runs yet, so a busy status was left by a process that ended mid-job.
        if (isLoading(this) || isSaving(this)) setStatus(PlaylistStatus.UNKNOWN);
    }

    /**
     * Builds a load request with max age 0, which accepts the file whatever its timestamp; the
     * one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio119715_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived during the load wins over its result: even a playlist that
                // did load is dropped and not broadcast.
                if (isCancelled
                        || (mPlaylistFile != null && mPlaylistFile.isCancelled())
                        || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastLoadedPlaylist(filename, playlist);
                } else {
                    // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and receivers
                    // tell them apart by the status extra.
                    broadcastNotLoadedPlaylist(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the current playlist once so a concurrent setCurrentPlaylist cannot change
                // this job's input midway.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                // A missing resource id defaults to 0, which getStringArray cannot resolve and
                // answers with Resources.NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a name other than the empty string; a null name passes
                // this test and savePlaylist then reports ERROR_SAVING.
                boolean isSaving = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                if (isCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                    return;
                } else if (originalPlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The new expander copies the original id, name, owner, author and
                        // description, so the result differs only by what expand builds from the
                        // four arrays.
                        mPlaylistExpander = new Playlist.PlaylistExpander(
                                originalPlaylist.id, originalPlaylist.name);
                        mPlaylistExpander.ownerClassName = originalPlaylist.ownerClassName;
                        if (mPlaylistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = mPlaylistExpander;
                            expander.author = originalPlaylist.author;
                            expander.description = originalPlaylist.description;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                final boolean _isSaving = isSaving;
                // A cancel during expand or build is detected here, and the result is discarded
                // even if one was built.
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the original playlist, before the broadcast makes
                    // the expanded one current.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastExpandedPlaylist(playlist);
                    if (_isSaving) {
                        // The save runs on this same worker thread after the expanded broadcast,
                        // so the status moves from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this intent is handled, not when it was sent; a
                // null playlist or empty name gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start request, so a cancel takes effect at once
        // instead of waiting behind the job running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            isCancelled = true;
            cancelTasks();
            // Asks the system to stop the service; onDestroy then cancels any loader or expander
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write is not marked cancelled;
        // only a running or pending load is cancelled.
        if ((mStatus != PlaylistStatus.SAVING) && mPlaylistFile != null
                && (mPlaylistFile.isRunning() || mPlaylistFile.isPending())) {
            mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null) {
            if (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()) {
                mPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and passes the age check;
     * every other path returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        mPlaylistFile = new Playlist.PlaylistLoader();
        if (mPlaylistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                mPlaylistFile.load(this, filename);
                if (mPlaylistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!mPlaylistFile.isCancelled() && !mPlaylistFile.hasFailed()) {
                    // The age is measured from the playlist timestamp saved in the file, e.g.
                    // a timestamp 90000000 ms before now exceeds the 86400000 default and
                    // gives STALE.
                    long age = now - mPlaylistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // unless the check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = mPlaylistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Shared by the save and the expand-then-save paths; it sends its own success or error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing mPlaylistFile lets cancelTasks reach the saving loader as well.
        mPlaylistFile = new Playlist.PlaylistLoader(playlist);
        if (mPlaylistFile == null) {
            return;
        }
        try {
            mPlaylistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, which the broadcast methods read, then commits synchronously, so
     * getStatus in another component sees the new value once this returns; callers therefore set
     * the status before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        mStatus = newStatus;
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS_SP_KEY, newStatus.name());
                spe.commit();
            }
        }
    }

    // Broadcasts that the playlist could not be loaded
    private void broadcastNotLoadedPlaylist(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts an error together with the current status
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()
                + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Makes the loaded playlist the current one and broadcasts it
    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix()
                    + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    // Makes the expanded playlist the current one and broadcasts it
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix()
                    + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist changes before receivers are notified.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    // Broadcasts that the playlist was saved
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Marks the loader cancelled by setting its state directly and asks the expander to cancel;
     * the running job notices through their isCancelled checks.
     */
    private void cancelTasks() {
        if (mPlaylistFile != null) {
            mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null) {
            mPlaylistExpander.cancel();
        }
    }
}
