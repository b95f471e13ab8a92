/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file with an optional age limit, expanding the current playlist from four string-array
 * resources, and saving a playlist to a file. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in a volatile field and commits it to private SharedPreferences, so the static
 * getStatus and is* helpers can read it from any ContextWrapper. Results go out as local
 * broadcasts. The static currentPlaylist passes work between jobs: a load or an expansion replaces
 * it, and expand and save read it. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker is still busy.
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
 * As an IntentService it handles each started intent in turn on a single worker thread and stops
 * once the queue is empty, so the instance fields below last only as long as this instance.
 */
public class Audio119727_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status, and is the prefix for the action and
     * broadcast names.
     */
    private static final String PREFIX = "com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.melnetra.baltimore98rockapp.PlaylistManager.extra";
    /**
     * An action you can call to load a playlist.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    /**
     * The name of the file to be saved or loaded.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * The maximum age in milliseconds of a playlist to be allowed to be loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    /**
     * Static so it outlives each service instance; it is set by the loaded and expanded broadcasts
     * and by setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the stored status; volatile because onDestroy reads it on the main thread while jobs
     * write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read by the worker; it is never cleared, so
     * any load or expand job this instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Retrieve the status
     *
     * @return the PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value that setStatus committed to the same preferences file, so it gives the
        // last job step even from another component or after the process restarted; with no stored
        // key the result stays UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences perfs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);

        if (perfs != null  &&  perfs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(perfs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audio119727_PlaylistManager() {
        super("Audio119727_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast helper runs; onCreate always runs before the first
        // queued intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // No job runs yet, so a busy status was left by a process that ended mid-job.
        if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports the job while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A missing or empty name fails before any loader is made; when the name is null
                // the error broadcast carries no filename extra.
                if ( filename == null || "".equals(filename)) {
                    // Error: need a non-blank filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null on cancel, loader failure, missing file, IO error or stale data;
                // the status it leaves tells which.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked before the null test so a cancel replaces whatever status loadPlaylist
                // stored.
                if (cancelled  ||  loader != null && loader.isCancelled()  ||  expander != null && expander.isCancelled()) {
                    // Cancelled:
                    PlaylistStatus status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast whether or not we successfully loaded a playlist.
                if (playlist != null) {
                    // This broadcast also makes the loaded playlist the current one.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole job works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    // ERROR: No current playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when absent; callers must pass real string-array
                // ids, since each is read with getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String m3uFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The flag is forced off only for an empty filename; a null filename still reads
                // it, and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(m3uFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                : false;
                final Resources res;

                // A cancel that arrived before this point ends the job before any resources are
                // read.
                final boolean isCancelled = cancelled;

                if (isCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null  &&  (res = getResources()) != null) {
                    // Kept in the field, not a local, so onStartCommand and onDestroy can cancel
                    // it while expand runs.
                    expander =
                            new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                    expander.ownerClassName = playlistToExpand.ownerClassName;

                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        // Copies the descriptive fields from the source playlist so the built
                        // playlist keeps them along with the id, name and owner class set above.
                        expander.title = playlistToExpand.title;
                        expander.author = playlistToExpand.author;
                        expander.description = playlistToExpand.description;
                        expander.category = playlistToExpand.category;
                        // Expand the playlist.
                        expandedPlaylist =
                                expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }

                // A cancel during expansion wins even when a playlist was built, so nothing is
                // broadcast as expanded and no save follows.
                if (expander != null  &&  expander.isCancelled()) {
                    // ERROR: Playlist expansion was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Stored before the broadcast so receivers that call getStatus see EXPANDED;
                    // AudioService gets the playlist as it was before expansion, while the
                    // broadcast makes the expanded one current.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    broadcastPlaylistExpanded(expandedPlaylist);
                } else {
                    // ERROR: Unable to expand Playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Runs in the same worker pass, so the status moves on from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    // Save the newly expanded playlist.
                    savePlaylist(expandedPlaylist, m3uFilename);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a blank name ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * savePlaylist reuses this field for the loader that writes the file, which is why onDestroy
     * leaves it alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Package-visible so other classes can build save, cancel and expand intents; load intents
     * come from createLoadIntent.
     */
    static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
    /**
     * Added to every broadcast, and an intent filter matches only if it lists each category of the
     * intent, so receivers must accept this one.
     */
    private static final String BROADCAST_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio119727_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age loads;
        // the one-day default applies only to intents built without this extra.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Attempts to load and return a Playlist with the given filename from the device.
     * @param filename - Input: name of file from which to load Playlist
     * @param maxAgeMillis - Input: maximum age in milliseconds allowed for the Playlist
     * @return the new Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so a cancel from onStartCommand or onDestroy can reach it during load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not add to the computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING here; onHandleIntent then stores
                // CANCELLED_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (loader.isCancelled()  ||  loader.hasFailed()) {
                    return playlist;
                }

                final long dateDifference = now - loader.timestamp;

                // A timestamp in the future also counts as stale. Example: with the one-day limit
                // of 86400000 ms, a file written 25 hours earlier gives a difference of 90000000,
                // which is over the limit, so STALE is stored and null returned.
                if (maxAgeMillis > 0  &&
                        (dateDifference < 0  ||  dateDifference > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is stored and AudioService told only after the playlist is built;
                // currentPlaylist is set later, in broadcastPlaylistLoaded.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the Status
     */
    private void setStatus(final PlaylistStatus status) {
        // Sets the field first, then commits synchronously so the stored value is written before
        // the next step, such as a broadcast, lets others read it.
        this.status = status;
        SharedPreferences.Editor editor = null;
        SharedPreferences perfs = getSharedPreferences(PREFIX, MODE_PRIVATE);

        if (perfs != null) {
            editor = perfs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The loader is cancelled by setting its state directly, as onStartCommand does, while the
     * expander has its own cancel method.
     */
    @Override
    public void onDestroy() {
        // Attempt to clean up and kill any PlaylistLoader or PlaylistExpander that may be in progress.
        // But skip this if we're saving.
        if (status != PlaylistStatus.SAVING  &&
                loader != null  &&  (loader.isPending()  ||   loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null  &&
                (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * These helpers read the stored status, so they work from any component with a ContextWrapper,
     * not only from inside this service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel can reach a job the worker is
     * already running; the cancel intent still goes to super and is queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the case where we're just being asked to stop.
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
            // Stop whatever we're doing:
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id asks the service to stop now, even with other intents
            // still queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a blank name is rejected before SAVING is stored or any loader is
        // made.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader that does the writing, replacing whatever loader the
        // field held.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast so receivers that read the status see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast intent to let anyone know we've finished saving a playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast intent to let anyone know there was an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        // Reads the status field, so each caller stores the matching error or cancel status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // The filename and playlist id are optional extras, left out when null.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast intent to let anyone know we've finished loading a playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        // Replacing currentPlaylist before sending means receivers can find the new playlist
        // through getCurrentPlaylist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast intent to let anyone know we've expanded a playlist.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers hear of it.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the loaded broadcast, this leaves currentPlaylist unchanged and sends the status so
     * receivers can tell stale from missing or failed.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
