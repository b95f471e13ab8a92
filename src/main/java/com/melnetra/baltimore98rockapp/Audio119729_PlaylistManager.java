/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file with an optional age limit, expanding the current playlist from four string-array
 * resources, and saving a playlist to a file. Each step records a PlaylistStatus under the key
 * STATUS in a private SharedPreferences file, and the static helpers read that persisted value
 * rather than any instance field. Results go out as local broadcasts whose actions are built on
 * getActionPrefix. The loaded or expanded playlist is kept in a static field that the load and
 * expand jobs replace and that the expand and save jobs read. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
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

public class Audio119729_PlaylistManager extends IntentService {
   /**
    * Every action and broadcast name starts with this prefix, and the preference file name is the
    * same text with its trailing dot removed.
    */
   public static String getActionPrefix() {
      return "com.melnetra.baltimore98rockapp.Audio119729.PlaylistManager.";
   }

   private LocalBroadcastManager broadcaster;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so it outlives each service instance; receivers of the loaded and expanded broadcasts
    * read it through getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * These helpers read the committed preference value, so they report the last status any
    * instance wrote.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; a stored name that matches no enum
    * constant makes valueOf throw.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences statusPrefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
      if (statusPrefs != null && statusPrefs.contains("STATUS")) {
         String statusString = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusString);
      }
      return result;
   }

   public Audio119729_PlaylistManager() {
      // Names the worker thread that IntentService creates.
      super("Audio119729_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
      // No job runs yet, so a busy status was left by a process that ended mid-job.
      if (isLoadingOrExpanding(this) || isSavingOrExpanding(this)) setStatus(PlaylistStatus.UNKNOWN);
   }

   @Override
   public void onDestroy() {
      //NOTE: A running save is left to finish
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isRunning() || loader.isPending())) {
            //Cancel
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Creates an intent that loads a playlist from a file
    *
    * @param context  The package context for the app
    * @param filename The file containing the playlist data
    * @return An intent for this service that loads the playlist without an age limit
    */
   static Intent createLoadIntent(Context context, String filename) {
      // Explicit intent for this class; a max age of 0 turns off the age check in loadPlaylist.
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio119729_PlaylistManager.class);
      intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (null != intent) {
         final String action = intent.getAction();
         if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename ends with ERROR_LOADING and an error broadcast whose
            // filename extra is present only when the filename is not null.
            if (null != filename && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Any cancellation wins over a returned playlist, so currentPlaylist is left
               // unchanged and a CANCELLED_LOADING error is sent.
               if (cancelled || (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled())) {
                  //There was a cancellation
                  //Broadcast message indicates no playlist was loaded
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                  // that status is forwarded in the broadcast.
                  if (null != playlist) {
                     if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", status.name());
                     broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (null != playlist) {
               String playlistId = playlist.id;
               Playlist expanded = null;
               // Each ID defaults to 0, which names no resource, so callers must supply all four
               // for getStringArray to succeed.
               final int filesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");
               // Saving after expansion happens only when the extra is true and the filename is
               // not empty; a null filename gets through here but savePlaylist then reports
               // ERROR_SAVING.
               Boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               //Expand
               if (cancelled) {
                  // The cancel flag was already set before this job began, so no work is done.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else if (null != playlist) {
                  Resources resources = getResources();
                  if (null != resources) {
                     // Kept in a field so that onStartCommand and onDestroy can cancel it while
                     // expand is running.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     expander.ownerClassName = playlist.ownerClassName;

                     if (null != expander) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        // The four arrays are handed to expand together, and build produces the
                        // new playlist.
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Checked before the result, because expand can return after being cancelled.
               if (null != expander && expander.isCancelled()) {
                  //Cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (null != expanded) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist that was expanded, not the new one.
                  AudioService.onPlaylistExpanded(playlist);
                  if (null != expanded) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Replaced before the broadcast, for the same reason as in the load job.
                     currentPlaylist = expanded;
                     broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }

                  // savePlaylist overwrites EXPANDED, so after expand-and-save the final status is
                  // SAVED or ERROR_SAVING.
                  if (saveAfter) {
                     savePlaylist(expanded, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // There is no current playlist to expand, so no playlist ID can be given.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if it is null, the job ends with ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
         } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            //Doesn't do anything
         }
      }
   }

   /**
    * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect at once instead
    * of waiting behind queued jobs.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (null != intent) {
         final String action = intent.getAction();
         if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // The flag stays true for the rest of this instance, so a LOAD or EXPAND it handles
            // later reports a cancellation.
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
      // super queues the intent, CANCEL included, for onHandleIntent, which does nothing with
      // CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns a playlist only when the load succeeded, was not cancelled and passed the age check;
    * every other path leaves a status for the caller to broadcast.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();

      if (loader != null) {
         try {
            // The time is taken before loading, so age is measured from the start of the load.
            long epoch = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) {
               //Cancelled or failed, nothing to return
            } else {
               //A playlist was loaded successfully
               //Check its age
               Long playlistEpoch = loader.timestamp;
               // With the default max age of 86400000, a playlist stamped 90000000 ms before epoch
               // has age 90000000, which is over the limit, so it is STALE and null is returned; a
               // timestamp later than epoch gives a negative age and is also stale.
               long age = epoch - playlistEpoch;
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                  //Nonsense timestamp or too old to process
                  setStatus(PlaylistStatus.STALE);
               } else {
                  //Freshly minted playlist, use it
                  result = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told here, before onHandleIntent checks for cancellation.
                  AudioService.onPlaylistLoaded(result);
               }
            }
         } catch (FileNotFoundException e) {
            //Can't find it
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Wraps the playlist in a new loader and writes it out; the loader field is replaced, but
    * onDestroy leaves it alone while the status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (null != playlist && null != filename && !"".equals(filename)) {
         // SAVING is set before the write begins, so onDestroy will not cancel the loader
         // mid-save.
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent savedIntent = new Intent();
               savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(savedIntent);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      } else {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Updates the in-memory field and persists it with commit, which writes synchronously, so
    * readStatus sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;

      SharedPreferences statusPrefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
      if (statusPrefs != null) {
         SharedPreferences.Editor editor = statusPrefs.edit();

         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The status extra comes from the field, and the filename and ID extras are added only when
    * they are not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS", status.name());
      if (null != filename) {
         broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
      }
      if (null != playlistId) {
         broadcastIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }
}
