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
 * An {@link IntentService} that loads, expands and saves playlists and notifies
 * the receivers of the app about the results using a {@link LocalBroadcastManager}.
 */
public class Audio256291_PlaylistManager extends IntentService {

	// Preferences name and key for saving the current playlist status
	private static final String PREF_NAME = "com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager";
	/**
	 * The whole PlaylistStatus is stored under this single key as its enum name.
	 */
	private static final String PREF_KEY = "STATUS";
	
	// IntentService actions
	/**
	 * Action for loading a playlist
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Action for expanding the current {@link Playlist}
	 */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * Action for manually saving the current {@link Playlist}
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * Action for cancelling the current expansion or load of a playlist
	 */
	public static final String ACTION_CANCEL =
			getPrefix() + "action.CANCEL";
	
	// Broadcast actions
	/**
	 * IntentService broadcasts this action when a playlist was successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * IntentService broadcasts this action when a playlist was <b>NOT</b> successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * IntentService broadcasts this action when a playlist was successfully saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * IntentService broadcasts this action when a playlist was successfully expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * IntentService broadcasts this action when loading, expanding or saving a playlist
	 * failed or was cancelled
	 */
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Broadcast extras
	/**
	 * A filename broadcast extra associated with the following broadcast actions:
	 * <ul>
	 * <li>{@link #BROADCAST_PLAYLIST_LOADED} (required)</li>
	 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED} (required)</li>
	 * <li>{@link #BROADCAST_PLAYLIST_SAVED} (required)</li>
	 * <li>{@link #BROADCAST_ERROR} (optional)</li>
	 * </ul>
	 */
	public static final String EXTRA_FILENAME = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME";	
	/**
	 * A {@link Playlist#id} broadcast extra associated with the following broadcast actions:
	 * <ul>
	 * <li>{@link #BROADCAST_PLAYLIST_LOADED} (required)</li>
	 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED} (required)</li>
	 * <li>{@link #BROADCAST_ERROR} (optional)</li>
	 * </ul>
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID";	
	/**
	 * A status broadcast extra associated with the following broadcast actions:
	 * <ul>
	 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED} (required)</li>
	 * <li>{@link #BROADCAST_ERROR} (required)</li>
	 * </ul>
	 */
	public static final String EXTRA_STATUS = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS";	
	// Intent keys
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Prefix of the action names of this service
	public static String getPrefix() {
		// Action names use this prefix, while the extras use a different package-based prefix, so
		// senders must use these constants rather than build the strings.
		return "com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.";
	}
	
