/*
 * Background job queue for playlists: LOAD reads a saved playlist file, EXPAND builds a full
 * playlist from string-array resources, and SAVE writes the current one back. IntentService runs
 * these one at a time on its worker thread, while CANCEL is acted on in onStartCommand on the main
 * thread so it can reach a job already running. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, which the static getStatus helpers read, and reports its
 * outcome as a local broadcast. The static currentPlaylist is set by LOAD and EXPAND and read by
 * EXPAND and SAVE, so those two need a playlist loaded or set first.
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

public class Audio119407_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while jobs write it on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander most recently started by a job, kept so a cancel or onDestroy on the
	 * main thread can stop them; savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;

	/**
	 * Prefix for actions, broadcasts and, without its final dot, the preferences file name; the
	 * extra keys use a different literal prefix and must be matched exactly as written.
	 */
	public static String getPrefix () {
		return "com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.";
	}

	static Intent createLoadIntent (final Context context, final String fn) {
		final Intent i = new Intent(getPrefix() + "action.LOAD", null, context, Audio119407_PlaylistManager.class);
		i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", fn);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent never ends as STALE.
		i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	static PlaylistStatus getStatus (final ContextWrapper context) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		// The trailing dot is stripped so the name matches the file setStatus writes. A stored
		// string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
		final SharedPreferences p = context.getSharedPreferences(getPrefix().replaceFirst("\\.$", ""), MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				r = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return r;
	}

	static boolean isExpanding (final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding (final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist () {
		return Audio119407_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist (final Playlist playlist) {
		Audio119407_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio119407_PlaylistManager () {
		super("Audio119407_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// No job runs yet, so a busy status was left by a process that ended mid-job.
		if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
	}

	@Override
	public int onStartCommand (final Intent i, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a job still
		// running on the worker thread; super still queues the intent, and onHandleIntent then
		// ignores it.
		if (i != null) {
			final String action = i.getAction();
			if ((Audio119407_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	public void onDestroy () {
		// While status is SAVING the loader's state is left unchanged; any other pending or
		// running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (final Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio119407_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				String fn = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty name ends with ERROR_LOADING and an error broadcast that has
				// no FILENAME extra.
				if (fn == null || "".equals(fn)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fn, null);
				} else {
					playlist = this.loadPlaylist(fn, maxAge);

					// Cancellation is checked in three places: the CANCEL flag, the loader's own
					// state, and an expander left over from an earlier EXPAND job.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							Intent b = new Intent();
							b.setAction(Audio119407_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							Audio119407_PlaylistManager.currentPlaylist = playlist;
							b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", fn);
							b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(b);
						} else {
							Intent b = new Intent();
							b.setAction(Audio119407_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", this.status.name());
							b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", fn);
							this.broadcastManager.sendBroadcast(b);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fn, null);
					}
				}
			} else
			if ((Audio119407_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				playlist = Audio119407_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Saved before expanding so the error broadcasts can name the playlist even
					// when expandPlaylist returns null.
					String currentPlaylistId = playlist.id;
					boolean savePlaylist = false;

					// Missing extras default to 0, and expandPlaylist passes that value straight
					// to getStringArray.
					int filesId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fn = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");

					// A null name also reaches this branch; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fn)) {
						savePlaylist = intent.getBooleanExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrived before this job started ends it here without
					// expanding.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						playlist = this.expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
					}

					// The expander's cancelled flag takes priority over a non-null result, so a
					// cancelled expansion is never published.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(Audio119407_PlaylistManager.getCurrentPlaylist());

						Intent b = new Intent();
						b.setAction(Audio119407_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast is
						// sent, so receivers calling getCurrentPlaylist get the expanded version.
						Audio119407_PlaylistManager.currentPlaylist = playlist;
						b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(b);

						// Saving starts only after the EXPANDED broadcast, so that broadcast
						// precedes any SAVED or ERROR broadcast from the save.
						if (savePlaylist) {
							this.savePlaylist(playlist, fn);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else
			if ((Audio119407_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				playlist = Audio119407_PlaylistManager.getCurrentPlaylist();
				String fn = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
				// savePlaylist itself handles a null current playlist or name, ending with
				// ERROR_SAVING.
				this.savePlaylist(playlist, fn);
			} else
			if ((Audio119407_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when loading succeeded and the file is fresh enough; every other
	 * path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist (final String fn, final long lastReadExpireTime) {
		Playlist r = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) try {
			// Captured before loading, so age is measured from the start of this job. Example: a
			// maximum age of 86400000 with a timestamp 90000000 ms earlier gives STALE; a
			// timestamp later than now gives a negative age, which is also STALE.
			long now = System.currentTimeMillis();
			this.loader.load(this, fn);
			if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled()) {
				return r;
			} else
			if (this.loader.hasFailed()) {
				return r;
			} else {
				long age = now - this.loader.timestamp;
				if (lastReadExpireTime > 0 && (age < 0 || age > lastReadExpireTime)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					r = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(r);
				}
			}
		} catch (FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return r;
	}

	/**
	 * Builds a new playlist from four parallel string arrays, copying id, name, owner class,
	 * description, category and artwork from the given one. Every id must name a string-array
	 * resource, because getStringArray otherwise throws Resources.NotFoundException, which this
	 * method does not catch.
	 */
	private Playlist expandPlaylist (final Playlist playlist, final int files, final int titles, final int descriptions, final int trackTypes) {
		Playlist r = null;
		Resources resources = this.getResources();
		if (resources != null) {
			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			this.expander.ownerClassName = playlist.ownerClassName;
			if (this.expander != null) {
				String[] fs = resources.getStringArray(files);
				String[] ts = resources.getStringArray(titles);
				String[] ds = resources.getStringArray(descriptions);
				String[] tstrs = resources.getStringArray(trackTypes);

				this.expander.description = playlist.description;
				this.expander.category = playlist.category;
				this.expander.artwork = playlist.artwork;
				r = this.expander.expand(fs, ts, ds, tstrs).build();
			}
		}
		return r;
	}

	/**
	 * The fresh loader also becomes this.loader, so onDestroy sees it and, with status SAVING,
	 * leaves it alone. Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or
	 * empty name, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist (final Playlist playlist, final String fn) {
		if (playlist != null && fn != null && !"".equals(fn)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fn);
				this.setStatus(PlaylistStatus.SAVED);
				Intent b = new Intent();
				b.setAction(Audio119407_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", fn);
				this.broadcastManager.sendBroadcast(b);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fn, null);
	}

	/**
	 * Sends the current status name, so callers must set the failing status first; FILENAME and
	 * PLAYLIST_ID are added only when not null.
	 */
	private void broadcastError (final String fn, final String playlistId) {
		Intent b = new Intent();
		b.setAction(Audio119407_PlaylistManager.getPrefix() + "broadcast.ERROR");
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", this.status.name());
		if (fn != null) {
			b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", fn);
		}
		if (playlistId != null) {
			b.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(b);
	}

	/**
	 * The field serves this instance, while the preferences copy serves getStatus elsewhere and
	 * outlives the process, which onCreate relies on. commit writes synchronously, so the status
	 * is stored before any broadcast that follows.
	 */
	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences p = this.getSharedPreferences(getPrefix().replaceFirst("\\.$", ""), MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

}
