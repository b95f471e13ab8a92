/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and seek controls, plus per-row context menus for ringtones, sharing, track info
 * and cache actions. onStart binds AudioService and AudioCacheService and registers local
 * receivers, and onStop releases all of them. The playlist is either built directly from resource
 * arrays or loaded and expanded by Audio119889_PlaylistManager, whose broadcasts hand the result
 * to PlaylistManagerReceiver, then to syncServicePlaylist and refreshAdapter. Shuffle and repeat
 * modes persist in shared preferences. CacheSyncTask checks each row's cache record against disk,
 * and track details load behind progress dialog 3 before dialog 2 shows them.
 */
package com.melnetra.baltimore98rockapp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio119889 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event", recomputed on every
     * call.
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Starts as STREAM and is replaced from PodcastPreferences.getPlayerType each time onStart
     * runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only when savedInstanceState is null, so a recreated activity does not replay it.
     * refreshAdapter or the player connection consumes it once both a playlist and the service
     * exist, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once playlist and service are both ready. onCreate clears it,
     * and refreshAdapter and the player connection clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * These flags gate menu entries. shareEnabled adds the per-row share item, shareVisible keeps
     * the toolbar share action, and the other three add the ringtone, notification and alarm
     * context items. Each one is rechecked when its item is selected.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts. It
     * decides whether onCreate loads through the playlist manager, whether onStop saves, and
     * whether onRestart reloads. It survives recreation through "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * URI of the last live stream whose metadata came back as StreamMetadata.empty(). hasNewHtml
     * compares against it so that stream is not queried again. Being volatile, a write made on
     * another thread becomes visible to the thread that later reads it.
     */
    volatile String lastHtml;
    /**
     * True while full track-info dialog 2 is open. The dialog's OK and cancel handlers clear it.
     * Saved across recreation, it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details dialog 3 is fetching. It is saved as a parcelable, so a restored value
     * also forces the max-age-0 load in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching details for pendingItem. It is cancelled when the progress dialog
     * is cancelled or in onDestroy, and cleared when results or failures arrive.
     */
    TrackInfoTask pendingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo* fields hold what dialog 2 displays. showTrackInfo or the TrackInfoCallback
     * fill them, onPrepareDialog reads them, and instance state saves and restores them. An empty
     * or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it by posting.
     */
    int trackInfoScrollY;
    /**
     * normalColor and activeColor start at the same constant until applyTheme replaces them.
     * normalColor tints the play, pause, previous and next icons and the time and title text.
     * activeColor tints the shuffle and repeat indicators in their inactive looks.
     */
    private int normalColor = 0 - 0x20000001;
    private int activeColor = 0 - 0x20000001;
    /**
     * Set from the default swatch in onToolbarSwatchReady and used as the music-controls
     * background.
     */
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested stops a second bindService
     * while one is outstanding, both in onStart and in playTrack. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * refreshItem is the toolbar refresh entry, or null when refreshNeeded is false or the menu
     * isn't built yet. refreshInProgress remembers a pending refresh animation until the item
     * exists.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state and compared
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Both service references come from the binders in the two ServiceConnections. Nearly every
     * control checks them for null, because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The most recent CacheSyncTask. onStop cancels it. cacheBound mirrors the cache bindService
     * result and its connection callbacks.
     */
    private CacheSyncTask activeTask;
    private boolean cacheBound;
    private AudioCacheManager pendingConnection;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Id passed to AppLabels.getLabel for the fallback share text when no track description is
     * available. It is looked up once in onCreate.
     */
    int themeId = -1;

    /**
     * Reconciles each playlist row's cache record with files on disk and with the service's
     * playback, then refreshes the list if anything changed. onPreExecute captures playlist and
     * service state on the UI thread, doInBackground works only from that snapshot plus the cache
     * service, and onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask
    {
        /**
         * Owning activity, assigned by startCacheSync before execute; the task reads its playlist,
         * services and RecyclerView.
         */
        Audio119889 activity;

        @Override
        protected void onPreExecute()
        {
            // takeSnapshot gets the playlist and service on the UI thread, before doInBackground
            // reads items and the service* fields.
            takeSnapshot(activity.playlist, activity.audioService);
        }

		@Override
		protected Object doInBackground(Object[] params)
		{
            // Becomes the task result. onPostExecute only notifies the adapter when it is true, so
            // a pass that changes nothing costs no redraw.
            boolean changed = false;
		    if (items != null && activity.cacheService != null)
			{
			    // Cached files only count as present while on Wi-Fi.
    			boolean hasWifi = NetworkUtils.isCachingAllowed();
    			// Connectivity only gates starting queued downloads below. File checks depend on
    			// hasWifi alone.
    			boolean hasConnection = NetworkUtils.isAvailable();
                boolean sameList;
                AudioItem currentItem;
			    // With a service snapshot, rows also get playback states. Without one, the else
			    // branch runs only the disk checks.
			    if (hasService)
			    {
			        sameList = serviceSameList;
			        // When the service holds a different playlist, AudioItem.empty() stands in so
			        // that no item here matches as current.
			        currentItem = sameList ? serviceCurrentItem : AudioItem.empty();
                    // The loop checks isCancelled before each row, so onStop's cancel stops it
                    // between rows.
                    int count = items.length;
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        final AudioItem item = items[i];
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            // Rows with no cache entry skip the disk and queue checks. In this
                            // branch they still reach the playback-status step below.
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A row flagged as cached keeps the flag only if the file is
                                // really there. With no Wi-Fi, no cache service, or a null or
                                // empty path, exists is false, so the flag is cleared. For
                                // example, a path of "" sets the flag to false and changed to
                                // true.
                                if (cacheItem.cached)
                                {
                                    boolean exists = !hasWifi
                                            ? false : activity.cacheService == null
                                            ? false : cacheItem.path == null
                                            ? false : cacheItem.path.length() == 0
                                            ? false : new File(activity.cacheService.getItemPath(cacheItem.path)).exists();

                                    if (!exists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that isn't flagged cached yet is settled
                                    // here. It is flagged true if its file exists, otherwise reset
                                    // to NONE, and both outcomes count as a change.
                                    boolean exists = !hasWifi
                                            ? false : activity.cacheService == null
                                            ? false : cacheItem.path == null
                                            ? false : cacheItem.path.length() == 0
                                            ? false : new File(activity.cacheService.getItemPath(cacheItem.path)).exists();

                                    if (exists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when a connection exists
                                // and the item is cacheable and not a live source. Starting a
                                // download does not set changed.
                                if (hasConnection && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !matchesCurrent))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item, or belongs to a list the service
                                    // isn't playing, is marked STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If playing...
                            if (sameList && matchesCurrent)
                            {
                                // The service's current row becomes STREAMING or PLAYING while the
                                // service plays, or PAUSED while paused. If the service is
                                // neither, the row keeps its status.
                                if (servicePlaying)
                                {
                                    if (serviceStreaming)
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;

                                }
                                else if (servicePaused)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
			    }
			    else
			    {
                    // No service snapshot: the same disk reconciliation runs, but queued downloads
                    // and playback states are left alone.
                    int count = items.length;
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        final AudioItem item = items[i];
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean exists = !hasWifi
                                            ? false : activity.cacheService == null
                                            ? false : cacheItem.path == null
                                            ? false : cacheItem.path.length() == 0
                                            ? false : new File(activity.cacheService.getItemPath(cacheItem.path)).exists();

                                    if (!exists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = !hasWifi
                                            ? false : activity.cacheService == null
                                            ? false : cacheItem.path == null
                                            ? false : cacheItem.path.length() == 0
                                            ? false : new File(activity.cacheService.getItemPath(cacheItem.path)).exists();

                                    if (exists)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
			}
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // Boxed so onPostExecute can unbox it; a cancelled task's result is ignored there.
            return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object param)
		{
		    Boolean bool = (Boolean) param;
			// Redraws only when the pass was not cancelled, changed something, and the list view
			// still exists.
			if (!isCancelled() && bool && activity.recyclerView != null)
			{
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

    /**
     * Builds share text. The title is followed by a parenthesised list of whichever of artist,
     * album and year are non-empty, joined by ", ", and the URI is appended after a space for
     * shareable items. For example, title "Intro", artist "Band", album "Live" gives "Intro (Band,
     * Live)". Without a title only the URI is used. A null track or empty URI leaves an empty
     * description inside the listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String trackDescription = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Artist leads when present; otherwise album leads, then year, so the
                    // separator never comes before the first part.
                    trackDescription = title + " (";
                    if (hasArtist)
                    {
                        trackDescription += artist;
                        if (hasAlbum)
                            trackDescription += ", " + album;
                        if (hasYear)
                            trackDescription += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasYear)
                            trackDescription += ", " + year;
                    }
                    else if (hasYear)
                        trackDescription += year;
                    trackDescription += ")";
                }
                else
                    trackDescription = title;

                // Only shareable items expose their URI, and it is appended even when the
                // description came from the title alone.
                if (track.isShareable())
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += track.uri;
                }
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                    trackDescription = track.uri;
            }
        }
        // The result is always wrapped by listening_to, even when trackDescription is empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * pendingType and pendingTrack carry a ringtone request across the settings screen, the
     * confirmation dialog and the permission callback. -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    // type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setAsRingtoneWithPermission(int type, final int trackIndex)
    {
        // Pending values are stored first so the asynchronous paths below can finish later.
        // Without WRITE_EXTERNAL_STORAGE, the rationale dialog is shown when Android asks for one,
        // otherwise the permission is requested directly. With the permission granted, the
        // ringtone is applied now.
        pendingType = type;
        pendingTrack = trackIndex;
        // The request code is the type itself (1, 2 or 3), so onRequestPermissionsResult can map
        // it back to a RingtoneManager type without extra state.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType rather than type is passed, so the request code
                                    // is whatever is still pending when OK is pressed.
                                    ActivityCompat.requestPermissions(Audio119889.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // 1, 2 and 3 map to ringtone, notification and alarm. Any other value applies nothing
            // but still clears the pending state.
            switch (type)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. The result comes back asynchronously as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. Callers pass 0 or 86400000 (24 hours).
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.action.LOAD", null, this, Audio119889_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119889_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo* fields for a live stream from its metadata. Artist, album and year are
     * blanked so dialog 2 hides those sections, and stream statistics go into trackInfoShoutcast
     * instead.
     */
    private void showTrackInfo(AudioItem track, StreamMetadata metadata)
    {
        String description;
        // Metadata counts only when it is not the StreamMetadata.empty() instance; the comparison
        // is by reference.
        boolean isStream = metadata != null && metadata != StreamMetadata.empty();
        if (isStream)
        {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title goes under the track title after a blank line. For example
            // "Radio" with song "Tune" becomes "Radio", two line separators, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? track.title + newLine + newLine + metadata.getSongTitle() : track.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each formatted from a string resource.
            description = (metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + newLine +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newLine +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine +
                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = track.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Runs after stream metadata arrives. It clears the pending load and, through the handler,
     * swaps progress dialog 3 for info dialog 2 with the scroll reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem track, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The handler belongs to the thread that constructed the activity, so the dialog calls
            // run there even when the loader calls back from elsewhere.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    showTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Shows shuffle state through tint. SEQUENTIAL, and any other value, sets the shuffle drawable
     * tinted activeColor. SHUFFLE only recolours the current drawable with normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the icon, persists the mode under "PLAYLIST_MODE", and shows message when it is non-empty.
     * Menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist s_playlist = null;
        if (audioService != null)
            s_playlist = audioService.getPlaylist();

        if (s_playlist != null)
        {
            s_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both references point to the same playlist, or to lists already in the same
                // order, the service list isn't shuffled again. Shuffling again would break the
                // match with the order just produced above.
                boolean sameContent = playlist != null && s_playlist.hasSameOrder(playlist);
                if (!sameContent)
                    s_playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences pref = sharedPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                // Stored as name() so getShuffleMode can read it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat icon by mode. ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat
     * drawable, both tinted normalColor. OFF and any other value show the repeat drawable in
     * activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

                // The tint that remains is normalColor, because the second setColorFilter call
                // replaces the first.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist. It then
     * refreshes the icon, persists the mode under "REPEAT_MODE", and toasts message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences pref = sharedPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener, so every caller supplies both in order to clear
     * pending state on any dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this activity's playlist. Both buttons are looked up lazily and skipped
     * if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when url differs from the remembered lastHtml. For example, with lastHtml "a" a request
     * for "a" returns false and onPrepareDialog shows empty metadata without a fetch. A null URL
     * also returns false.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Asks before sending the user to the system write-settings screen, which is needed to change
     * system sounds. OK opens the screen with request code 50, and onActivityResult resumes from
     * there. Any other answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                            startActivityForResult(intent, 50);
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * Below API 23 (M) no runtime grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
     * messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }

        }
    }

    /**
     * Lazily caches the total-time view; nothing happens if the layout lacks it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the control colours. A color of -1 takes normalColor from the toolbar theme's primary
     * colour, and if the theme attribute is missing normalColor keeps its previous value.
     * activeColor is the toolbar theme's secondary colour, which receives normalColor as a
     * parameter, or normalColor itself without a theme. The icons and texts are then tinted.
     */
    private void applyTheme(int color)
    {
        if (color == -1)
        {
            color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (color != 0)
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, color));
        }
        else
            normalColor = color;

        activeColor = normalColor;
        // color is reused here to hold the theme resource id, not a colour.
        color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (color != 0)
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, color), normalColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(normalColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(normalColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(normalColor);
    }

    // type is a RingtoneManager type
    private void setAsRingtone(int position, int type)
    {
        // Requires mounted external storage, a playlist, a valid position, and a non-live item.
        // The ringtone type also needs telephony. SetRingtoneService does the work with the item,
        // folder and type, and reports through broadcasts to SetRingtoneReceiver. Each failed
        // check shows a long toast instead.
        boolean accessible = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (accessible)
        {
            if (playlist != null)
            {
                AudioItem track;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                else
                    track = null;

                if (track != null)
                {
                    // getRingtoneTypeName throws for unknown types. Every caller here passes one
                    // of the three RingtoneManager constants.
                    if (track.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Folder travels with the item so the service can resolve the track's
                        // relative path.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Makes trackIndex current and hands this playlist to the service, which then plays that
     * index. The item is fetched through the adapter, so nothing plays before refreshAdapter has
     * installed one. A null service also skips playback.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem track = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            track = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);

        if (track != null && audioService != null)
        {
            // The service always receives this activity's playlist here, replacing whatever it
            // held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // With titleView null, updateSeekBar reloads the now-playing text into the title.
            titleView = null;
            // If no connection exists yet, the bind's onServiceConnected calls updateSeekBar;
            // otherwise the seek bar is refreshed immediately.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Localised name of a RingtoneManager type for toasts; any other type raises
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText records the value so it survives recreation and can be compared with no_track by
     * the receivers.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Requests a full rebuild of the playlist from the resource arrays. An empty playlist carrying
     * key, persisted modes and owner class is registered as the manager's current playlist before
     * the service starts, so the expand request finds it. The manager is told to save afterwards.
     * Completion arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop
     * the refresh animation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119889_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio119889/playlist_575876_580972_119889";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119889_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119889_track_files);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119889_track_titles);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119889_track_descriptions);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119889_track_types);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119889_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation now, or defers it until the menu exists.
        updateRefreshMenu();
    }

    // The rows' cache records are checked once both the cache service and the playlist are there.
    private void startCacheSync()
    {
        // Each qualifying call starts a new task. onStop cancels the one in activeTask.
        if (cacheService != null && playlist != null)
        {
            activeTask = new CacheSyncTask();
            activeTask.activity = this;
            activeTask.execute();
        }
    }

    /**
     * Installs or updates the adapter, reconciles cache records, restores the saved scroll
     * position, and then handles autoplay. Autoplay happens only when the service is stopped, or
     * paused on a different playlist, so current playback isn't interrupted. For example, if
     * AutoPlayTrack=3 arrives while the service plays another list, nothing starts and
     * autoPlayTrack still becomes -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119889));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Runs only if the cache service is already bound; otherwise cacheConnection starts it on
        // connect.
        startCacheSync();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // "listIndex" is written by savePosition into this activity's own preferences, which
            // are separate from the shared mode preferences.
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }

        // Without the service, autoplay waits for playerConnection, which checks the same fields.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameContent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameContent))
                    playTrack(0);
            }
            else
                return;
            // Reached only after one of the autoplay branches ran; the else return leaves
            // pendingAutoPlay untouched.
            pendingAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the scroll position uses
     * getPreferences instead.
     */
    private SharedPreferences sharedPrefs()
    {
        return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. The fallback chain through playlist and service is
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences pref = sharedPrefs();
        // valueOf needs an exact RepeatMode name; setRepeatMode stores name(), so the written
        // value parses back.
        Playlist.RepeatMode repeatMode = pref != null ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with "PLAYLIST_MODE" defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = sharedPrefs();
        Playlist.ShuffleMode shuffleMode = preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns false only for PHONE_TYPE_NONE. A missing TelephonyManager counts as having
     * telephony, so the ringtone option stays available then.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded and the flag cleared. Otherwise
     * refreshInProgress remembers the request, and onCreateOptionsMenu calls back here once the
     * item exists.
     */
    private void updateRefreshMenu()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the refresh action view if present, and always cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    private void savePosition()
    {
        // Save list scroll position and current track in playlist
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, such as for an empty list, stores
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is this
     * one. Transport controls and broadcasts use it to tell whether the service is playing for
     * this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the paused blink and forces the time visible, since the blinker may have left it
     * INVISIBLE.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service's current item is carried over to the matching index of a newly loaded
        // playlist, so playback continues on the right row.
        if (audioService != null && newPlaylist != null)
        {
            Playlist s_playlist = audioService.getPlaylist();
            if (s_playlist != null)
            {
                // Runs before the comparisons; Playlist's merge logic depends on it.
                Playlist.prepareMerge();
                // Playlists the service already treats as equal to this one skip index matching
                // and only get the player state and the handover.
                if (!s_playlist.isEqualTo((Object) playlist))
                {
                    // A list unrelated to the new one is left on the service untouched, and the
                    // method returns before handing over.
                    if (!s_playlist.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list by identity,
                    // then by URI. For example, a track at index 4 in the old list and index 6 in
                    // the new one ends up at 6.
                    int currentIndex = s_playlist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(s_playlist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes over the service's current playback state, so the rows
                // show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, or after a related one has been matched.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar()
    {
        // Looked up each time, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is live only while the service plays this playlist; otherwise it is
            // disabled.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only after playTrack or onStop has cleared titleView,
                    // avoiding redundant text updates.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String position_str;
                    // A position of -1 means none is known, shown as progress 0 and "0:00";
                    // duration uses the same rule.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        position_str = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position_str = "0:00";
                    }
                    setCurrentTime(position_str);
                    int duration = audioService.getDuration();
                    String duration_str;
                    if (duration != -1)
                        duration_str = TimeFormatter.format(duration);
                    else
                        duration_str = "0:00";

                    setTotalTime(duration_str);
                    // Starts the one-second progress loop. progressUpdater reschedules itself only
                    // while the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // User drags seek the service only while it plays this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Registers this playlist with the manager and asks it to write the JSON file. The resulting
     * PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.action.SAVE", null, this, Audio119889_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119889_playlist.json");
        Audio119889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /// Listeners ///
    @Override
    public final void onItemClick(int index)
    {
        // Negative indices, such as a click on a row without a position, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        String searchEvent = eventName();
        String activity = getActivityTitleForAnalytics();
    }

    /**
     * Each action uses a menu group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and
     * the row position is the item id. onContextItemSelected recovers the position from getItemId.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        // Invalid positions produce no items, so no menu appears for them.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes control-bar taps by view id. Play, pause and stop always go through service intents,
     * while previous and next move only the local selection when the service is playing something
     * else.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and starts at its current index, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                startService(intent);
                String searchEvent = eventName();
                String activity = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service plays another list, previous and next move the local current index
            // and redraw rows without starting playback.
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Handles per-row context actions. The item id carries the row position, with -1 meaning the
     * item isn't one of this activity's, and the group id selects the action. Disabled features
     * fall out of the switch and still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent = null;
        String searchEvent;
        String activity;
        // Groups 1 to 3 first ensure settings may be written, then pass through the
        // storage-permission step, each with its own code.
        switch (menuItem.getGroupId())
        {
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setAsRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
            break;

            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setAsRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
            break;

            case 3: // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setAsRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
            break;

            // Track info only records the item and opens progress dialog 3; onPrepareDialog starts
            // the actual load.
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        boolean isStream = track.source.isLive();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
            return true;

            // Row share uses describeTrack. A missing item or playlist toasts an error instead of
            // sharing.
            case 4: // share
                if (shareEnabled)
                {
                    String subject = "";
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                            subject = describeTrack(track);
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Falls back to the app label when the description came out empty.
                    if (subject.length() == 0)
                        subject = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, subject);
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
            break;

            // Download then play. The cache service is given a PendingIntent that starts
            // AudioService playing this row once the download completes. It also carries a nested
            // PendingIntent that reloads the saved playlist, so the service can rebuild the list
            // if needed.
            case 11: // download to cache, then play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so a reused code with an equal
                        // intent would return the earlier PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist_1 = playlist;
                        String title = item.title;
                        Intent broadcastAutoPlayIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null, this, AudioService.class);
                        broadcastAutoPlayIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
                        broadcastAutoPlayIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                        if (playlist_1 != null)
                            broadcastAutoPlayIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", playlist_1.id);

                        broadcastAutoPlayIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX", Audio119889_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            broadcastAutoPlayIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);

                        // The load intent points at the same JSON file that savePlaylist writes.
                        Intent loadIntent = Audio119889_PlaylistManager.createLoadIntent(this, "Audio119889_playlist.json");
                        broadcastAutoPlayIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent broadcastIntent = PendingIntent.getService(this, requestCode, broadcastAutoPlayIntent, 0);
                        if (broadcastIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent starts the service with the same autoplay PendingIntent.
                        if (cacheService != null)
                            cacheService.startDownload(item.uri, false, true, broadcastIntent);
                        else
                        {
                            intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", broadcastIntent);
                            startService(intent);
                        }
                        searchEvent = eventName();
                        activity = getActivityTitleForAnalytics();
                        return true;
                    }
                }
            return true;

            // Plain download without playback, again for cacheable non-live items only.
            case 12: // download to cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            return true;

            // Cancelling needs the bound cache service. Without it nothing happens, but the event
            // is still consumed.
            case 13: // cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
            return true;

            // Both codes simply play the row.
            case 14:
            case 15:
                playTrack(position);
                searchEvent = eventName();
                activity = getActivityTitleForAnalytics();
            return true;

            // Pause, stop and reset act on the service only when the row is the current index of
            // the playlist the service is playing.
            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    // Both conditions are needed: an index alone could refer to a row in a
                    // different list.
                    boolean valid = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (valid)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            return true;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    boolean valid = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (valid)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            return true;

            // Reset also seeks playback to 0 for the current row. Any other row has only its
            // stored cache progress zeroed, which requires the cache service. Rows are redrawn
            // when something was reset.
            case 18: // reset progress
                if (audioService != null && playlist != null)
                {
                    boolean valid = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean resetProgress = false;
                    if (valid)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        resetProgress = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        resetProgress = true;
                    }
                    if (resetProgress)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            return true;

            // Deletes the cached file directly when bound, or through a DELETE intent to the cache
            // service.
            case 19: // delete cached file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String url = item.uri;
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(url);
                            return true;
                        }
                        intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", url);
                        startService(intent);
                        return true;
                    }
                }
            return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached by disabled ringtone, notification, alarm or share actions; they are still
        // reported as handled.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * defaultSwatch -1 leaves the controls background as it is. darkSwatch goes to applyTheme,
     * where -1 means using the toolbar theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultSwatch, int darkSwatch) {
        if (defaultSwatch != -1) {
            toolbarColor = defaultSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(darkSwatch);
    }

    /**
     * Build order matters. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView is set up before any refreshAdapter call. Saved state is restored before
     * deciding how to load the playlist. Playlist creation is either synchronous from resources or
     * asynchronous through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119889_activity_title);
        // The stub's inflated id is cleared, so the R.id.music_controls lookup in
        // onToolbarSwatchReady finds the stub's layout id rather than the replaced stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The lookups stay behind null checks, because the controls layout may lack some buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler; it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppLabels.getLabelId(this);

        // The "LastBad7Html" key is read exactly as onSaveInstanceState writes it.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still loading counts as showing info, which forces the
            // max-age-0 playlist load below.
            if (pendingItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so rotation doesn't replay autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading, a new request isn't issued; this activity waits for
        // its broadcasts.
        if (!Audio119889_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119889_track_types,
                    R.array.Audio119889_track_files);

            // Expandable playlists come from the manager and arrive later through
            // PlaylistManagerReceiver. The refresh menu entry is enabled for them.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the persisted modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio119889/playlist_575876_580972_119889";
                Playlist.PlaylistBuilder builder1 = builder.fromResources(this,
                        R.array.Audio119889_track_files,
                        R.array.Audio119889_track_titles,
                        R.array.Audio119889_track_descriptions,
                        R.array.Audio119889_track_types);
                builder1.source = Playlist.PlaylistSource.AUTOMATIC;
                builder1.shuffleMode = getShuffleMode();
                builder1.repeatMode = getRepeatMode();
                builder1.ownerClassName = getClass().getName();
                playlist = builder1.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a manager load, expandability is still computed so the
            // refresh menu state is right. A recreated activity keeps its restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119889_track_types,
                        R.array.Audio119889_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio119889_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once per creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share action is pinned with its icon or removed entirely. The refresh item exists only
     * for expandable playlists, and a refresh requested before the menu existed starts animating
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean showShare = shareVisible;
        MenuItem item;
        if (showShare) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                updateRefreshMenu();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                    break;

                    default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items, including both shuffle items, also go to the base class. Repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        boolean handled;
        String searchEvent;
        String activity;

        switch (menuItem.getItemId()) {
            // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
            // restore it afterwards.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                searchEvent = eventName();
                activity = getActivityTitleForAnalytics();
                break;

            // Share text prefers the service's now-playing text, unless that is the no_track
            // string, and appends the current item's URI when shareable. Without a track, it
            // describes the playlist's current row.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack))
                            text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack(playlist.getCurrentItem());

                // The app label is the last fallback, as in the row share.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
        }

        if (handled) {
            result = true;
        } else {
            boolean result_1 = super.onOptionsItemSelected(menuItem);
            if (result_1) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Dialog 3 starts loading the details for pendingItem. Live streams use TrackLoader, assets
     * use AssetMetadataTask, and other URIs use StreamInfoTask. Every success and failure clears
     * pendingItem and pendingTask and removes dialog 3 through the handler. Dialog 2 refreshes its
     * sections from the trackInfo* fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: // loading track info
                final AudioItem track = pendingItem;
                if (track != null) {
                    final boolean isStream = track.source.isLive();
                    // Live streams are fetched only when hasNewHtml says the URI hasn't already
                    // returned empty metadata. Otherwise the dialog opens immediately with empty
                    // metadata.
                    if (isStream) {
                        final boolean needsInfo = hasNewHtml(track.uri);
                        if (needsInfo) {
                            pendingItem = track;
                            TrackLoader.Listener receiver = new TrackLoader.Listener() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    // An empty result records the URI, so the next request for
                                    // this stream skips the network.
                                    if (metadata == StreamMetadata.empty())
                                        lastHtml = track.uri;
                                    showTrackInfoDialog(track, metadata);
                                }
                            };
                            TrackLoader loader = new TrackLoader(receiver);
                            pendingTask = loader;
                            loader.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfoDialog(track, StreamMetadata.empty());
                        return;
                    }

                    // Non-live items fetch tag-style details, such as artist, album and year,
                    // through the shared callback below.
                    pendingItem = track;
                    TrackInfoCallback dataReceiver = new TrackInfoCallback() {
                        void failed() {
                            pendingTask = null;
                            pendingItem = null;
                            // failed() is the null-info path. It drops the pending state and
                            // closes the progress dialog without showing dialog 2.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            if (info != null) {
                                pendingTask = null;
                                pendingItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : track.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoDescription = track.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            } else {
                                failed();
                            }
                        }
                    };

                    // Assets are opened by file descriptor, with the playlist folder prefixed when
                    // non-empty. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(dataReceiver);
                        pendingTask = task;

                        try {
                            String url = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, no task runs; the pending state is
                            // cleared and the progress dialog closes.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(dataReceiver);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    return;
                }
                // Without a pending item there's nothing to load, so the progress dialog is
                // removed through a post.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }
                return;

            // Each section (heading, divider line and text) is shown only when its field is
            // non-empty, so empty sections collapse. A missing title shows track_has_no_title.
            case 2: // full track info
                if (showingTrackInfo && trackInfoView != null) {
TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                final String title =
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
View artistLineView = trackInfoView.findViewById(R.id.artist_line);
TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
View albumLineView = trackInfoView.findViewById(R.id.album_line);
TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
View yearLineView = trackInfoView.findViewById(R.id.year_line);
TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the newly set text has been laid
                        // out.
                        final ScrollView scrollviewLayout = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollviewLayout != null) {
                            scrollviewLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollviewLayout.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its children. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a recreated activity doesn't reopen
            // the dialog.
            case 2: // full track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case 3: // loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so a later request builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any track-info fetch and drops references, so late callbacks find no pending item.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Expandable playlists are refreshed on return. An EXPANDED status triggers another expansion,
     * and SAVED reloads the file with the 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio119889_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen (code 50) is handled here. Its result code is ignored and
        // the permission is rechecked directly.
        boolean success = requestCode == 50;
        if (success) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1)
                    setAsRingtoneWithPermission(pendingType, pendingTrack);
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setAsRingtoneWithPermission and match its type numbering. A grant
     * applies the pending track, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared after every result, including codes handled by the base
        // class.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, because trackInfoScrollY only holds
        // the last restored value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so repeated starts
     * don't duplicate them. Everything here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the service's START action with player type 0. The connection callback
        // fills audioService.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved first unless a save is
     * already running, and views are cleared so they're looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119889_PlaylistManager.isSaving(this))
            savePlaylist();
        // Cancelling stops the background pass before the cache service is unbound.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes the next updateSeekBar reload the now-playing text.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blinker is restarted by the service connection on the next start if still paused.
        stopBlinking();
    }

    /**
     * On connect, the bound service's playlist is reconciled with the activity's. An empty service
     * receives this playlist. When both are the same playlist, the activity and adapter adopt the
     * service's instance so both share one object. Autoplay then runs without the
     * stopped-or-paused check that refreshAdapter applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service restarts the blinker that onStop stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            // Before the playlist exists, autoplay waits for refreshAdapter.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    // From here on, mode changes and index moves act on the object the service
                    // plays.
                    playlist = service_playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(service_playlist);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once the cache service is bound, it selects "audio_cache.dat" and then merges
     * "Audio119889_cache.dat" into it. The sync pass runs afterwards, so it sees the merged
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio119889_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingConnection = null;
        }
    };
    /**
     * Applies service broadcasts to the control bar. Each broadcast is dropped unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            // Each state sets the buttons, time and blinking. Stopped resets to "0:00" and blanks
            // the title unless it already shows no_track. Preparing shows the pause button at 0.
            // Playing restarts the seek loop. Paused starts the blink.
            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Audio119889.this.getString(R.string.no_track)))
                           setTrackTitle("");
                    break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                    break;
                }
                // Rows are redrawn after every state change so their status icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String seek_position = TimeFormatter.format(position);
                    setCurrentTime(seek_position);
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                       AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                       if (playbackState == AudioService.PlaybackState.Stopped) {
                            String noTrack = getString(R.string.no_track);
                           if (statusText != null && !statusText.equals(noTrack))
                                nowPlaying = "";
                       }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                String error_text = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                if (error_text != null)
                    setTrackTitle(error_text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both install the manager's playlist with
     * the persisted modes and pass it to the service and the list. NOT_LOADED falls back to
     * expanding. Only ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it checks whether the service was
                // empty or playing the previous list.
                boolean sameContent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managedPlaylist = Audio119889_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The persisted modes are applied before syncing, so the service receives them
                    // too.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was empty or on the previous list, it is handed the new
                    // playlist directly and starts again from index 0.
                    if (sameContent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the manager is asked to rebuild it from
                // resources.
                expandPlaylist();
            } else if ("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameContent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managedPlaylist = Audio119889_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameContent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.melnetra.baltimore98rockapp.Audio119889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the STATUS extra to be an exact PlaylistStatus name.
                String status_name = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);
                    switch (status) {
                        case ERROR_LOADING:
                            // Do nothing
                        break;

                        case ERROR_SAVING:
                            // Do nothing
                        break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Visibility phase for the next blink tick; each tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick alternates the time view between VISIBLE and INVISIBLE; stopBlinking restores
        // VISIBLE.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and time from the service position. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String position_text = TimeFormatter.format(position);
                        setCurrentTime(position_text);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service is playing. Pausing
                    // or stopping ends the loop until updateSeekBar starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
