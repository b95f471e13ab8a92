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

/**
 * Acts as the click listener for every transport button and as the adapter's row-click and
 * row-context-menu listener. Its fields are shared between lifecycle callbacks, the two
 * ServiceConnections and the LocalBroadcastManager receivers, all of which Android runs on the
 * main thread; only CacheSyncTask.doInBackground reads activity state from another thread.
 */
public class Audio119719 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; here it is only
     * consulted by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * The playlist shown by the adapter. Playlist-manager broadcasts replace it, and the service
     * connection swaps in the service's own object when both hold the same playlist, after which
     * edits to one are edits to the other.
     */
    private Playlist playlist;
    private AudioCacheManager cacheConnectionHolder;
    /**
     * Set only when audioServiceConnection connects and cleared in onDestroy; binding is
     * asynchronous, so every user of it checks for null first. onServiceDisconnected leaves this
     * reference in place and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection callback runs; serviceStarting is raised as
     * soon as bindService is issued so onStart does not bind a second time while the first bind is
     * still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Bound cache service, or null before its connection arrives; cache actions fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * True when the resource track types need runtime resolution. It routes the playlist through
     * the playlist manager instead of building it in place, triggers a save in onStop and a reload
     * in onRestart, and is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none; it is read only
     * on a fresh launch and reset to -1 by whichever of the service connection or
     * refreshPlaylistView consumes it first.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast so quick successive mode changes replace the text on screen
     * instead of queuing separate toasts.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * pendingRequestCode holds the action code 1, 2 or 3 (ringtone, notification, alarm) and
     * pendingRingtoneType holds the playlist index passed with it; -1 in either means nothing is
     * pending. They carry the request across the settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Feature switches for the context menu and the share action; all start true, and the menu
     * code only adds or handles an entry while its switch is set.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True while the track info dialog should be on screen; both dialog buttons and cancel clear
     * it, and it is saved so the dialog is re-bound after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description scroll view, captured in onSaveInstanceState and
     * reapplied when the dialog is prepared again; showTrackInfo resets it to 0 for new results.
     */
    int trackInfoScrollY;
    /**
     * Text bound into the track info dialog, filled by populateTrackInfo. Kept in fields and saved
     * state so a recreated dialog can be re-bound without fetching again; empty or null values
     * hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Fetch callbacks compare their item's uri with it and drop
     * results once it has changed or been cleared, so clearing it is how a stale fetch is ignored.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch returned StreamMetadata.empty();
     * isUrlChanged uses it to skip a new fetch for that same uri. Declared volatile; it is written
     * in the TrackLoader callback and read from the progress dialog path.
     */
    volatile String lastFailedUrl;
    /**
     * Ids passed to showDialog and removeDialog and dispatched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;
    /**
     * Initial values are replaced by applyThemeColors from onCreate and onToolbarSwatchReady;
     * activeColor tints enabled controls and inactiveColor tints shuffle and repeat when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Stays -1 until onCreate fills it from AppLabels.getLabelId; it is then passed to
     * AppLabels.getLabel to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text written to the track title view by setTitleText; saved and restored so the title
     * survives recreation, and compared against the no-track string by the stopped-state logic.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to change
     * dialogs from fetch callbacks and from inside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is non-null only between onStart, which registers it, and onStop, which
     * unregisters and clears it; the null checks stop a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first track (index 0) is started once both the playlist and the service are
     * available; the service connection and refreshPlaylistView clear it when they act on it.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Branch out based on the menu group
        switch (menuItem.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to decide what to fetch.
                        pendingItem = item;
                        showDialog(DLG_PROGRESS);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // On API 23 and later, system sound changes need the write-settings grant;
                    // without it the request is parked and resumed from onActivityResult after the
                    // settings screen returns.
                    if (canWriteSettings()) {
                        startRingtoneAction(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The track text is used when the item exists; the app-label text is
                            // the fallback when it comes back empty.
                            String listening = buildNowPlayingText(item);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Download-and-play applies only to cacheable, non-live items; anything else
                    // falls through to the final return true without acting.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // A fresh request code per download keeps each PendingIntent distinct;
                        // PendingIntent.getService with the same request code and an equal intent
                        // would hand back an existing one whose extras are not replaced when flags
                        // are 0.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX", Audio119719_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", itemTitle);
                        }
                        // Also save an intent which can be used to load the
                        // right playlist
                        Intent loadIntent = Audio119719_PlaylistManager.createLoadIntent(this,"Audio119719_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                        // Pending intent that plays the track once it is downloaded
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Have the Audio Cache Service download the file
                            // and play it when ready
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            case 12:
                // Download without autoplay
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Download without autoplay; live or non-cacheable items are skipped.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent cacheintent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheintent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                            cacheintent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                            startService(cacheintent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service holds this same playlist and the row is
                // its current track; startIndex and autoplay are reset first so the action does
                // not restart playback elsewhere.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playintent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playintent);
                        return true;
                    }
                }
                break;
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheintent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheintent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                            startService(cacheintent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);

        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Indicate the selected shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemIndex = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemIndex);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Indicate the selected repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemIndex = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        // Use default
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemIndex);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh first records the list position and player state, then asks the playlist
                // manager to expand the playlist again, which also starts the refresh animation.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text unless it is empty or the
                // no-track string, with the current item's uri appended when shareable; failing a
                // loaded track, the playlist's current item; failing both, the app label. Example:
                // now-playing "Song" and a shareable item with uri U give the listening_to text
                // for "Song" followed by " U".
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    // Include the stream if allowed
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += current.uri;
                    }
                }else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Fall back to the current index even though nothing is playing.
                    listening = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop needs the bound service for its action string; the item counts as handled
                // even when nothing is bound.
                if (audioService != null) {
                    Intent playintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playintent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            return (super.onOptionsItemSelected(menuItem));
        }

        return true;

    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Set the playlist in case the current index has changed
                    audioService.setPlaylist(playlist);
                    // Set the start index to 0 in case the previous playback
                    // modified it
                    audioService.startIndex = 0;
                    Intent playintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playintent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playintent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                    startService(playintent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent playintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playintent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playintent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent previntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextintent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextintent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
                break;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {
            case 50:
                // Whatever the result is just check for write settings access.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        // Resume the operation
                        startRingtoneAction(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                // no action
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio119719_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later finds it by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Nothing was inflated so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the prev button
        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get the next button
        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get the shuffle button
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get the repeat button
        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Setup the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Save the default accent color
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Set when track info is being shown or fetched
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {

            // Restore the app's state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track info is being restored if its dialog was showing or a fetch was still pending;
            // that forces the playlist to load with no allowed age below.
            restoringTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the launch extras
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the requested track.
        if (intent != null && savedInstanceState == null) {
            // Track to play automatically
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Without a running load or expansion, an expandable playlist is requested from the
        // manager and arrives by broadcast, while a plain one is built synchronously from the
        // resource arrays. While the manager is busy nothing new is started; the flags are set
        // only on a fresh start and the refresh animation resumes if expansion is running.
        if (!Audio119719_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if any tracks have to be resolved at runtime
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119719_track_types, R.array.Audio119719_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Calculate an appropriate maximum age for the playlist
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                // Load the playlist from file
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key and modes match the template used in expandPlaylist, so both paths
                // describe the same playlist.
                builder.key = "Audio119719/playlist_575876_580972_119719";
                builder = builder.fromResources(this, R.array.Audio119719_track_files, R.array.Audio119719_track_titles, R.array.Audio119719_track_descriptions, R.array.Audio119719_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Finish initializing
                refreshPlaylistView();
            }
        } else {
            // Save the initial expandable playlist state
            if (savedInstanceState == null) {
                // Check if any tracks have to be resolved at runtime
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119719_track_types, R.array.Audio119719_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119719_PlaylistManager.isExpanding(this)) {
                // Animate the refresh button
                startRefreshAnimation();
            }
        }

        // Allow the volume buttons to adjust media playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme instead of a
        // given text color.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case DLG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DLG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                return pd;
            default:
                return (super.onCreateDialog(id));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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
    protected void onPause() {
        super.onPause();
        // Save state
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // Bind the track info for display
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Bind the artist line if there is one
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Bind the album line if there is one
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Bind the year line if there is one
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Bind the shoutcast line if there is one
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Bind the description if there is one
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted because the scroll view has not laid out the new
                        // text yet, so an immediate scrollTo would be clamped.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_PROGRESS) {
            AudioItem item = pendingItem;
            // Kick off a fetch of the track info
            if (item != null) {
                if (item.source.isLive()) {
                    // Avoid refetching the data
                    if (isUrlChanged(item.uri)) {
                        pendingItem = item;
                        TrackLoader.Listener listener = new TrackLoader.Listener() {
                            public void onLoaded(StreamMetadata metadata) {
                                // Compared by reference to StreamMetadata.empty(); a match records
                                // this uri in lastFailedUrl so the next request skips the fetch.
                                if (metadata == StreamMetadata.empty()) {
                                    lastFailedUrl = item.uri;
                                }
                                // Results for an item that is no longer pending are dropped.
                                if (pendingItem != null && item.uri.equals(pendingItem.uri)) {
                                    showTrackInfo(item, metadata, null);
                                }
                            }
                        };
                        TrackLoader loader = new TrackLoader(listener);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty(), null);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo info) {
                            if (pendingItem != null && item.uri.equals(pendingItem.uri)) {
                                showTrackInfo(item, StreamMetadata.empty(), info);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String url = item.uri;
                            // Asset paths are relative to the playlist folder when it is set;
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                url = assetPath + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DLG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DLG_PROGRESS);
                    }
                });
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio119719_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist from storage
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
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
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the current scroll location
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Save the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioservice = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this, AudioService.class);
            audioservice.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            bindService(audioservice, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Register a receiver for broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register a broadcast receiver for set ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register a broadcast receiver for the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();

    }

    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio119719_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(audioCacheConnection);
        cacheServiceBound = false;

        // Unregister the audio receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the set ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear all references
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blinker is restarted by the service connection on the next start if still paused.
        stopBlinking();

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set the background color of the music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Repaints both indicators from the stored modes, after the service or playlist may have
     * changed.
     */
    private void applyModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the title with artist, album and year in parentheses, comma separated and skipping
     * empty parts, appends the uri when the item is shareable, uses the uri alone when the title
     * is empty, and wraps the result in the listening_to string. Example: title T, artist A, no
     * album, year Y gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                text = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, text));
    }

    /**
     * A template playlist carrying key, modes and owner is handed to the manager through its
     * static setCurrentPlaylist before the EXPAND intent names the resource arrays and file. The
     * manager saves the expanded list to the file and announces completion with PLAYLIST_EXPANDED,
     * which stops the animation started here.
     */
    private void expandPlaylist() {

        // Expand the playlist
        Intent inputIntent = new Intent("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119719_PlaylistManager.class);

        // Pass the playlist settings to the playlist manager
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio119719/playlist_575876_580972_119719";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio119719_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        inputIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119719_track_files);
        inputIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119719_track_titles);
        inputIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119719_track_descriptions);
        inputIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119719_track_types);
        inputIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119719_playlist.json");
        // Save the playlist after expanding it
        inputIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(inputIntent);

        // Animate the refresh button
        startRefreshAnimation();

    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists; called from CacheSyncTask's background thread.
     */
    private boolean hasCachedFile(String path) {
        return (audioCacheService != null && path != null && path.length() > 0 && (new File(audioCacheService.getItemPath(path)).exists()));
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Below API 23 (M) there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for a null uri or the uri in lastFailedUrl; true means the live metadata should be
     * fetched.
     */
    private boolean isUrlChanged(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    private void refreshPlaybackUi() {

        // Initialize progress
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no action
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no action
                    }

                });
                // Enable the correct play button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager loads the named file if it is younger than maxAgeMillis and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.LOAD", null, this, Audio119719_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119719_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Retrieve the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Set the start index to 0 in case the previous playback
            // modified it
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    private void populateTrackInfo(AudioItem item, StreamMetadata metadata, TrackInfo tags) {

        String lineBreak = System.getProperty("line.separator");

        boolean keepMetadata = (metadata != null && metadata != StreamMetadata.empty());
        // Store the track info in case the Dialog is recreated
        trackInfoTitle = (keepMetadata && metadata.getSongTitle().length() > 0) ? (item.title + lineBreak + lineBreak + metadata.getSongTitle()) : (item.title);
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
        // Get the shoutcast info
        if (keepMetadata) {
            trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + (getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate));
        } else {
            trackInfoShoutcast = "";
        }

    }

    /**
     * Zeroes the seek bar and time text, looking the seek bar up again when onStop cleared it.
     */
    private void resetProgress() {

        // Reset the progress indicators
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");

    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Parks the request, then asks for confirmation; OK opens the system write-settings screen
        // for this package with request code 50, while Cancel, any other button or dismissing the
        // dialog drops the parked request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the requested settings
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    private void savePlaylistState() {
        // getPreferences is private to this activity, so these keys do not clash with getPrefs. A
        // list with no fully visible row stores position 0; commit writes synchronously because
        // this runs as the activity is pausing.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static holder before the SAVE intent,
        // which only names the file.
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.action.SAVE", null, this, Audio119719_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119719_playlist.json");
        Audio119719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity file used for list
        // position.
        return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when absent; Enum.valueOf throws if a stored
     * name matches no constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns "audio_event": the type string lowercased with "_event" appended.
     */
    private static String getEventKey() {
        String type = "Audio";
        String keyPrefix = type.toLowerCase();
        return (keyPrefix + "_event");
    }

    /**
     * Maps RingtoneManager's ringtone, alarm and notification types to display names; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Requires mounted external storage and a valid index. Live streams cannot become sounds, and
     * ringtones need telephony; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back by broadcast. Every refusal is shown as a toast.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem info = null;
            if (playlist != null) {
                info = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (info != null) {
                if (info.source.isLive()) {
                    Toast.makeText(Audio119719.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio119719.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(Audio119719.this, SetRingtoneService.class);
                // Add the intent extras
                ringtoneIntent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", info);
                ringtoneIntent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                // Start a service to actually set the ringtone
                startService(ringtoneIntent);

            } else {
                Toast.makeText(Audio119719.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            // (e.g. the media is read only or not mounted)
            Toast.makeText(Audio119719.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time views are found lazily and cached; a missing view makes these setters do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, then the local playlist, then the indicator, then persists
     * it so getRepeatMode returns it; the toast is skipped for a null or empty message, as from
     * the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update the internal playlist's state
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        // Toast the change
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                // Shuffle the track listing.
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Toast the change
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Also records the text in statusText so it survives recreation even when no title view
     * exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Message with OK and Cancel buttons
        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ignores null or empty messages and reuses one Toast so the latest message replaces the
     * previous one.
     */
    private void showToast(String message) {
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

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {

        // Clearing pending state first makes any later callback for the same fetch fail its
        // pendingItem check. The dialog swap runs through the handler so it happens on the main
        // thread whatever thread delivered the result.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DLG_PROGRESS);
                    populateTrackInfo(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isUrlChanged(item.uri);
                }
            });
        }

    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The progress view can only be expanded once the refresh menu item exists; until then the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // The actual animation cannot be started until the refresh menu item
        // is displayed
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Parks the request, then checks the storage permission. If missing, a rationale dialog
     * precedes the request when Android asks for one, and the grant resumes in
     * onRequestPermissionsResult with the same code 1 to 3. With permission held, the sound is set
     * immediately and the parked request cleared.
     */
    private void startRingtoneAction(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user for file save permissions
                                ActivityCompat.requestPermissions(Audio119719.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the requested settings
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                // Prompt the user for file save permissions
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Leaves the time text visible when blinking stops, since the blinker may have stopped it
     * mid-cycle while hidden.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Collapses the progress view and clears any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void syncPlaylist(Playlist updatedPlaylist) {

        if (audioService != null && updatedPlaylist != null) {
            // Sync the state of the audio service with the updated playlist
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepareMerge();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // Ensure the update is for the same list of files and not
                    // the user reloading with another
                    if (!audioPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // Find the current track
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        // See if the item can be found
                        currentIndex = (currentItem != null) ? updatedPlaylist.indexOf(currentItem) : -1;
                        if (currentIndex == -1 && currentItem != null) {
                            // Fall back to the url
                            currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                updatedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Set AudioService playlist
            audioService.setPlaylist(updatedPlaylist);
            // Set the start index to 0 in case the previous playback
            // modified it
            audioService.startIndex = 0;
        }

    }

    private void applyThemeColors(int textColor) {

        // Initialize colors
        if (textColor == -1) {
            int styleResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResource != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, styleResource));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int styleResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, styleResource), activeColor);
        }
        // Apply colors to controls
        ImageView ibtn = (ImageView) findViewById(R.id.play);
        if (ibtn != null) {
            ibtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView) findViewById(R.id.pause);
        if (ibtn != null) {
            ibtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        ibtn = (ImageView) findViewById(R.id.prev);
        if (ibtn != null) {
            ibtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView) findViewById(R.id.next);
        if (ibtn != null) {
            ibtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ibtn != null) {
            ibtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibtn != null) {
            ibtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }

    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, // context
                    this, // ItemClickListener
                    this, // ContextMenuListener
                    playlist, // Playlist
                    R.layout.audio_list_row_audio119719 // row layout
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing or set the current track, etc. as needed
        if (playlist != null && audioService != null) {
            // A requested track is played when the service is idle, or when it is paused on a
            // different playlist. Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                // Start playing the current track
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                refreshPending = false;
                autoPlayTrack = -1;
                return;
            } else if (!refreshPending) {
                return;
            }
            // Reset the auto refresh flag
            refreshPending = false;
            // Start playing a new playlist
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                playTrack(0);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color; SHUFFLE
     * keeps the current icon and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // Set the indicator of the new shuffle mode
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = -1;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;

            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF, ALL_TRACKS and unknown modes use the plain
     * repeat icon, and the final SRC_IN filter sets the color from the chosen mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // Set the indicator of the new repeat mode
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color = -1;
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {

        boolean sameAudioPlaylist = playing && isPlayingCurrentPlaylist();
        // Update the state of the play buttons

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (sameAudioPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (sameAudioPlaylist) {
                // Enable the pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Disable the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the service is bound and holds the same playlist as the list shown, whether or not
     * it is currently playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /// Implementation of Runnable to update the time indicator on the seek bar
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /// Implementation of Runnable to update the visibility of a control based on its current visible state
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time visibility
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Refreshes the UI and starts blinking when paused, then reconciles playlists: an empty
        // service playlist receives the local one, and a matching service playlist replaces the
        // local field and adapter data so both refer to the same object. Any requested track or
        // pending refresh is then played, and the mode indicators repainted.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Start playing the current track in case one was clicked
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Set the audio service's playlist
                    audioService.setPlaylist(playlist);
                    // Set the start index to 0 in case the previous playback
                    // modified it
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Use the Audio Service's playlist
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Set the playlist adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Ensure the specified track is playing
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Play a new playlist
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Set the shuffle and repeat indicators
            applyModeIndicators();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // The service is pointed at its shared file, this activity's own cache file is merged in,
        // and a sync task then reconciles cache entries with the playlist and playback state.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            String filename = "Audio119719_cache.dat";
            audioCacheService.loadAndMerge(filename);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119719.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Reconciles cache entries with files on disk and the service's playback state off the main
     * thread. takeSnapshot in onPreExecute copies items and service state while still on the main
     * thread, so doInBackground reads that snapshot rather than the live playlist.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask {
        Audio119719 activity;

        @Override
        protected void onPreExecute() {
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected void onCancelled() {
            // no action
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            if (items != null && activity.audioCacheService != null) {
                boolean isConnected = NetworkUtils.isCachingAllowed();
                boolean isUnmetered = NetworkUtils.isAvailable();
                if (hasService) {
                    boolean isPlayingPlaylist = serviceSameList;
                    // When the service is not playing this playlist, the empty item is used as the
                    // current item so no row matches it.
                    AudioItem current = isPlayingPlaylist ? serviceCurrentItem : AudioItem.empty();
                    int size = items.length;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = items[i];
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isSameItem = item.matches(current);
                            if (activity.audioCacheService.hasEntry(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.cached) {
                                    // Unflag the item if its cached file is unavailable
                                    boolean handledByNetwork = false;
                                    if (isConnected) {
                                        handledByNetwork = activity.hasCachedFile(cacheItem.path);
                                    }
                                    if (!handledByNetwork) {
                                        activity.audioCacheService.setItemFlag(itemPath, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reset the item if its cached file is unavailable
                                    boolean handledByNetwork = false;
                                    if (isConnected) {
                                        handledByNetwork = activity.hasCachedFile(cacheItem.path);
                                    }
                                    if (handledByNetwork) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isUnmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        // Queue the download
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isSameItem) {
                                        // Reset the state of the cache item so
                                        // it is not stuck in playing
                                        activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (isPlayingPlaylist && isSameItem) {
                                // Update the state of the current item
                                CacheItem.CacheState newState;
                                if (servicePlaying) {
                                    newState = serviceStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (servicePaused) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused
                                    continue;
                                }
                                activity.audioCacheService.setStatus(itemPath, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service snapshot only the file-based checks run: confirmed cached
                    // files are skipped, missing ones lose their flag, and DOWNLOADED entries are
                    // flagged or reset; entries in any other state are left alone.
                    int size = items.length;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = items[i];
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.audioCacheService.hasEntry(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.cached) {
                                    if (isConnected && activity.hasCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isConnected && activity.hasCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (items != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object data) {
            Boolean result = (Boolean) data;
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Refresh the list to show changes to the cache
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                // Update the button state
                String stateString = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        // no action
                        break;
                }
                // Redraw the list to update the state indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the no-track string; while stopped, a title
                // other than the no-track string is blanked instead of updated.
                String text = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                // Get the error message and update the status text
                String message = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service uses the current playlist
                boolean isSameAsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio119719_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Update the repeat and shuffle modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the state of the audio service with the updated
                    // playlist
                    syncPlaylist(playlist);
                    // Refresh the list
                    refreshPlaylistView();
                    // Update the indicators
                    applyModeIndicators();
                    // Resave the playlist in case it changed
                    savePlaylist();
                    // Set the AudioService's playlist if there was none set with
                    // the current index set in syncPlaylist
                    if (isSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        // Set the start index to 0 in case the playback
                        // modified it
                        audioService.startIndex = 0;
                    }
                    // Update the progress and buttons
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start loading the playlist by expanding it
                expandPlaylist();
            } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the audio service uses the current playlist
                boolean isSameAsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio119719_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Update the repeat and shuffle modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the state of the audio service with the updated
                    // playlist
                    syncPlaylist(playlist);
                    // Refresh the list
                    refreshPlaylistView();
                    // Update the indicators
                    applyModeIndicators();
                    // Set the AudioService's playlist if there was none set with
                    // the current index set in syncPlaylist
                    if (isSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        // Set the start index to 0 in case the playback
                        // modified it
                        audioService.startIndex = 0;
                    }
                }
                // Enable the refresh button
                stopRefreshAnimation();
            } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action
            } else if ("com.melnetra.baltimore98rockapp.Audio119719.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error based on the returned status
                String statusString = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            // no action
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Enable the refresh button
                            stopRefreshAnimation();
                            break;
                    }
                }
            }

        }
    }
}
