/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen in onHandleIntent by the intent's action string. CANCEL is caught earlier, in
 * onStartCommand, so it can flag a job that is already running. Each job records its progress
 * through setStatus, which keeps the status in a field and also commits it to private shared
 * preferences, so static helpers such as getStatus and isLoadingOrExpanding can read it from any
 * context. The loaded or expanded playlist is held in a static field, and outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name.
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

public class Audio119723_PlaylistManager extends IntentService
{

// *********************************************************************************************
// static members

	private static Playlist currentPlaylist = null;


// *********************************************************************************************
// instance members

	private LocalBroadcastManager broadcastManager;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread may be using it; each load and save creates a new one.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; load jobs check it after loading and expand jobs check it
	 * before expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Copy of the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


// *********************************************************************************************
// instance methods
	
	/**
	 * Constructor method for this class
	 */
	public Audio119723_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread.
		super(Audio119723_PlaylistManager.class.getSimpleName());
	}
	

	/**
	 * Create intent to load playlist from a file
	 * 
	 */
	static Intent createLoadIntent(Context context, String fileProvider)
	{
		Intent i = new Intent("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.LOAD",
						  		  null,
						  		  context,
						  		  Audio119723_PlaylistManager.class);
		i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", fileProvider);
		// A max age of 0 turns off the freshness check in loadPlaylist, whereas onHandleIntent
		// falls back to one day when this extra is absent.
		i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return i;
	}

	
	
	/**
	 * Load a playlist from a file and return a playlist 
	 * 
	 * @return Playlist - null if the file is stale, missing or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		PlaylistStatus errorStatus = null;
		Playlist returnValue = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// The time is taken before the read starts, so the file's age is measured against
				// the start of the load.
				long ageCheckTime = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!store.isCancelled() && !store.hasFailed())
				{
					// The file is stale when its timestamp lies in the future or is older than
					// maxAge. For example, with maxAge 86400000 and a timestamp 90000000 ms before
					// ageCheckTime, fileAge is 90000000, so STALE is recorded and null is
					// returned.
					long fileAge = ageCheckTime - store.timestamp;
					if (maxAge > 0)
					{
						if (fileAge < 0 || fileAge > maxAge)
						{
							setStatus(PlaylistStatus.STALE);
							return returnValue;
						}
					}
					returnValue = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent makes the playlist current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(returnValue);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{ 
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// If load() reports cancelled or failed without throwing, null is returned.
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		
		return returnValue;
	}
	

	/**
	 * Retrieve the status
	 * 
	 * @return PlaylistStatus - the recorded status
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		// Stays UNKNOWN when no status has been recorded yet.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences plSettings = 
						c.getSharedPreferences(
										"com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager",
										MODE_PRIVATE
											  );
		if (plSettings != null)
		{
			if (plSettings.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				returnValue = PlaylistStatus.valueOf(
						plSettings.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()
											));
			}
		}

		return returnValue;
	}


	/**
	 * Retrieve the prefix to be applied to action names
	 * 
	 * @return String - the prefix
	 */
	public static String getActionPrefix()
	{
		return "com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.";
	}


	/**
	 * Set the current playlist (does not save to file)
	 * 
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	
	/**
	 * Save a playlist to a file
	 * 
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to the
		// ERROR_SAVING path below.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(p);
			if (store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					// Returning here keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException e)
				{ 
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * Record the specified status
	 * 
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences plSettings =
						getSharedPreferences(
								"com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager",
												MODE_PRIVATE
											);
		if (plSettings != null)
		{
			SharedPreferences.Editor edit = plSettings.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Broadcast error info
	 * 
	 */
	private void broadcastError(String filename, String plId)
	{
		Intent i = new Intent();
		i.setAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last recorded, so callers set the error status before calling
		// this.
		i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (plId != null)
		{
			i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		broadcastManager.sendBroadcast(i);
	}

	
	/**
	 * Retrieve the current playlist
	 * 
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * Check for a current expand operation
	 * 
	 * @return boolean - true if an expand operation is running
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Check for a current load or expand operation
	 * 
	 * @return boolean - true if a load or expand operation is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus plStatus = getStatus(c);
		return plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Check for a current save or expand operation
	 * 
	 * @return boolean - true if a save or expand operation is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus plStatus = getStatus(c);
		return plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING;
	}
	
	
// *********************************************************************************************
// override/implement superclass/interface methods


	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// No job runs yet, so a busy status was left by a process that ended mid-job.
		if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
	}


	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A running save is left alone so that the file write can finish; only a load in a pending
		// or running state is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel(); 
		}
		super.onDestroy();
	}


	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist loadedPl = null;
			// Only LOAD, EXPAND and SAVE do work here; CANCEL and any other action fall through
			// with no effect.
			if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the file may be at most 86400000 ms (one day) old.
				long maxAgeMillis = intent.getLongExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPl = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag, including one on an expander left from an earlier expand,
					// turns the result into CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else 
					{
						if (loadedPl != null)
						{
							// successfully loaded a playlist
							if (loadedPl != null)
							{
								Intent i = new Intent();
								i.setAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on success, so a failed or
								// cancelled load keeps the previous one.
								setCurrentPlaylist(loadedPl);
								i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", loadedPl.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							i.setAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPl = getCurrentPlaylist();
				String currentPlId = (currentPl == null ? null : currentPl.id);
				if (currentPl != null)
				{
					// Absent ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id of 0.
					int filesId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with SAVE_AFTER_EXPANDING set,
					// savePlaylist is still called and records ERROR_SAVING; only an empty
					// filename turns saving off.
					boolean doSave = (!"".equals(filename));
					doSave = (doSave && intent.getBooleanExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
					Resources r = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist exPl = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					}
					else if (currentPl != null && (r = getResources()) != null)
					{
						expander = new Playlist.PlaylistExpander(
								currentPl.id,
								currentPl.name
											  );
						// The owner class name is copied from the current playlist so that the
						// expanded playlist keeps it.
						expander.ownerClassName = currentPl.ownerClassName;
						if (expander != null)
						{
							files = r.getStringArray(filesId);
							titles = r.getStringArray(titlesId);
							descriptions = r.getStringArray(descriptionsId);
							trackTypes = r.getStringArray(trackTypesId);
							// carry the current playlist's details over to the expanded one
							expander.description = currentPl.description;
							expander.category = currentPl.category;
							expander.author = currentPl.author;
							expander.source = currentPl.source;
							exPl = expander
								.expand(
									files,
									titles,
									descriptions,
									trackTypes
								  )
								.build();
						}
					}
					
					// Covers a cancel that arrives during expand or build.
					if (expander != null && expander.isCancelled())
					{ 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlId);
					}
					else if (exPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPl);
						if (exPl != null)
						{
							// successfully expanded the current playlist
							Intent i = new Intent();
							i.setAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast goes out,
							// so receivers that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(exPl);
							i.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", exPl.id);
							broadcastManager.sendBroadcast(i);
						}
						if (doSave)
						{
							// Saving runs after EXPANDED is recorded, so the final status becomes
							// SAVED or ERROR_SAVING.
							savePlaylist(exPl, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and no playlist id can
					// be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and rejects a null playlist or a null or empty
				// filename itself.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
				;
			}
		}
	}


	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(
				 Intent intent, 
				 int flags, 
				 int startId
							  )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, whereas onHandleIntent would see it only after the current job finishes.
			if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel(); 
				}
				// stopSelf asks for the service to be destroyed; the flags set above let the
				// running job see the cancel.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
