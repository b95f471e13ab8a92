package com.melnetra.baltimore98rockapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running load, expand and save requests one at a time on its worker thread; status
 * is mirrored into shared preferences so other components can poll it through the static isX
 * helpers.
 */
public class Audio119887_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.";

	/**
	 * The name of the shared preferences in which the status is kept.
	 */
	private static final String PREFERENCES_NAME = "com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager";
	
	/**
	 * An action specifying that a playlist should be loaded.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	/**
	 * An action specifying that files/items from resources should be added to the current playlist.
	 */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	/**
	 * An action specifying that the current playlist should be saved.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    
    /**
     * An action which cancels further loading, expanding, or saving.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Sent when a playlist has successfully been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when a playlist has not been loaded for some reason.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent when a playlist has successfully been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent when a playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent when an error occurs while loading, expanding or saving a playlist, or when it is cancelled.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * The filename of the playlist.
	 */
	private static final String EXTRA_FILENAME = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME";
	
	/**
	 * The identifier for the resources of media file objects/URIs.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The identifier for the resources of media file titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The identifier for the resources of media file descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The identifier for the resources of types for each media file.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * If true, any expanded playlist should be saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The number of milliseconds out-of-dateness after which a playlist should automatically be
	 * considered stale, and not be loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The status of the playlist manager.
	 */
	private static final String EXTRA_STATUS = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS";
	
	/**
	 * The identifier of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The Playlist.PlaylistLoader instance being used.
	 */
	private volatile Playlist.PlaylistLoader loader;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The Playlist.PlaylistExpander instance being used.
     */
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * The broadcast manager for this application.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True if the user cancelled the loading, expanding, or saving.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio119887_PlaylistManager() {
		super("Audio119887_PlaylistManager");
	}
	
	/**
	 * A convenience method that returns an intent that can be used to load a playlist using this
	 * service.
	 * @param context The context.
	 * @param filename The playlist filename.
	 * @return An intent that can be used to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so playlists built here
		// always load regardless of their timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from the file with the given filename.  If the saved file is older than
	 * the maximum age, it is considered stale and is not loaded.
	 * @param filename The filename of the playlist data file to load.
	 * @param maxAgeMillisecs The maximum age (in milliseconds) permitted.
	 * @return The playlist which was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so a slow load does not count against the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled or failed load leaves the playlist null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long diff = now - loader.timestamp;
					// Non-positive max age accepts any age; otherwise a timestamp in the future
					// (negative diff) is treated as stale, as is anything older than the limit.
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// reversing them would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The current status of the playlist manager.
	 * @param context The current context.
	 * @return The current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		// valueOf throws IllegalArgumentException if the stored name no longer matches a
		// PlaylistStatus constant.
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The prefix for various constants.
	 * @return The prefix.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

    /**
     * Sets the current playlist.
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the file with the given filename.
     * @param playlist The playlist to save.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty inputs fail with ERROR_SAVING and an error broadcast rather than reaching
        // the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The shared loader field is reused for saving, so onStartCommand's cancel also reaches an
        // in-progress save through it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
	/**
	 * Sets the status of the playlist manager, and stores it in the shared preferences.
	 * @param status The status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is on disk before the following
				// broadcast goes out and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error that occurred during a long-running task to other components of this
	 * application.
	 * @param filename The filename.
	 * @param playlistId The playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before this to report the
		// right failure kind.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Gets the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * Returns true if this service is expanding a playlist.
	 * @param context The current context.
	 * @return true if this service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if this service is loading or expanding a playlist.
	 * @param context The current context.
	 * @return true if this service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if this service is saving or expanding a playlist.
	 * @param context The current context.
	 * @return true if this service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// No job runs yet, so a busy status was left by a process that ended mid-job.
		if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish on destroy, while pending or running loads are marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
		final String action = intent.getAction();
        // Each action sets its in-progress status first, so the isX helpers report it even while
        // the work is still running.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel from onStartCommand can arrive while the load
            // runs.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent brIntent = new Intent();
                    brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    brIntent.putExtra(EXTRA_FILENAME, filename);
                    brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(brIntent);
                }
            } else {
                Intent brIntent = new Intent();
                brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                brIntent.putExtra(EXTRA_STATUS, status.name());
                brIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(brIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expanded = null;
            String id = null;
            if (playlist != null) {
                id = playlist.id;
                // Missing resource ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so saving can be requested with it;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander copies the id, item class and header fields of the current
                        // playlist so the expanded one keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        expander.ownerClassName = playlist.ownerClassName;
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] types = res.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.source = playlist.source;
                            expanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation during expansion is reported even if expand returned a playlist,
                // and nothing is published or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the playlist before expansion, while
                    // currentPlaylist and the broadcast use the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent brIntent = new Intent();
                        brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        brIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(brIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing, onStartCommand cancels.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because the worker thread is busy
        // with the request being cancelled; intents are queued behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Calling through still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
