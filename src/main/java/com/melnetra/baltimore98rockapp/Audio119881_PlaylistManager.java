/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. The
 * latest playlist is kept in a static field, and each outcome is reported as a local broadcast
 * whose action starts with the action prefix. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can ask isLoading,
 * isExpanding or isSaving without binding to the service. Cancel requests are handled in
 * onStartCommand on the main thread, so they can flag the loader or expander while onHandleIntent
 * is still busy. Expand and save read the current playlist, so a successful load or
 * setCurrentPlaylist must come first.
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

public class Audio119881_PlaylistManager extends IntentService {

	/**
	 * Set by a successful load or expand and by setCurrentPlaylist; expand and save read it.
	 */
	private static Playlist currentPlaylist;

	final static private String ACTION_LOAD = "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.LOAD";
	final static private String ACTION_EXPAND = "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.EXPAND";
	final static private String ACTION_SAVE = "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.SAVE";
	final static private String ACTION_CANCEL = "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.CANCEL";

	final static private String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	final static private String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	final static private String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	final static private String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	final static private String BROADCAST_ERROR = "broadcast.ERROR";

	final static private String EXTRA_STATUS = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS";
	final static private String EXTRA_FILENAME = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME";
	final static private String EXTRA_FILES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID";
	final static private String EXTRA_TITLES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID";
	final static private String EXTRA_DESCRIPTIONS_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static private String EXTRA_TRACK_TYPES_RES_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static private String EXTRA_MAX_AGE_MILLISECS = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static private String EXTRA_PLAYLIST_ID = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID";
	final static private String EXTRA_SAVE_AFTER_EXPANDING = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	final private static String PACKAGE = "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager";
	final private static String STATUS = "STATUS";

	/**
	 * Mirrors the last setStatus call; onDestroy reads it on the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for whichever load or save ran last, so cancel and onDestroy on the main
	 * thread can reach the worker's object.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set by a cancel request on the main thread; the worker checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio119881_PlaylistManager() {
		super("Audio119881_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the max age is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio119881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load fails, is cancelled, is stale or throws, with the status set to
	 * match; only a fresh load notifies AudioService. The time is read before loading, so the
	 * load's own duration does not count toward the age. For example, with a max age of 86400000
	 * and a file stamped 90000000 ms ago, the age exceeds the limit and the result is STALE. A
	 * timestamp in the future gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load leaves the status at LOADING here; onHandleIntent turns it into
				// CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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

	/**
	 * Gives UNKNOWN when nothing is stored; a stored name that is not an enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PACKAGE, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio119881_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio119881_PlaylistManager.currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		boolean isLoading = (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
		return isLoading;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		boolean isExpanding = (playlistStatus == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving too, since an expand can end in a save.
		boolean isSaving = (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// No job runs yet, so a busy status was left by a process that ended mid-job.
		if (isLoading(this) || isSaving(this)) setStatus(PlaylistStatus.UNKNOWN);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier job is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, where a cancel
		// matches no action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean done = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, whereas createLoadIntent passes 0, which
				// means no limit.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel can arrive as the flag or directly on the loader or expander state,
					// so all three are checked.
					boolean userCancelled = (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()));
					if (userCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						done = true;
					}
					if (!done) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							done = true;
						}
					}
					if (!done) {
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-job.
				final Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					final String existingId = existingPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String previousFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename always turns saving off; a null filename keeps the extra,
					// and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(previousFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						if (existingPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the id, name, owner, description, author and
								// artwork, so the expanded playlist keeps the same identity; the
								// four resource arrays are passed side by side.
								playlistBuilder = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
								playlistBuilder.ownerClassName = existingPlaylist.ownerClassName;
								if (playlistBuilder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistBuilder.description = existingPlaylist.description;
									playlistBuilder.author = existingPlaylist.author;
									playlistBuilder.artwork = existingPlaylist.artwork;
									expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The expander may have been cancelled from the main thread while it was
					// expanding.
					boolean userCancelled = (playlistBuilder != null && playlistBuilder.isCancelled());

					if (userCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingId);
						done = true;
					}

					if (!done) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(existingPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread after the broadcast, so the
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, previousFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Wraps the playlist in a loader stored in playlistFile, so onDestroy sees that a save is
	 * running. A null or empty argument, or an IOException, ends in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean done = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					done = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before the job's next step and
	 * for readers in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PACKAGE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status so receivers can tell a cancel from a failure; the filename and
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