	/**
	 * The currently loaded playlist. This can be null if this system has
	 * just started up and is loading the previously stored playlist or if
	 * there was an error loading one.
	 * @see Audio256291_PlaylistManager#getCurrentPlaylist()
	 */
	private static Playlist currentPlaylist;
	/**
	 * Returns the currently loaded playlist. This can be null if this system has
	 * just started up and is loading the previously stored playlist or if
	 * there was an error loading one.
	 * @return currentPlaylist, the currently loaded playlist
	 * @see #currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * The current playlist is static, so it outlives each service instance, which IntentService
	 * stops after its queue empties.
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}
	
	// Playlist loader/expander
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These are replaced on the worker thread and cancelled from the main thread in onStartCommand
	 * and onDestroy, so both fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Broadcast Manager to send results to the receivers of the app.
	 * @see #broadcastError(String, String)
	 * @see #broadcastPlaylistLoaded(String, Playlist)
	 * @see #broadcastPlaylistSaved(String)
	 * @see #broadcastPlaylistExpanded(Playlist)
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	// Miscellaneous constants
	public static final long A_DAY_IN_MILLISECS = 86400000L;

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audio256291_PlaylistManager() {
		super("Audio256291_PlaylistManager");
	}	

	/**
	 * Creates an Intent that loads the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Because this is an explicit intent for this service, ACTION_LOAD can stay private.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio256291_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static PlaylistStatus getStatus(ContextWrapper theContextWrapper) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs =
				theContextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains(PREF_KEY))) {
			String statusName =
					sharedPrefs.getString(PREF_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. The stored names come only from setStatus, so renaming a constant breaks
			// reading values saved under the old name.
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return playlistStatus;
	}
	
	/**
	 * This reads the persisted status, so it reflects the last step of any instance, including one
	 * that was killed while running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus playListStatus = getStatus(theContextWrapper);
		return ((playListStatus == PlaylistStatus.LOADING) ||
				(playListStatus == PlaylistStatus.EXPANDING));
	}	

	static boolean isSavingOrExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus playListStatus = getStatus(theContextWrapper);
		return ((playListStatus == PlaylistStatus.SAVING) ||
				(playListStatus == PlaylistStatus.EXPANDING));
	}	

	static boolean isExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus playListStatus = getStatus(theContextWrapper);
		return (playListStatus == PlaylistStatus.EXPANDING);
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
		// Cancel any pending load of the playlist unless it is being saved
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any pending expansion of the playlist
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The intent may be null when the system restarts the service, and that case is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent theIntent) {
		if (theIntent != null) {
			final String action = theIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is one day, so only files up to a day old
				// are accepted. createLoadIntent passes 0 to accept any age.
				final long maxAge = theIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY_IN_MILLISECS);
				if ((filename != null) && !("".equals(filename))) {
					Playlist thePlaylist = loadPlaylist(filename, maxAge);
					// This is checked after loadPlaylist returns, so a cancel that arrives during
					// the read suppresses both the loaded and not-loaded broadcasts.
					if (!(cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))) {
						if (thePlaylist != null) {
							// Tell listeners the playlist was loaded
							broadcastPlaylistLoaded(filename, thePlaylist);
						} else {
							// Loading the playlist failed or it was stale
							Intent failureIntent = new Intent();
							failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist last set: NOT_FOUND, STALE
							// or ERROR_LOADING.
							failureIntent.putExtra(EXTRA_STATUS, status.name());
							failureIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failureIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast cancellation
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist a previous LOAD made current. If no load has
				// succeeded, the request fails with ERROR_EXPANDING.
				Playlist thePlaylist = getCurrentPlaylist();
				if (thePlaylist != null) {
					String playlistId = thePlaylist.id;
					// Each resource id defaults to 0 when absent. Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so an EXPAND intent must
					// carry all four ids.
					final int filesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expanding. A null filename still
					// passes this test and is rejected by savePlaylist, which then broadcasts an
					// error.
					final boolean saveAfterExpanding = (!("".equals(filename)) &&
							theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					// Expand the current playlist
					if (!cancelled) {
						if (thePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
								expander.ownerClassName = thePlaylist.ownerClassName;
								if (expander != null) {
									final String[] filesArray =
											resources.getStringArray(filesResId);
									final String[] titlesArray =
											resources.getStringArray(titlesResId);
									final String[] descriptionsArray =
											resources.getStringArray(descriptionsResId);
									final String[] trackTypesArray =
											resources.getStringArray(trackTypesResId);
									// A local copy is used so that a cancel on the main thread
									// cannot swap the object between the setup lines and expand().
									Playlist.PlaylistExpander theExpander = expander;
									theExpander.title = thePlaylist.title;
									theExpander.description = thePlaylist.description;
									expandedPlaylist = theExpander.expand(filesArray,
											titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast cancellation
						broadcastError(null, thePlaylist.id);
						return;
					}
					// Cancellation during expand() is reported ahead of any result, so a cancelled
					// expansion is never broadcast as EXPANDED.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast cancellation
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the playlist that was expanded to the audio service
						AudioService.onPlaylistExpanded(thePlaylist);
						// Tell listeners the playlist was expanded
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving happens only after the EXPANDED broadcast, so listeners see the
						// expansion before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
				Playlist thePlaylist = getCurrentPlaylist();
				savePlaylist(thePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent theIntent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time on the worker thread. There, a CANCEL would only run after the load or
		// expansion it is meant to stop.
		if ((theIntent != null) && (ACTION_CANCEL.equals(theIntent.getAction()))) {
			cancelled = true;
			// Cancel any pending load of the playlist
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel any pending expansion of the playlist
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(theIntent, flags,
				startId);
	}

	/**
	 * The status is kept both in memory, for broadcasts, and in preferences, so the is...() checks
	 * work from outside this service.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		
		SharedPreferences sharedPrefs =
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_KEY, theStatus.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after this sees the new status.
				prefEditor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Read the playlist file; a positive maxAge rejects files older than that as stale
		Playlist thePlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading so that the time spent reading does not add to
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any file. Otherwise the age must lie in [0,
					// maxAge]. For example, with maxAge 86400000 a file modified 2 hours ago (age
					// 7200000) is FRESH. A file dated after now (negative age) is STALE.
					if ((!(maxAge > 0L)) || ((age >= 0L) && (age <= maxAge))) {
						thePlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(thePlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return thePlaylist;
	}
	
	private void savePlaylist(Playlist thePlaylist, String filename) {
		// Save the Playlist to a file
		if ((thePlaylist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on this writer
			// rather than on the last reader.
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Tell listeners the playlist was saved
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is read at send time, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);			
	}
	
	/**
	 * Makes the loaded Playlist the current one and broadcasts its loading
	 * @param filename	the name of the file from which the Playlist was loaded
	 * @param playList	the loaded Playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playList) {
		if (playList != null) {
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers calling
			// getCurrentPlaylist() see the playlist named in the broadcast.
			setCurrentPlaylist(playList);
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
			if (playList != null) {
				playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
			}
			broadcastManager.sendBroadcast(playlistIntent);
		}
	}
	
	/**
	 * Broadcasts that a Playlist was saved
	 * @param filename	the name of the file to which the Playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistIntent);
	}	

	/**
	 * Makes the expanded Playlist the current one and broadcasts its expansion
	 * @param playList	the expanded Playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playList) {
		if (playList != null) {
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are
			// notified.
			setCurrentPlaylist(playList);
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
			broadcastManager.sendBroadcast(playlistIntent);
		}
	}

}
