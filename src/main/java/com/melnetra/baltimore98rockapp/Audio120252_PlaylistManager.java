/*
 * Runs playlist jobs for the app as an IntentService, handling queued LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread. Each job writes its progress to shared preferences
 * through setStatus, so the static is...() helpers can report it without a service instance. It
 * announces results with local broadcasts and keeps the loaded or expanded playlist in a static
 * field that other code reads and replaces. EXPAND works on whatever LOAD or setCurrentPlaylist
 * left there. CANCEL is handled in onStartCommand on the main thread, which sets a flag and
 * cancels the loader or expander that the worker may be using.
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

public class Audio120252_PlaylistManager
extends IntentService
{
   /**
    * Every broadcast action is built from the shared prefix, so BROADCAST_ERROR is the prefix
    * followed by "broadcast.ERROR".
    */
   private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
     "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
     "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
     "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
     "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   
   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Held in fields so onStartCommand and onDestroy can cancel a load or expansion still running
    * on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so the playlist outlives each service instance and is shared with callers of
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only in onStartCommand and never cleared, so LOAD and EXPAND jobs that this instance
    * handles afterwards also report cancellation.
    */
   private volatile boolean cancelRequested;
   
   public static String getActionPrefix()
   {
      return "com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.";
   }
   
   /**
    * Sets a max age of 0, which loadPlaylist treats as accepting a playlist of any age; an intent
    * without that extra gets a one-day limit in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.LOAD", null, context, Audio120252_PlaylistManager.class);
      intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   public Audio120252_PlaylistManager()
   {
      super("Audio120252_PlaylistManager");
   }
   
   /**
    * Returns the playlist only if the load neither failed nor was cancelled and its age passes the
    * limit. Otherwise it returns null with the status set to ERROR_LOADING, NOT_FOUND or STALE, or
    * left at LOADING on cancellation so the caller can record CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile != null) {
         try
         {
            // Taken before load, so the age is measured from the moment loading started.
            long loadedTime = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
               return playlist;
            }
            // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before loading
            // is STALE. A timestamp later than loadedTime gives a negative age, which is rejected
            // unless the limit is 0 or less.
            long playlistAge = loadedTime - 
              playlistFile.timestamp;
            // a max age of zero or less accepts a playlist of any age
            if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && 
              (playlistAge <= maxAgeMillis)))
            {
               playlist = playlistFile.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
               // and broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
               setStatus(PlaylistStatus.STALE);
            }
         }
         catch (FileNotFoundException e)
         {
            // Must come before the IOException catch because FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
    * the stored string is not a PlaylistStatus constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager", 
        0);
      if ((prefs != null) && (prefs.contains("STATUS"))) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
           PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   /**
    * Whatever is stored here is what a later SAVE writes and what a later EXPAND starts from.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * Null playlist, null filename or empty filename give ERROR_SAVING and an error broadcast.
    * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {

         // Set before the loader exists, so onDestroy, which checks for SAVING, leaves the save's
         // loader alone.
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile == null) {
            return;
         }
         try
         {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(intent);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }
   
   /**
    * Updates the in-memory field, then commits the same value to preferences synchronously so
    * readStatus sees it too.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager", 
        0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Always carries the current status name so receivers can tell which stage failed. The filename
    * and playlist id are added only when non-null. Needs the broadcaster from onCreate.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.broadcaster.sendBroadcast(intent);
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING counts for both this helper and isSavingOrExpanding.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   
   public void onCreate()
   {
      super.onCreate();
      // Obtained before any job runs, because every result path sends through it.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
      // No job runs yet, so a busy status was left by a process that ended mid-job.
      if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
   }
   
   /**
    * While a save is in progress its loader is not marked cancelled. An expander that is pending
    * or running is cancelled in every case.
    */
   public void onDestroy()
   {
      if (this.status != PlaylistStatus.SAVING) {
         if ((this.playlistFile != null) && 
           ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if ((this.playlistExpander != null) && 
        ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
         this.playlistExpander.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Runs on the IntentService worker thread, one intent at a time. CANCEL reaches here too but
    * has no effect, because onStartCommand has already acted on it.
    */
   protected void onHandleIntent(Intent intent)
   {
      String filename;
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.LOAD".equals(action))
         {
            // Set before the filename is checked, so status readers see the job start even if it
            // fails at once.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86,400,000 ms, one day. createLoadIntent always sends
            // 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked first, so a playlist that loaded is still discarded if
            // CANCEL arrived. The expander field may hold one left from an earlier EXPAND on this
            // instance.
            if ((this.cancelRequested) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist == null)
            {
               // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
               // ERROR_LOADING.
               Intent bintent = new Intent();
               bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               bintent.addCategory("android.intent.category.DEFAULT");
               bintent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", this.status.name());
               bintent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
               this.broadcaster.sendBroadcast(bintent);
            }
            else
            {
               if (playlist != null)
               {
                  Intent bintent = new Intent();
                  bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                  bintent.addCategory("android.intent.category.DEFAULT");
                  // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
                  // the new playlist.
                  currentPlaylist = playlist;
                  bintent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
                  bintent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcaster.sendBroadcast(bintent);
                  return;
               }
            }
            
         }
         else
         {
            if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.EXPAND".equals(action))
            {
               setStatus(PlaylistStatus.EXPANDING);
               
               // Needs an earlier LOAD or setCurrentPlaylist; otherwise the job ends in
               // ERROR_EXPANDING below.
               Playlist original = currentPlaylist;
               if (original != null)
               {
                  String playlistId = original.id;
                  
                  // All four extras must name string-array resources. A missing extra gives 0,
                  // which is not a valid resource id, so getStringArray would throw
                  // Resources.NotFoundException.
                  int fileNamesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", 
                    0);
                  
                  int trackTitlesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", 
                    0);
                  
                  int trackDescriptionsResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    0);
                  
                  int trackTypesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    0);
                  
                  filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
                  // Saving needs a non-empty filename and SAVE_AFTER_EXPANDING set to true. A null
                  // filename passes this test, since "".equals(null) is false, and savePlaylist
                  // then reports ERROR_SAVING.
                  boolean save = !"".equals(filename);
                  save &= intent.getBooleanExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                    false);
                  
                  Playlist expanded = null;
                  // Checked before any resources are read, and the error broadcast carries the
                  // original playlist's id.
                  if (this.cancelRequested)
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, original.id);
                     return;
                  } else if (original != null) {
                     
                     Resources resources = getResources();
                     if (resources != null) {
                     
                        // The expander copies id, name, owner class, author, description and
                        // artwork from the original, so only the track data comes from the
                        // resources.
                        this.playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                        this.playlistExpander.ownerClassName = original.ownerClassName;
                        
                        if (this.playlistExpander != null)
                        {
                           String[] fileNames = resources.getStringArray(fileNamesResId);
                           
                           String[] trackTitles = resources.getStringArray(trackTitlesResId);
                           
                           String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                           
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           
                           this.playlistExpander.author = original.author;
                           this.playlistExpander.description = original.description;
                           this.playlistExpander.artwork = original.artwork;
                           
                           expanded = this.playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                        }
                     }
                     
                  }
                  
                  // Cancellation takes precedence over a null result, so a cancelled expansion
                  // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                  if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  }
                  else if (expanded == null)
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the original playlist; currentPlaylist switches to
                     // the expanded one only just before the broadcast.
                     AudioService.onPlaylistExpanded(original);
                     if (expanded != null)
                     {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        bintent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(bintent);
                     }
                     
                     // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                     // and ends as SAVED or ERROR_SAVING.
                     if (save) {
                        savePlaylist(expanded, filename);
                     }
                     
                  }
                  
               }
               else
               {
                  // With no playlist to expand, the error broadcast carries neither a filename nor
                  // a playlist id.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }
            }
            else {
               if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.SAVE".equals(action))
               {
                  setStatus(PlaylistStatus.SAVING);
                  
                  // Saves whatever currentPlaylist holds when this job runs, which may differ from
                  // what it held when SAVE was queued.
                  Playlist playlist = currentPlaylist;
                  filename = intent
                    .getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
                  savePlaylist(playlist, filename);
                  return;
               }
               if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.CANCEL".equals(action)) {}
            }
         }
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so CANCEL can reach a job already
    * running on the worker thread. The CANCEL intent is still passed to super and queued behind
    * that job.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && 
        ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         this.cancelRequested = true;
         if (this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
