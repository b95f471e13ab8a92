/*
 * Runs the audio playlist screen. It builds a playlist of tracks from resources, or has
 * Audio120252_PlaylistManager load or expand one, then shows it in a RecyclerView and sends play,
 * pause, stop, previous and next requests to a bound AudioService as start intents. Player state
 * returns as local broadcasts, which AudioServiceReceiver turns into seek-bar, time, title and
 * play/pause updates; PlaylistManagerReceiver swaps in playlists the manager loaded, expanded or
 * saved in the background. A bound AudioCacheService supplies per-track cache records, and
 * CacheSyncTask reconciles them off the UI thread once both the cache service and the playlist
 * exist. Shuffle and repeat modes are kept in shared preferences and mirrored into the local and
 * service playlists, while service binding and receiver registration begin in onStart and are
 * released in onStop.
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

/**
 * Serves as the click listener for the player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. refreshList builds the adapter with this activity passed in
 * all those roles, so row taps arrive in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio120252 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Concatenates the lowercased type with a suffix: "Audio".toLowerCase() gives "audio", so the
     * result is "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio120252_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ids for the legacy showDialog/removeDialog API, used by onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is a progress spinner shown while metadata is fetched;
     * showTrackInfo then removes it and shows DIALOG_TRACK_INFO with the results.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the named file from getPrefs. The values are enum names read back with valueOf,
     * which throws IllegalArgumentException for a name that is no longer an enum constant, so
     * renaming a ShuffleMode or RepeatMode constant breaks reading stored data.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in this activity's own getPreferences store. It holds the first fully visible list row,
     * written by savePlaylistState and read by refreshList to scroll back to that row.
     */
    private static final String KEY_SAVED_INDEX = "listIndex";

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Resolved once in onCreate through AppLabels.getLabelId. The share actions use it to get a
     * fallback label when there is no track text.
     */
    int themeId = -1;    // -1 == uninitialized
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content of the track-info dialog: the inflated view plus the strings shown in it.
     * setTrackInfo fills the strings, onPrepareDialog renders them, and
     * onSaveInstanceState/onCreate carry them, with the scroll offset, across recreation so the
     * dialog reopens with the same text and position.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is non-null while the progress dialog runs, and it
     * is saved as a parcelable so a recreated activity starts the fetch again; showTrackInfo and a
     * cancel clear it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. hasNewBadHtml compares against
     * it, so reopening the info for that same stream shows the empty result at once instead of
     * querying it again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager instead of built
     * directly. It chooses the load or expand path in onCreate and onRestart, and controls whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. refreshList or
     * onServiceConnected consumes it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set when the player connection reports connected, and cleared on disconnect and on unbinding
     * in onStop. Together with serviceBindRequested it keeps onStart and playTrack from binding
     * the player twice.
     */
    private boolean serviceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it finds refreshMenuItem. The flag is also saved
     * in the instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with a manager result. Each replacement must also
     * reach the adapter, or the rows show the old object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheManager cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The three sound codes also serve as runtime permission request codes, so
     * onRequestPermissionsResult can tell which RingtoneManager type to apply. They equal the
     * context menu group ids 1 to 3 used for the same sounds. Code 50 marks the return from the
     * system write-settings screen in onActivityResult.
     */
    public static final int AUDIO_ALARM_REQUEST_CODE = 3;
    public static final int AUDIO_NOTIFICATION_REQUEST_CODE = 2;
    public static final int AUDIO_RINGER_REQUEST_CODE = 1;
    public static final int AUDIO_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Both hold -1 when nothing is pending. They are set together when a sound request starts and
     * reset together when it completes or is declined.
     */
    private int pendingRequestCode = -1;    // one of the AUDIO_*_REQUEST_CODE options
    private int pendingRequestSlot = -1;    // track index in list
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyToolbarColors overwrites both colours from the theme. defaultIconColor tints playback
     * controls and active indicators; themeIconColor tints the shuffle and repeat indicators when
     * they are off.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int themeIconColor = 0xDFFFFFFF;
    /**
     * The visibility the blink runnable applies next to currentTimeView; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Feature switches checked twice: when onCreateContextMenu builds the row menu, and again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity,
     * which is the main thread. The posts from showTrackInfo and the asset error path therefore
     * change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. refreshList or
     * onServiceConnected consumes it, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // toggles the current time display while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Reads the field into a local once, so the null check and the use see the same view.
            final TextView current = currentTimeView;

            if (current != null) {
                current.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A missing TelephonyManager counts as having phone service. Only a device that reports
     * PHONE_TYPE_NONE loses the ringtone menu entry and gets the ringtone refusal in setAsSound.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm  = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text as "title (artist, album, year) uri". Each present tag is appended in that
     * order with comma separators, and the uri only if the item is shareable. Example: title
     * "Song", artist "A", no album, year "1998", shareable uri U gives "Song (A, 1998) U". With no
     * title the bare uri is used whatever isShareable says. The result is always placed into the
     * listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? (title + " ") : title) + item.uri : title;
            } else {
                final String displayName = item.uri;

                if (displayName != null && displayName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected reads them back that way. Group 6 is track info; groups 1, 2, 3 and 4
     * are ringtone, notification, alarm and share. An invalid position gives an empty menu, and a
     * null item still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs phone service; setAsSound checks this again in case the request
            // arrives by another path.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a cache file name to its path through the cache service and checks that the file exists
     * on disk. It returns false while the cache service is not bound or when the name is null or
     * empty.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // The rows' cache records are checked once both the cache service and the playlist are there.
    private void startCacheSync() {
        // The task keeps a reference to this activity and is stored in cacheSyncTask so onStop can
        // cancel it. refreshList and the cache connection both call this, so it runs whenever the
        // second of playlist and cache service arrives.
        if (cacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the service's
     * playback state. onPreExecute runs on the UI thread and snapshots the playlist and service
     * into PlaylistSnapshotTask fields (items, hasService, serviceSameList, serviceCurrentItem and
     * the playing, paused and streaming flags). doInBackground works only on that copy and returns
     * whether any record changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask {
        Audio120252 activity;

        @Override
        protected void onPreExecute() {
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            if (items != null && activity.cacheService != null) {
                // Both network checks are sampled once per run, so a change of connection during
                // the loop is not seen until the next sync.
                final boolean onWifi = NetworkUtils.isCachingAllowed();
                final boolean online = NetworkUtils.isAvailable();

                // With a service snapshot, rows are also matched against the item the service is
                // on; without one, only the file checks in the else branch run.
                if (hasService) {
                    final boolean isCurrentPlaylist = serviceSameList;
                    // When the service holds another playlist, an empty item is used so that no
                    // row matches as current.
                    final AudioItem currentItem = isCurrentPlaylist ? serviceCurrentItem : AudioItem.empty();
                    final int count = items.length;

                    changed = false;

                    // The loop checks isCancelled so that onStop's cancel(true) ends a long pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = items[i];
                        if (item != null) {
                            final String itemKey = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasEntry(itemKey)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);

                                // An offline-pinned entry whose file is missing, or any pinned
                                // entry while caching is not allowed, loses its keep-offline flag.
                                if (cacheItem.cached) {
                                    final boolean cached = onWifi && activity.isCachedFileAvailable(cacheItem.path);

                                    if (!cached) {
                                        activity.cacheService.setItemFlag(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = onWifi && activity.isCachedFileAvailable(cacheItem.path);

                                    if (cached) {
                                        activity.cacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads start only when the network is up, and only for
                                // cacheable items that are not live. A record still marked PLAYING
                                // or STREAMING for a row that is not the service's current item in
                                // this playlist is set to STOPPED.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row then takes the live state: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. A stopped service leaves
                            // the record as the checks above set it.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (servicePlaying) {
                                    activity.cacheService.setStatus(itemKey, serviceStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (servicePaused) {
                                    activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service snapshot, the same file and flag checks run without any
                    // playback-state updates.
                    final int count = items.length;

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = items[i];

                        if (item != null) {
                            final String itemKey = item.uri;

                            if (activity.cacheService.hasEntry(itemKey)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);

                                if (cacheItem.cached) {
                                    final boolean cached = onWifi && activity.isCachedFileAvailable(cacheItem.path);

                                    if (!cached) {
                                        activity.cacheService.setItemFlag(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = onWifi && activity.isCachedFileAvailable(cacheItem.path);

                                    if (cached) {
                                        activity.cacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;
            final boolean changed = booleanResult.booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot; the intent
     * carries only the action and the json file name, so setCurrentPlaylist is called before
     * startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.SAVE", null,
                this, Audio120252_PlaylistManager.class);

        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio120252_playlist.json");
        Audio120252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the request, then picks one of three paths. With storage permission granted, it sets
     * the sound at once and clears the pending state. If the platform advises a rationale, it asks
     * first and requests permission on OK. Otherwise it requests directly. The request code equals
     * settingType, which onRequestPermissionsResult maps back to a RingtoneManager type for
     * pendingRequestSlot.
     */
    private void setSoundWithPermission(final int settingType, int slot) {
        pendingRequestCode = settingType;
        pendingRequestSlot = slot;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (settingType) {
                case AUDIO_RINGER_REQUEST_CODE:
                    setAsSound(slot, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_NOTIFICATION_REQUEST_CODE:
                    setAsSound(slot, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_ALARM_REQUEST_CODE:
                    setAsSound(slot, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestSlot = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio120252.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestSlot = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestSlot = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestSlot = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
        }
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Builds an empty playlist with this activity's key, current modes and owner class, parks it
     * in the manager's static slot, and asks the manager to EXPAND it from the track resource
     * arrays and save the result to the json file. The reply arrives as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio120252_PlaylistManager.class);

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.key = "Audio120252/playlist_575876_580972_120252";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        final Playlist tempPlaylist = playlistBuilder.build();

        Audio120252_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio120252_track_files);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio120252_track_titles);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio120252_track_descriptions);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio120252_track_types);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio120252_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to LOAD the saved json only if it is not older than the given age. onCreate
     * passes 0 when a track-info dialog is being restored and 24*60*60*1000 = 86,400,000 ms
     * otherwise. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist.
     */
    private void loadPlaylistFile(final long maxAgeInMilliseconds) {
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.action.LOAD", null,
                this, Audio120252_PlaylistManager.class);

        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio120252_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so every caller must pass one of them.
     */
    private String getSoundTypeName(final int settingType) {
        final int resId;

        switch (settingType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index names an item,
     * the item is not a live stream, and a ringtone needs phone service. Each failure shows its
     * own toast and stops. On success the item, the playlist folder and the type go to
     * SetRingtoneService, which reports back to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int settingType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Playlist list = playlist;

            if (list != null) {
                final AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio120252.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(settingType)), Toast.LENGTH_LONG).show();
                        return; // cannot use a live stream as a sound
                    }

                    if (!hasPhoneService() && settingType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", settingType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio120252.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio120252.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio120252.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(settingType)), Toast.LENGTH_LONG).show();
        }
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service holds this activity's
     * playlist; broadcasts for any other playlist are dropped first. STATE_CHANGED drives the
     * buttons, seek bar and blink timer; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name,
                // so STATE_CHANGED has to carry a valid one.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                switch (state) {
                    // While a new track prepares, the title comes from the service, the pause
                    // button shows, the blinking time label is made steady, and progress resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop sets the field to null.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking time label; Playing and Preparing stop it and
                    // leave the label visible.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Redraws the rows so each row's play state follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the player is stopped, any non-empty text is
                // replaced by "" unless no_track is already showing, which matches the Stopped
                // branch above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for this action
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
     * reapply the stored modes, carry the service's current track over and refresh the list;
     * LOADED also saves the list again, updates the seek bar and resumes blinking if paused.
     * NOT_LOADED falls back to expanding, and ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares with the old instance. A
                // service holding no playlist also counts as holding this one.
                final boolean wasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and then written onto the new list, so stored
                // preferences win over the values in the loaded file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio120252_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio120252_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
            final String action = intent.getAction();

            if ("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Finds the seek bar again, then disables it unless the service holds this playlist. Otherwise
     * it sets the maximum to the track duration and shows position and total time, where -1 from
     * the service shows as 0:00. It schedules seekUpdater one second out while playing, installs a
     * listener that seeks only on user drags, and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                final AudioService service = audioService;

                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());

                    if (trackTitleView == null) setTrackTitle(service.getNowPlayingText());

                    final int currentPosition = service.getPosition();
                    final String currentTime;

                    if (currentPosition != -1) { // no current media, unable to get current time
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    final String totalTime;
                    final int totalPosition = service.getDuration();

                    if (totalPosition != -1) {   // no current media, unable to get the duration
                        totalTime = TimeFormatter.format(totalPosition);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (service.isPlaying()) {
                        // seekUpdater posts itself again every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag while another playlist plays only changes the time label, not the
                        // player.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseVisibility(service.isPlaying());
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the text still reaches the
     * saved instance state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist. Example: the service is playing another playlist, so visible is false; play is
     * shown and pause is GONE.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying) {
        final boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            final int visibility = visible ? View.GONE : View.VISIBLE;

            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            final int visibility = visible ? View.VISIBLE : View.GONE;

            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Without the menu item yet, refreshAnimating is set so onCreateOptionsMenu can start the
     * spinner later. With the item, its action view is expanded and the flag stays false.
     */
    private void startRefreshAnimation() {
        refreshAnimating = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, whatever its
     * playback state. Most UI updates and the prev/next routing depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, and reshuffles when
     * shuffle turns on. The service list is shuffled only if its order differs from the local one
     * or there is no local list. After onServiceConnected both fields can point at the same
     * object; hasSameOrder then holds and the list is not shuffled twice. The mode is then saved
     * and the message shown if non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // getString falls back to SEQUENTIAL, so whenever preferences are available this value is
        // non-null and the playlist and service fallbacks below are not reached.
        final Playlist.ShuffleMode prefsShuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        return prefsShuffleMode != null ? prefsShuffleMode :
                playlist != null ? playlist.shuffleMode :
                        audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Off uses themeIconColor and on uses defaultIconColor; the SHUFFLE case keeps the drawable
     * already set and only changes the tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter = themeIconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colorFilter = defaultIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. OFF is
     * tinted with themeIconColor and the active modes with defaultIconColor through the final
     * SRC_IN filter.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int colorFilter = themeIconColor;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = defaultIconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play gives this playlist to the service and starts its play action at the playlist's current
     * index. Pause and stop go to the service whenever one is bound. Prev and next go to the
     * service only if it holds this playlist; otherwise they move the local cursor and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) return;
        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                final AudioService service = audioService;

                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final AudioService service = audioService;
                Intent intent = new Intent(service.getPauseAction(), null,
                        this, service.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final AudioService service = audioService;
                Intent intent = new Intent(service.getStopAction(), null,
                        this, service.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final AudioService service = audioService;
                Intent intent = new Intent(service.getPrevAction(), null,
                        this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio120252.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final AudioService service = audioService;
                Intent intent = new Intent(service.getNextAction(), null,
                        this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio120252.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // As with shuffle, getString falls back to OFF, so with preferences available the stored
        // value is always returned.
        final Playlist.RepeatMode prefsRepeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

        return prefsRepeatMode != null ? prefsRepeatMode :
                playlist != null ? playlist.repeatMode :
                        audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * A named file, separate from the per-activity getPreferences store that holds the list
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        final Context context = this;

        return context.getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state and current index, to this activity's preferences. refreshList scrolls back to the
     * saved row.
     */
    private void savePlaylistState() {
        final LinearLayoutManager layout = layoutManager;

        if (layout != null) {
            final int listIndex = layout.findFirstCompletelyVisibleItemPosition();
            final int listIndexToSave = listIndex != -1 ? listIndex : 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_SAVED_INDEX, listIndexToSave);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the service position once per second while playing and updates the seek bar and time
     * label. It stops posting itself once isPlaying is false or the service or seek bar is gone.
     */
    private Runnable seekUpdater= new Runnable() {
        @Override
        public void run() {
            final AudioService player = audioService;

            if (player != null) {
                final SeekBar bar = seekBar;

                if (bar != null) {
                    int currentPosition = player.getPosition();
                    String currentTime;

                    if (currentPosition != -1) { // no current media, unable to get current time
                        bar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        bar.setProgress(currentPosition);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    if (player.isPlaying()) {
                        bar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect it takes the service from the binder's reference, refreshes the seek bar, starts
     * blinking if paused, and reconciles playlists. If the service already holds a non-empty list
     * that isSamePlaylist accepts, that instance becomes the local list and the adapter's list, so
     * both share one state. If it holds none or an empty one, this list is given to it. A pending
     * auto-play is then started.
     */
    private ServiceConnection playerConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts here without checking the player state, unlike refreshList,
                // which plays only if the player is stopped or paused on another list. Both
                // requests are consumed either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache index, merges this activity's own index file into it,
     * and then runs a cache sync now that records can be read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            final AudioCacheService cache = (AudioCacheService)binder.serviceReference.get();

            cacheService = cache;
            cacheBound = true;
            cache.selectFile("audio_cache.dat");

            // also load this activity's own cache index file
            cache.loadAndMerge("Audio120252_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Moves the local cursor, then acts only if the adapter has an item at that row and a service
     * is bound. It gives the service this playlist, starts its play action at that index, and
     * drops trackTitleView so the next title update looks the view up again. If not yet bound, it
     * binds with the same intent and sets serviceBindRequested so onStart does not bind again.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem clickedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Can be called from task callbacks, so the dialog swap is posted to handler to run on the
     * main thread. The task and pending item are cleared first so a later cancel or destroy does
     * not touch a finished task.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With non-empty stream metadata, the title gets the stream's song title after a blank line,
     * and a status block lists online state, current and unique listeners, peak listeners, maximum
     * listeners and bitrate, one per line. Otherwise the block is empty and onPrepareDialog hides
     * it. Artist, album and year come from tags, or become "" when there are none.
     */
    private void setTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        final String shoutcast;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Carries the service's current track and playback state into a newly loaded list. If the
     * service list differs but isSamePlaylist accepts it, the service index is kept when it still
     * points at the service's current item; otherwise that item is looked up in the new list,
     * first by identity and then by uri. Example: the service index 3 no longer matches, and the
     * current item is found at 5, so the new list's index becomes 5. A list for another playlist
     * returns early.
     */
    private void syncPlaylistFromService(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepareMerge() runs before the service playlist is compared.
                Playlist.prepareMerge();

                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();

                    // An index of -1, or one whose item is not the service's current item, means
                    // the service list and its cursor no longer agree, so the index is searched
                    // for again.
                    if (servicePlaylistCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            servicePlaylistCurrentIndex = playlist.indexOf(currentItem);

                            if (servicePlaylistCurrentIndex == -1) {
                                servicePlaylistCurrentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistCurrentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(servicePlaylistCurrentIndex)) {
                        playlist.setCurrentIndex(servicePlaylistCurrentIndex);
                    }
                }
                // Copies the live playback state onto the new list before it is handed to the
                // service.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist. It then
     * starts a cache sync, scrolls to the saved row, and handles pending auto-play. An auto-play
     * request is consumed even when playback is not started; if the playlist or service is
     * missing, the request is left for onServiceConnected.
     */
    private void refreshList() {
        final RecyclerView list = recyclerView;

        if (list == null) return;

        if (list.getAdapter() == null) {
            list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio120252));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }
        startCacheSync();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt(KEY_SAVED_INDEX, 0);
            final LinearLayoutManager layoutManager1 = this.layoutManager;

            if (layoutManager1 != null) layoutManager1.scrollToPosition(listIndex);
        }
        final Playlist list2 = playlist;
        final AudioService player = audioService;

        if (list2 != null && player != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = player.getPlaylist();
                final boolean samePlaylist = list2.isSamePlaylist(servicePlaylist);

                // Playback starts at once only if the service is idle, or if it is paused on
                // a different playlist. A running track on this playlist is not interrupted.
                if (player.isStopped() || (player.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);  // play now
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = player.getPlaylist();
                final boolean samePlaylist = list2.isSamePlaylist(servicePlaylist);

                if (player.isStopped() || (player.isPaused() && !samePlaylist)) {
                    playTrack(0);  // play now
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the row from the item id and the action from the group id, matching
     * onCreateContextMenu. On API 23 and above, the sound groups 1 to 3 first pass through the
     * write-settings permission and then the storage permission. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();

        // NO_ID means the item carries no row position, so it is not one of the row actions.
        if (position == View.NO_ID) return super.onContextItemSelected(menuItem);
        final int headerButton = menuItem.getGroupId();

        switch (headerButton) {
            case 1: // set as ringtone
                if (!ringtoneMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(AUDIO_RINGER_REQUEST_CODE, position);
                } else {
                    requestWriteSettingsPermission(AUDIO_RINGER_REQUEST_CODE, position);
                }
                break;
            case 2: // set as Notification sound
                if (!notificationMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(AUDIO_NOTIFICATION_REQUEST_CODE, position);
                } else {
                    requestWriteSettingsPermission(AUDIO_NOTIFICATION_REQUEST_CODE, position);
                }
                break;
            case 3: // set as Alarm sound
                if (!alarmMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(AUDIO_ALARM_REQUEST_CODE, position);
                } else {
                    requestWriteSettingsPermission(AUDIO_ALARM_REQUEST_CODE, position);
                }
                break;
            case 4: // share
                if (!shareMenuEnabled) break;
                Intent intent = null;
                final Playlist list = playlist;

                if (list != null) {
                    final AudioItem itemAtPosition = list.getItem(position);

                    if (itemAtPosition != null) {
                        String text = describeTrack(itemAtPosition);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch from
            // pendingItem.
            case 6: // track info
                final AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            // Downloads the item and plays it when the download completes. A PendingIntent to
            // AudioService carries the row, playlist id, manager prefix, title, and a nested
            // PendingIntent that reloads the saved playlist json. Both PendingIntents get fresh
            // IdGenerator request codes, so they do not match and replace other PendingIntents of
            // the same target.
            case 11:
                final AudioItem item = playlist != null ? playlist.getItem(position) : null;

                if (item !=  null && item.isCacheable() && !item.source.isLive()) {
                    final AudioCacheService cacheService1 = cacheService;
                    final int requestCode = IdGenerator.next();
                    final Playlist list1 = playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null,
                            this, AudioService.class);

                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                    if (list1 != null) playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", list1.id);
                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX", Audio120252_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio120252_PlaylistManager.createLoadIntent(this, "Audio120252_playlist.json");
                    final PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT", loadAction);

                    final PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (playAction != null) {
                        // Uses the bound cache service directly when there is one, and otherwise
                        // sends the download request as a start intent.
                        if (cacheService1 != null) {
                            cacheService1.startDownload(item.uri, false, true, playAction);
                        } else {
                            final Intent intent1= new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                            intent1.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                            intent1.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", playAction);

                            startService(intent1);
                        }
                    } else {
                        Toast.makeText(Audio120252.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 12:
                final AudioItem cacheableItem = playlist != null ? playlist.getItem(position) : null;

                if (cacheableItem != null && cacheableItem.isCacheable() && !cacheableItem.source.isLive()) {
                    final AudioCacheService cacheService1 = cacheService;

                    if (cacheService1 != null) {
                        cacheService1.downloadFile(cacheableItem.uri);
                    } else {
                        final Intent intent1 = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent1.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", cacheableItem.uri);
                        intent1.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        startService(intent1);
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    final AudioItem downloadingItem = playlist.getItem(position);

                    if (downloadingItem != null) {
                        final AudioCacheService cacheService1 = cacheService;

                        if (cacheService1 != null) {
                            cacheService1.cancelDownload(downloadingItem.uri);
                        }
                    }
                }
                break;
            case 16:
                boolean canPause = false;
                final Playlist list4 = playlist;

                if (audioService != null && list4 != null) {
                    // Pause and stop act only when this playlist is the one the service holds and
                    // the row is the current one.
                    canPause = list4.isSamePlaylist(audioService.getPlaylist()) && list4.isCurrentIndex(position);
                }

                if (canPause) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent2 = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent2);
                }
                break;
            case 17:
                boolean canStop = false;
                final Playlist list5 = playlist;

                if (audioService != null && list5 != null) {
                    canStop = list5.isSamePlaylist(audioService.getPlaylist()) && list5.isCurrentIndex(position);
                }

                if (canStop) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent2 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent2);
                }
                break;
            // Resets the row's stored progress to 0. If the row is the service's current one, the
            // player also seeks to 0. The rows are redrawn only when something was reset.
            case 18:
                final Playlist list6 = playlist;

                if (audioService != null && list6 != null) {
                    boolean canClear = false;

                    if (list6.isSamePlaylist(audioService.getPlaylist()) && list6.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(list6.getUri(position), 0);
                        }
                        canClear = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(list6.getUri(position), 0);
                        canClear = true;
                    }

                    if (canClear) {
                        final RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null) adapter1.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                final AudioItem deleteCachableItem = playlist != null ? playlist.getItem(position) : null;

                if (deleteCachableItem != null) {
                    final AudioCacheService cacheService1 = cacheService;

                    if (cacheService1 != null) {
                        cacheService1.deleteCachedFile(deleteCachableItem.uri);
                    } else {
                        final Intent intent1 = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent1.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", deleteCachableItem.uri);
                        startService(intent1);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires button clicks, sets up the list and restores dialog, title
     * and refresh state. Then it obtains the playlist: if the manager is idle, it loads or expands
     * an expandable one, or builds the list straight from the resource arrays; if the manager is
     * busy, it only sets flags and the spinner, and the manager's broadcast later delivers the
     * list. Finally it sets the volume stream, loads ads and applies default colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio120252_activity_title);

        Intent intent = getIntent();

        final ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(View.NO_ID);

            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)  playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);

        layoutManager = layoutManager1;
        recyclerView.setLayoutManager(layoutManager1);

        if (themeId == -1) {
            themeId = AppLabels.getLabelId(this);
        }
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing, so the playlist file is then loaded with a
            // maximum age of 0.
            if (pendingItem != null) wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read only on a fresh launch, so recreating the activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager run already in progress will broadcast its own result, so no second load or
        // expansion starts.
        if (!Audio120252_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio120252_track_types, R.array.Audio120252_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // load the saved playlist if it is less than one day old
                final long maximumFileAge = showingTrackInfo || wasShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylistFile(maximumFileAge);
            } else {
                // Non-expandable playlists come straight from the resource arrays and are shown at
                // once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.key = "Audio120252/playlist_575876_580972_120252";
                final Playlist.PlaylistBuilder playlistBuilder2 = playlistBuilder.fromResources(this,
                        R.array.Audio120252_track_files, R.array.Audio120252_track_titles, R.array.Audio120252_track_descriptions, R.array.Audio120252_track_types);

                playlistBuilder2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder2.shuffleMode = getShuffleMode();
                playlistBuilder2.repeatMode = getRepeatMode();
                playlistBuilder2.ownerClassName = getClass().getName();
                playlist = playlistBuilder2.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio120252_track_types, R.array.Audio120252_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio120252_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.load(this, contentLayout);

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);

    }

    /**
     * The legacy dialog API creates each id once and reuses it until removeDialog; onPrepareDialog
     * refreshes the content on every show. Both ways of closing the info dialog clear
     * showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog, so the
                        // next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar or removed entirely. The refresh item is kept only
     * for expandable playlists, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.load(this, contentLayout);
    }

    /**
     * Cancels any metadata fetch so that its callback does not post dialogs after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share describes the
     * service's current track if it has one, otherwise the local current row, falling back to the
     * app label. The shuffle items leave consumed false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = false;

        switch (menuItem.getItemId())	{
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        text = text.length() > 0 ? (text + " ") : text;
                        text = text + currentItem.uri;
                    }
                } else {
                    final Playlist list = playlist;

                    if (list != null && list.getCurrentIndex() != -1) {
                        text = describeTrack(list.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                consumed = true;
                break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(menuItem)) {
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Saving the visible row here lets refreshList scroll back to it after a reload.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, it sets the title and shows each of artist, album, year, stream status
     * and description with its heading and divider only when the value is non-empty, then restores
     * the scroll offset. For the progress dialog, it starts the fetch that matches pendingItem:
     * stream metadata for live streams, tags from the packaged file for assets, and tags from the
     * stream for other tracks. With no pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingItem;

            if (track != null) {
                // A live stream whose last query came back empty skips the network and shows the
                // empty result straight away.
                if (track.source.isLive()) {
                    if (hasNewBadHtml(track.uri)) {
                        pendingItem = track;
                        final TrackLoader.Listener callback = new TrackLoader.Listener() {
                            @Override
                            public void onLoaded(final StreamMetadata metadata) {
                                // An empty result records the uri, so reopening the info for the
                                // same stream does not query it again.
                                if (metadata == StreamMetadata.empty()) lastBadHtml = track.uri;
                                showTrackInfo(track, metadata, null);
                            }
                        };
                        final TrackLoader task = new TrackLoader(callback);

                        infoTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, StreamMetadata.empty(), null);
                    }
                } else {
                    pendingItem = track;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(track, StreamMetadata.empty(), info);
                        }
                    };
                    if (track.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);

                        infoTask = task;
                        try {
                            String uri = track.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist names a folder, else
                            // just the uri. If openFd fails, the pending request is dropped and
                            // the spinner is removed.
                            final String path = folder != null && !"".equals(folder) ? (folder + "/" + uri) : uri;

                            task.execute(getAssets().openFd(path));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);

                        infoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();

            if (subMenu != null) {
                final int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();

            if (subMenu != null) {
                int selectedItemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                }
                final MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code names the sound type, and the sound is set only when the first result is a
     * grant. The pending state is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_RINGER_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestSlot = -1;
    }

    /**
     * When returning from the background, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, and SAVED loads the file if it is under a day
     * old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // expand or reload the playlist depending on its saved status
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio120252_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The scroll offset is read live from
     * the dialog view, so a recreated info dialog reopens at the same position.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private boolean serviceBindRequested;

    /**
     * Binds the player once per start cycle and the cache service on every start, registers the
     * three local receivers if they are absent, then syncs the seek bar. playerType is read fresh
     * from preferences each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");

            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio120252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, and drops the
     * cached title and seek-bar views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio120252_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbound unconditionally, which matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blinker is restarted by the service connection on the next start if still paused.
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A theme colour of -1 leaves the controls' background unchanged; the accent colour is then
     * used to retint icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;

            final LinearLayout player = (LinearLayout)findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * A value of -1 means defaultIconColor comes from the toolbar theme's primary colour, or stays
     * unchanged if there is no such theme; any other value is used directly. themeIconColor is the
     * theme's secondary colour, with defaultIconColor as its fallback. Playback buttons and the
     * time and title texts get the default colour; the shuffle and repeat indicators get the theme
     * colour.
     */
    private void applyToolbarColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            final int defaultColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (defaultColorId != 0) {
                final int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, defaultColorId));
                defaultIconColor = defaultColor;
            }
        } else {
            defaultIconColor = toolbarColor;
        }
        themeIconColor = defaultIconColor;
        final int themeColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeColorId != 0) {
            themeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeColorId), defaultIconColor);
        }

        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        final TextView instructions = (TextView)findViewById(R.id.track_title);
        if (instructions != null) {
            instructions.setTextColor(defaultIconColor);
        }
        final TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(defaultIconColor);
        }
        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    /**
     * Records the pending sound. On OK it opens the system write-settings screen for this app's
     * package, and onActivityResult continues with setSoundWithPermission once the grant is given.
     * Any other answer, or a cancel, clears the pending state.
     */
    private void requestWriteSettingsPermission(final int settingType, int slot) {
        pendingRequestCode = settingType;
        pendingRequestSlot = slot;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                        startActivityForResult(intent, AUDIO_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestSlot = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestSlot = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestSlot = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The grant is judged by canWriteSettings and not by resultCode; a missing grant clears
        // the pending request.
        if (requestCode == AUDIO_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestSlot != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestSlot);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestSlot = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses a single Toast, so fast mode changes replace the shown text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null argument gives false.
     * Example: lastBadHtml is "a" and the call passes "a", so the result is false and no new query
     * starts.
     */
    private boolean hasNewBadHtml(final String htmlContent) {
        final String lastHtml = lastBadHtml;

        return htmlContent != null && !htmlContent.equals(lastHtml);
    }
}
