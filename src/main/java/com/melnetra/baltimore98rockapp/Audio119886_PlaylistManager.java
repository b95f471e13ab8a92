/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast. Every
 * status change goes both to a volatile field and to a private SharedPreferences file, so the
 * static query methods can read it from any component without reaching this instance. The loaded
 * or expanded playlist is held in a static field that later EXPAND and SAVE intents read. A CANCEL
 * intent is acted on in onStartCommand on the main thread: it flags the running loader or expander
 * and stops the service, and each handler checks those flags after its step returns.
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

public class Audio119886_PlaylistManager extends IntentService{

    /**
     * Prefix for actions and broadcast names; getPackagePrefix exposes it to receivers that build
     * filters.
     */
    private static final String PACKAGE_PREFIX = "com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.";

    // Intent extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.melnetra.baltimore98rockapp.PlaylistManager.";

    /**
     * Preferences file whose single "STATUS" key holds a PlaylistStatus name, so the last status
     * outlives this service instance.
     */
    private static final String PREFS_NAME = "com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager";

    public static final String INTENT_ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";

    public static final String INTENT_ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";

    public static final String INTENT_ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";

    public static final String INTENT_ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    public static final String INTENT_EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    public static final String INTENT_EXTRA_FILES_RESID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String INTENT_EXTRA_TITLES_RESID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String INTENT_EXTRA_DESCRIPTIONS_RESID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String INTENT_EXTRA_TRACKTYPES_RESID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String INTENT_EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String INTENT_EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it is shared by every instance and by callers; it is set by setCurrentPlaylist
     * and by the loaded and expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onHandleIntent reassigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread; savePlaylist also reuses it for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent; nothing in this class sets it back to false, so it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, sent in error and not-loaded broadcasts and checked by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio119886_PlaylistManager(){
        // The name passed to IntentService names its worker thread.
        super(Audio119886_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any file that reads without error
     * is accepted; without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent result = null;
        result = new Intent(INTENT_ACTION_LOAD, null, context, Audio119886_PlaylistManager.class);
        result.putExtra(INTENT_EXTRA_FILENAME, filename);
        result.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only if the load neither failed nor was cancelled and the file is young
     * enough; it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. After a cancel it returns null and
     * leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs){
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null){
            try {
                long start = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())){
                    // Age is measured from before the load starts. For example, with a max age of
                    // 3,600,000 and a timestamp 7,200,000 ms older than start, the check fails and
                    // the status becomes STALE.
                    long age = start - loader.timestamp;
                    // A negative age, meaning a timestamp later than start, is rejected unless the
                    // max age is 0 or less.
                    if (max_age_millisecs <= 0 || (0 <= age && age <= max_age_millisecs)){
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Reads the persisted status, so it works from any ContextWrapper and returns UNKNOWN when the
     * key is absent. valueOf throws IllegalArgumentException for text that is not a constant name;
     * setStatus only writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if  (prefs != null){

            if (prefs.contains("STATUS")){
                result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPackagePrefix(){
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * EXPANDING matches both helpers below as well, because an expand job can go on to save when
     * save_after_expanding is set.
     */
    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING ;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws IOException, it ends with ERROR_SAVING and an error broadcast that carries the
     * filename. On success it sets SAVED and sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename){
        if (p != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Replacing this.loader means onDestroy must know a save is running, which is why it
            // checks for SAVING before cancelling the loader.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null){
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(INTENT_EXTRA_FILENAME, filename);

                this.localBroadcastManager.sendBroadcast(intent);

                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus){
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so receivers can tell which step failed; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        android.content.Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
        if (filename != null){
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (id != null){
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, id);
        }

        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before any intent is handled.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // No job runs yet, so a busy status was left by a process that ended mid-job.
        if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
    }

    @Override
    public void onDestroy() {
        // While SAVING, this.loader is the one writing the file, so it is left alone; otherwise a
        // pending or running load is flagged CANCELLED.
        if (this.status != PlaylistStatus.SAVING){
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())){
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())){
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action; IntentService delivers intents here one after another, so jobs
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86,400,000 ms (24 hours);
                // createLoadIntent passes 0 to turn the check off.
                final long max_age_millisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)){
                    Playlist p = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked first, so a cancelled job reports CANCELLED_LOADING
                    // even if a playlist came back; a cancelled expander left over from an earlier
                    // job also counts.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null){
                        broadcastPlaylistLoaded(filename, p);
                    } else {
                        // The status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) goes
                        // out in this broadcast as the reason.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename fails before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null){
                    // The id is kept so that error broadcasts name the playlist being expanded.
                    String reusedPlaylistId = currentPlaylist.id;
                    // All four ids must name string-array resources; each defaults to 0 when the
                    // extra is absent.
                    final int files_res_id = intent.getIntExtra(INTENT_EXTRA_FILES_RESID, 0);
                    final int title_res_id = intent.getIntExtra(INTENT_EXTRA_TITLES_RESID, 0);
                    final int desc_res_id = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RESID, 0);
                    final int tracktype_res_id = intent.getIntExtra(INTENT_EXTRA_TRACKTYPES_RESID, 0);
                    final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A null filename passes this test because null is not equal to "", and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save_after_expanding =
                            !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,false);

                    Playlist result = null;
                    // Checks for a cancel that arrived before the expansion starts.
                    if (this.cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null){
                        Resources resources = getResources();
                        if (resources != null){
                            // The expander copies id, name, owner class, author, description and
                            // artwork from the current playlist; tracks come from the four arrays,
                            // passed as files, titles, descriptions and track types.
                            this.expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.name);
                            this.expander.ownerClassName = currentPlaylist.ownerClassName;

                            if (this.expander != null){
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(title_res_id);
                                String[] descriptions = resources.getStringArray(desc_res_id);
                                String[] trackTypes = resources.getStringArray(tracktype_res_id);
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.artwork = currentPlaylist.artwork;
                                result = this.expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander gives CANCELLED_EXPANDING whatever the result was.
                    if (this.expander != null && this.expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, reusedPlaylistId);

                    } else if (result != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the local playlist from before the expansion;
                        // broadcastPlaylistExpanded then replaces the static field with result.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(result);
                        if (save_after_expanding){
                            savePlaylist(result, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, reusedPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which also covers the save
                // that follows an expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Do nothing. The onStartCommand() will set the cancelled flag and stop itself.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
     * job is still running. super still queues the CANCEL intent, and onHandleIntent ignores it.
     * stopSelf() leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)){
                this.cancelled = true;
                if (this.loader != null){
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null){
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Storing p in the static field lets later EXPAND and SAVE intents use it; the broadcast
     * carries the filename and playlist id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist p){
        if (p != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why no playlist was produced.
     */
    private void broadcastPlaylistNotLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the current playlist with the expanded result, so a later SAVE writes the expanded
     * version.
     */
    private void broadcastPlaylistExpanded(Playlist p){
        if (p != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

}
