/*
 * Runs playlist loading, expanding and saving as jobs queued on one background worker thread,
 * choosing the job by intent action, and reports each outcome as a local broadcast. Each job
 * persists its progress as a status name in shared preferences, so the static query methods can
 * read it from any context without a service instance. A successful load or expand replaces a
 * static current playlist, which expand and save then read, so a load, an expand or
 * setCurrentPlaylist must come first. Cancel requests skip the queue in onStartCommand and flag
 * the running loader or expander directly.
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

public class Audio119889_PlaylistManager extends IntentService {
	
	/**
	 * Created in onCreate; every broadcast goes through it and stays inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set true only by a cancel request in onStartCommand and never reset here, so afterwards
	 * every load or expand this instance handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status given to setStatus; volatile because the worker thread
	 * writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in a field, as is the expander below, so onStartCommand and onDestroy on the main
	 * thread can cancel the job the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives any one service instance; replaced after each successful load and
	 * each successful expand.
	 */
	private static Playlist currentPlaylist;
	
	private final static String BASE_NAME = "com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager"; // Shared preferences name and action prefix
	
	private final static String EXTRA_BASE_NAME = "com.melnetra.baltimore98rockapp.PlaylistManager"; // Extras prefix
	
	static final String STATUS_KEY = "STATUS";
	
	// Intent actions
	//
	private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * ACTION_PLAYLIST_SAVE_ERROR is sent for every failed or cancelled job, not only saves, and
     * its status extra tells which.
     */
    private static final String ACTION_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_SAVE_ERROR = BASE_NAME + ".broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	public Audio119889_PlaylistManager() {
		super("Audio119889_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio119889_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load fails, is cancelled, finds no file or
	 * finds a stale playlist; every null case except cancellation sets a status that
	 * onHandleIntent passes on in its not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				long loadTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A failed load is marked here and then leaves through the early return below with
				// a null result.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					
					// The load has been cancelled or has failed
					
					return playlist;
				}
				
				// Example: with maxAgeMillis 60000 and a timestamp 90000 ms before loadTime, the
				// age 90000 exceeds the limit, so the result is STALE; a timestamp later than
				// loadTime gives a negative age, also treated as stale.
				long playlistAge = loadTime - loader.timestamp;
				
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					
					// Playlist is stale
					
					setStatus(PlaylistStatus.STALE);
					
					return playlist;
				}
				
				// Build and return the playlist
				
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// The audio service hears of the playlist before onHandleIntent makes it current
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				
				// FileNotFoundException has to be caught before IOException, its superclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Reads the last status stored in the shared preferences
	//
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when no job has stored a status yet; the stored value is an enum
		// constant name written by setStatus.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			
			String playlistStatusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			
			playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
		}
		
		return playlistStatus;
	}
	
	public static String getPrefix() {
		
		// The base name plus a dot is the start of every action and broadcast action string
		// declared here.
		return BASE_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename, or sets ERROR_SAVING
	 * and sends an error broadcast when the playlist is null, the filename is null or empty, or
	 * the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Storing this loader in the field makes it visible to onDestroy, which leaves it running
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			
			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that we saved the playlist and the filename
				
				Intent playlistSaved = new Intent();
		        
				playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
		        
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		        
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
        		
				broadcaster.sendBroadcast(playlistSaved);
			}
			catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value
     * from any component.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	
    	status = playlistStatus;
    	
    	// Store the status in a shared preference
    	
		SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(STATUS_KEY, playlistStatus.name());
				
				editor.commit();
			}
		}	
    }
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(ACTION_PLAYLIST_SAVE_ERROR);
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reads the status field, so callers must set the status before calling this; filename and
		// playlist id are added only when non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = getStatus(context);
		
		// EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
		// both return true.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = getStatus(context);
		
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Perform some initialisation.
	 * 
	 */
	@Override
	public void onCreate() {
    	
		super.onCreate();
    	
    	// Create a broadcaster
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    	// No job runs yet, so a busy status was left by a process that ended mid-job.
    	if (isLoading(this) || isSaving(this)) setStatus(PlaylistStatus.UNKNOWN);
	}
	
	/**
	 * Perform some tidying up.
	 * 
	 */
	@Override
	public void onDestroy() {
		
		// A pending or running loader is marked cancelled unless a save is under way, which is
		// left to finish; an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This is called on a background thread, so we can take our time.
	 * When finished, we use the broadcaster to send an intent.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// The default applies only when the extra is absent; createLoadIntent always sets 0,
			// which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			// Load the playlist
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is tested before the null result, so a cancelled load reports
			// CANCELLED_LOADING through the error broadcast instead of PLAYLIST_NOT_LOADED; an
			// expander left cancelled by an earlier job also counts here.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				
				// The load has been cancelled
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
			}
			else if (playlist == null) {
				
				// The load failed
    			
    			Intent playlistNotLoaded = new Intent();
		        
    			playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        
    			playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		        
    			// Carries the status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING,
    			// so receivers can tell why the load gave nothing.
    			playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
    			
    			playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        		
    			broadcaster.sendBroadcast(playlistNotLoaded);
			}
			else {
				
				// The load was successful 
    			
				if (playlist != null) {
					
	    			Intent playlistLoaded = new Intent();
			        
	    			playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
			        
	    			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			// Made current before the broadcast goes out, so a receiver calling
	    			// getCurrentPlaylist gets this playlist.
	    			Audio119889_PlaylistManager.setCurrentPlaylist(playlist);
			        
	    			playlistLoaded.putExtra(EXTRA_FILENAME, filename);
	    			
	    			playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        
	    			broadcaster.sendBroadcast(playlistLoaded);
				}
			}
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = Audio119889_PlaylistManager.getCurrentPlaylist();
			
			Playlist expandedPlaylist = null;
			
			// Captured up front for the cancellation and error broadcasts below; null when no
			// playlist is current.
			String id = playlist != null ? playlist.id : null;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Example: a missing filename gives null, and "".equals(null) is false, so with the
			// flag set savePlaylist still runs and reports ERROR_SAVING; only an empty filename
			// turns saving off here.
			boolean saveAfterExpanding = 
					(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (playlist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			else if (cancelled) {
				
				// The load has been cancelled
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlist.id);
				return;
			}
			else {
				
				Resources appResources = getResources();
				
				if (appResources != null) {
					
					// Build a minimal playlist
					
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					// The expander sits in the field before the long expand call so a cancel
					// arriving meanwhile can reach it; id, name, owner class, description, author,
					// category and artwork come from the current playlist, the items from the four
					// string-array resources.
					expander.ownerClassName = playlist.ownerClassName;
					
					if (expander != null) {
						
						// Recreate the properties from the existing playlist
						
						String[] files = appResources.getStringArray(filesResId);
						
						String[] titles = appResources.getStringArray(titlesResId);
						
						String[] descriptions = appResources.getStringArray(descriptionsResId);
						
						String[] trackTypes = appResources.getStringArray(trackTypesResId);
						
						expander.description = playlist.description;
						
						expander.author = playlist.author;
						
						expander.category = playlist.category;
						
						expander.artwork = playlist.artwork;
						
						// Build the full list of items from the lists of files and descriptions
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked before the result, so a cancel during the expand reports CANCELLED_EXPANDING
			// even when a playlist was built.
			if (expander != null && expander.isCancelled()) {
				
				// The load has been cancelled
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, id);
				
				return;
			}
			
			if (expandedPlaylist != null) {
				
				// EXPANDED is set before the broadcast and before any save, which then moves the
				// status on to SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					
	    			Intent playlistExpanded = new Intent();
			        
					playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
				        
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				        
		    		Audio119889_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		    			
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        
					broadcaster.sendBroadcast(playlistExpanded);
				}
				
				if (saveAfterExpanding) {
					
					// Save the expanded playlist
					
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, id);
			}
			
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(Audio119889_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			
			return;
		}
		
		// The cancel was already acted on in onStartCommand; the queued copy only needs to be
		// consumed here.
		if (ACTION_CANCEL.equals(action)) {
			
			return;
		}
	}
	
	/**
	 * Handles the cancel action as soon as it arrives.
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as each intent arrives, before it waits in the worker queue
		// behind any running job, which is why cancellation is handled here rather than in
		// onHandleIntent.
		if (intent != null) {
			
			String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
				
				// Flag that the load should be cancelled
				
				cancelled = true;
				
				if (loader != null) {
				
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, cancel included, is handed on to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
