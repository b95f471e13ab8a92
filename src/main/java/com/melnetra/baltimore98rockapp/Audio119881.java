/*
 * Drives one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and controls playback by sending action intents to a bound AudioService, while keeping the seek
 * bar, time labels, play/pause buttons and shuffle/repeat indicators in step with that service.
 * onStart binds the player and cache services and registers three local receivers, and onStop
 * undoes each of these steps. The playlist comes either straight from resource arrays in onCreate
 * or through PlaylistManagerReceiver after a load or expand request to
 * Audio119881_PlaylistManager; it is then given to the adapter and, once bound, to the service.
 * Shuffle and repeat modes are kept in a private SharedPreferences file and applied to both the
 * local playlist and the service's playlist.
 */
package com.melnetra.baltimore98rockapp;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. refreshAdapter passes this activity to the PlaylistAdapter constructor
 * for each of those roles.
 */
public class Audio119881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group IDs. onCreateContextMenu puts the action in the group ID and the row
     * position in the item ID, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ALLOW_CACHING = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_QUEUE = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PLAY_TRACK_PAUSED = 16;
    private static final int CONTEXT_MENU_PLAY_TRACK_STOPPED = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    /**
     * IDs passed to showDialog. Showing DIALOG_PROGRESS starts the track-info fetch in
     * onPrepareDialog, and DIALOG_TRACK_INFO displays the fetched result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Storage-permission request codes that also select the sound kind.
     * requestStorageThenSetRingtone and onRequestPermissionsResult map them to ringtone types 1, 2
     * and 4, in that order.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * ringtone request when a result arrives under this code.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
    private static boolean logEnabled = true;
    /**
     * Shared by every instance of the screen and read only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Starts at -1 and is filled once in onCreate from AppLabels.getLabelId. Both share actions
     * pass it to AppLabels.getLabel to build their fallback text.
     */
    int defaultColor = -1;
    private boolean configurationRetained;
    /**
     * Hold the state of one ringtone request. pendingPermissionCode is a REQUEST_PERMISSION_* code
     * and pendingPermissionType is the row position from the context menu; both are -1 when no
     * request is in progress. Each path that finishes, denies or cancels a request resets both, so
     * a later grant cannot act on a stale row.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so repeated messages share one Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls. applyToolbarColors replaces both: primary is used for the
     * buttons, title and time labels, and secondary for the inactive shuffle and repeat
     * indicators.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * refreshNeeded keeps the refresh item in the options menu. playlistExpandable marks a
     * playlist that the playlist manager builds, saves and reloads, rather than one built straight
     * from resources. Both are written to the saved-state bundle and read back in onCreate.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * serviceBound is set by playerConnection once it connects. serviceBindRequested stops onStart
     * and playTrack from requesting a second bind while one is outstanding. onStop clears both,
     * but only when the service was actually bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The first four switches are checked twice: when the row menu is built and again when an
     * entry is chosen. shareMenuEnabled only decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; the tick shows the time label when this is true and hides it
     * when false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted from the track-info
     * callbacks changes dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    /**
     * Assigned in onCreate. Several handlers call recyclerView.getAdapter() without checking
     * recyclerView, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Records a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    private int lastRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Cached lookup of the title view. playTrack and onStop set it to null, which makes the next
     * updateSeekBar rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same list, and PlaylistManagerReceiver replaces it with the manager's
     * list after a load or expand.
     */
    private Playlist playlist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; autoPlayPending
     * asks for track 0 instead. Whichever of onServiceConnected and refreshAdapter first has both
     * a playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheManager pendingConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Holds only the most recently started sync task, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track-info dialog state. gettingTrackInfoItem is the item being fetched and trackInfoTask
     * the fetch in progress. The trackInfo* strings and trackInfoScrollY are what
     * DIALOG_TRACK_INFO shows; they, showingTrackInfo and lastBadHtml are carried across
     * recreation in the saved-state bundle.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back as StreamMetadata.empty(). A repeated
     * request for that same uri shows empty info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * R.string.no_track to decide whether a stop or new now-playing text should blank the title.
     */
    private String statusText;

    /**
     * On connect it adopts the service, refreshes the controls, reconciles the two playlists and
     * then runs any pending auto-play. Auto-play comes last because playTrack needs audioService
     * and the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled below. On a fresh connection the service
            // may still hold no list or another list, in which case this leaves the seek bar
            // disabled until a later update.
            updateSeekBar();

            // A paused service makes the time label blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTask != null) {
                    titleBlinkTask.start();
                }
            }

            // There are three cases. An empty service list takes ours. A service list for the same
            // playlist replaces ours, so both share one instance and the adapter follows it. Any
            // other list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each time the service is given a list here, startIndex is reset to 0 and
                    // auto-play is turned off.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Launch auto-play runs here only if the playlist already existed when the service
                // connected; otherwise refreshAdapter performs it once the playlist arrives.
                // Unlike refreshAdapter, this path plays without first checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the saved preferences, not from the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service selects its shared file and merges in this screen's own cache
     * file, and then the row states are checked against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio119881_cache.dat");
            // startCacheSync also needs the playlist. If the playlist has not arrived yet this
            // does nothing, and refreshAdapter starts the sync later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };

    /**
     * The runnable only flips the visibility of the current-time label. When it runs is decided by
     * the start and stop calls made when playback becomes Paused or leaves that state.
     */
    private BlinkController titleBlinkTask = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the current-time label. It reposts itself
     * after 1000 ms only while the service reports playing, so it stops by itself after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();

                // A position of -1 means the service has no position; the label then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

                return;
            }
        }
    };

    /**
     * True only when a service is connected, a playlist exists and the service holds the same
     * playlist. Prev, next, the seek bar and the play buttons use it to choose between steering
     * the service and just moving the local selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when there is no TelephonyManager, so only a device that reports
     * PHONE_TYPE_NONE counts as lacking phone service. Both the ringtone menu entry and
     * setStorageRingtone for type 1 depend on it.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE));
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The type parameter carries the row position from the context menu; the sound kind comes from
     * requestCode. For example, a notification sound for row 5 arrives as (2, 5) and becomes
     * setStorageRingtone(5, 2). If storage access is already granted, the sound is set at once and
     * the pending state cleared; otherwise the pending values wait for onRequestPermissionsResult
     * or for the rationale to be dismissed.
     */
    private void requestStorageThenSetRingtone(int requestCode, final int type) {
        pendingPermissionCode = requestCode;
        pendingPermissionType = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setStorageRingtone(type, 1);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setStorageRingtone(type, 2);
                    break;

                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setStorageRingtone(type, 4);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio119881.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                default:
                                    pendingPermissionCode = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingPermissionType = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this app
     * with REQUEST_SYSTEM_WRITE_SETTINGS, and onActivityResult continues with the storage step if
     * the grant was given. Any other choice clears the pending request.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, final int type) {
        pendingPermissionCode = requestCode;
        pendingPermissionType = type;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri
                                        .parse("package:com.melnetra.baltimore98rockapp"));
                                startActivityForResult(writeSettingsIntent, REQUEST_SYSTEM_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument:
     * BUTTON_POSITIVE versus anything else.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looks the seek bar up again on each call, because onStop nulls it. When the service holds
     * this playlist, it enables the bar, sets max, progress and the time labels, attaches the seek
     * listener and syncs the play buttons; otherwise the bar is disabled. User seeking therefore
     * only works after this path has run once with the playlists matching.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is written only when trackTitleView is null,
                    // which first happens after onStop or playTrack. setTrackTitle then caches the
                    // view again, so later calls skip this step.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime = null;

                    // Positions and durations are in milliseconds for TimeFormatter, and -1 from
                    // the service is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int totalTime = audioService.getDuration();
                    String trackLength = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";

                    setTotalTime(trackLength);

                    // The first tick comes one second later; after that, progressUpdater reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls from the updater and the
                        // receivers arrive with fromUser false, so they do not feed back into the
                        // service. The label follows the drag even after the service has moved to
                        // another playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayButtons shows the pause button only while the service is playing this
                // playlist.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds this playlist;
     * in every other case play is shown. Each button is looked up once and then cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the row in the local playlist, gives the whole playlist to the service, and starts
     * the service with a play intent that carries the index. If the adapter has no item at that
     * index or no service is connected, nothing plays, but the local selection has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The intent targets the connected service's own class and play action. Because it
                // goes through startService, the service keeps running beyond the binding.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes the next updateSeekBar pull the new track's
                // text.
                trackTitleView = null;

                // If a bind is still outstanding, the connection callback refreshes the controls;
                // otherwise they are refreshed here straight away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * This file holds the saved shuffle and repeat modes. savePlaylistState uses getPreferences
     * instead, which is a separate file private to this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode constant. The fallbacks to the playlist, the service
     * or SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences state = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;

        if (state != null) {
            String modeName = state.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in secondaryTint. SHUFFLE keeps the current drawable and
     * switches it to primaryTint. Any other value resets the icon and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;

                case SHUFFLE:
                    color = primaryTint;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's list, then updates the
     * indicator, the preferences and an optional toast. In SHUFFLE mode the service list is
     * reshuffled only if its order differs from the freshly shuffled local list, so a shared
     * instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences state = getPlayerPreferences();

        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                // onClick and onPrepareOptionsMenu read this preference back as the current mode,
                // not the playlist field.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass a null message, so only the indicator button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, using the same fallback rules as
     * getSavedShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences state = getPlayerPreferences();
        Playlist.RepeatMode mode = null;

        if (state != null) {
            String modeName = state.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF both show the plain repeat icon and
     * differ only by tint, primary versus secondary. The colorPrimary filter set for ALL_TRACKS is
     * replaced by the SRC_IN filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = primaryTint;
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode, whereas shuffle is written into the
     * service's playlist. The local playlist and the preferences are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences state = getPlayerPreferences();

        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Looks the label up once and caches it. currentTimeView is also the view the blink task
     * toggles and onStop makes visible again.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is made once with empty text, and its text is
     * replaced on each call.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * With -1, the primary tint comes from the toolbar theme's primary colour when that attribute
     * resolves; otherwise the current primaryTint stays. Any other value is used directly. The
     * secondary tint starts equal to the primary and is then derived from the toolbar theme.
     * Active shuffle or repeat indicators show secondaryTint afterwards until
     * updateShuffleIndicator or updateRepeatIndicator runs again.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int tbResId = ThemeUtils
                    .getAttrResourceId(this, R.attr.toolbar_theme);

            if (tbResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this,
                        tbResId));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }

        secondaryTint = primaryTint;

        int tbResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (tbResId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tbResId), primaryTint);
        }

        ImageView playTint = (ImageView) findViewById(R.id.play);

        if (playTint != null) {
            playTint.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseTint = (ImageView) findViewById(R.id.pause);

        if (pauseTint != null) {
            pauseTint.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTitleView = (TextView) findViewById(R.id.track_title);

        if (currentTitleView != null) {
            currentTitleView.setTextColor(primaryTint);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryTint);
        }

        ImageView prevTint = (ImageView) findViewById(R.id.prev);

        if (prevTint != null) {
            prevTint.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTint = (ImageView) findViewById(R.id.next);

        if (nextTint != null) {
            nextTint.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleTint = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleTint != null) {
            shuffleTint.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatTint = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatTint != null) {
            repeatTint.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;

        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * itemId is a playlist position and type is 1, 2 or 4. The checks run in order: external
     * storage mounted, playlist present, valid item, not a live stream, and for type 1 a phone
     * radio. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the type; each failed check shows its own long toast.
     */
    private void setStorageRingtone(int itemId, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId)
                        : null;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to skip
     * refetching metadata from a live stream whose last fetch came back empty.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return ((newBadHtml != null) && (!newBadHtml.equals(lastBadHtml)));
    }

    /**
     * Needs a connected cache service and a non-empty name. The cache service turns the name into
     * a path, which is then checked on the file system; CacheSyncTask calls this from
     * doInBackground.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses joined by
     * commas, then the uri if the item is shareable, all wrapped by R.string.listening_to. For
     * example, title Song, album Live, no artist and year 1999 on an unshareable item give Song
     * (Live, 1999). Without a title only the uri is used; with neither, the empty string is
     * formatted.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";

                    if (hasAlbum) {
                        itemTitle += album;

                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                // itemTitle is never empty in this branch, so the space before the uri is always
                // added.
                if (audioItem.isShareable()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += audioItem.uri;
                }

                trackTitle = itemTitle;
            } else {
                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, trackTitle);
        return listeningTo;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the menu item does not exist yet, sets startProgressWhenReady so onCreateOptionsMenu can
     * expand it later; otherwise the item's action view is expanded now.
     */
    private void startRefreshAnimation() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view if there is one and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with ageHint as the maximum age
     * in milliseconds. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageHint) {
        Intent loadIntent = new Intent(
                "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.LOAD", null, this,
                Audio119881_PlaylistManager.class);
        loadIntent
                .putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119881_playlist.json");
        loadIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", ageHint);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a fresh playlist carrying this screen's key, source AUTOMATIC and the
     * saved modes. It then asks the manager to expand the four track resource arrays into a full
     * playlist and save it. The refresh animation started here ends on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119881_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio119881/playlist_575876_580972_119881";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The playlist is handed over through a static setter rather than the intent, so it is set
        // before the service is started.
        Audio119881_PlaylistManager
                .setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119881_track_files);
        expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119881_track_titles);
        expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119881_track_descriptions);
        expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119881_track_types);
        expandIntent
                .putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119881_playlist.json");
        expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter with the current playlist, starts a cache sync, scrolls to
     * the saved row and then runs any pending auto-play. It returns at once if onCreate has not
     * yet set recyclerView.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio119881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // listIndex comes from the activity's private preferences, which savePlaylistState writes
        // on pause and on refresh.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play is done here only when the service is idle or is paused on another
        // list, so a track that is already playing is not restarted. The pending flags are cleared
        // either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentListPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentListPlaying)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives the playlist to the manager through the static setter, then asks it to write
     * Audio119881_playlist.json. The answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.action.SAVE", null, this,
                Audio119881_PlaylistManager.class);
        saveIntent
                .putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119881_playlist.json");
        Audio119881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current track, in the activity's private preferences. Nothing is saved
     * without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // If the service already holds a list equal to ours, the index step is skipped.
                // Otherwise the new list is used only if it is the same playlist as the service's.
                // If the service list belongs to another playlist, the method returns before
                // setPlaylist, so the service keeps playing its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }

                    // The service's index is kept while it points at the item the service is
                    // actually playing; otherwise the playing item is searched for in the new
                    // list, first with indexOf and then by uri. For example, a service index of 3
                    // with the playing item now at position 5 of newList ends with
                    // newList.setCurrentIndex(5).
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);

                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a list, including when the
                // two lists were equal.
                newList.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            // Every path that hands a playlist to the service also resets startIndex to 0; keep
            // the two together.
            audioService.startIndex = 0;
        }
    }

    /**
     * Acts on the service's local broadcasts only while the service holds this activity's
     * playlist; otherwise each broadcast is dropped. STATE_CHANGED redraws the buttons, blinking
     * and seek bar and rebinds the rows, POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            boolean ourPlaylist = isPlayingCurrentPlaylist();

            if (!ourPlaylist) {
                return;
            }

            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(actionName)) {
                String playbackState = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is absent or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops, and the bar and label reset to zero until the first position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        // While preparing, playing or stopped the time label stays visible; only
                        // Paused makes it blink.
                        if ((titleBlinkTask != null) && (currentTimeView != null)) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // On Playing, updateSeekBar sets the new duration and starts progressUpdater.
                    case Playing:
                        updateSeekBar();

                        updatePlayButtons(true);

                        if ((titleBlinkTask != null) && (currentTimeView != null)) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // On Paused, play comes back and the time label starts blinking; the position
                    // stays where it stopped.
                    case Paused:
                        updatePlayButtons(false);

                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }

                        break;

                    // On Stopped, the bar and label reset. The title is blanked unless it already
                    // shows the no-track text, so that message survives a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        if ((titleBlinkTask != null) && (currentTimeView != null)) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // This runs for every STATE_CHANGED, including states that the switch ignores.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    String seekTime = formatTime(seekPosition);
                    setCurrentTime(seekTime);
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String newText = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");

                // Non-empty text is blanked while the service is stopped and the title is not the
                // no-track text. Missing or empty text becomes the no-track text.
                if ((newText != null) && (newText.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(actionName)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The rows' cache records are checked once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        if ((audioCacheService != null) && (playlist != null)) {
            // A new task is started on each call, and the field keeps only the newest, which
            // onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Checks each playlist row's cache record against the files on disk and, when the snapshot
     * includes a service, against the service's playback as well. doInBackground returns whether
     * any record changed, and onPostExecute then rebinds the rows. The items come from a snapshot
     * taken in onPreExecute, so the background loop does not read the live playlist.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask {
        // The task specifies no parameter types.
        // The task returns a Boolean value.
        Audio119881 activity;

        @Override
        protected void onPreExecute() {
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            if ((items != null) && (activity.audioCacheService != null)) {
                // Both flags are read once per run. filePresent is false whenever isCachingAllowed
                // is false, so in that case every cached flag is cleared and every DOWNLOADED
                // record drops back to NONE.
                boolean onWiFi = NetworkUtils.isCachingAllowed();
                boolean onMobile = NetworkUtils.isAvailable();

                // With a service in the snapshot, the loop also reconciles queued and playing
                // states against the service's current item.
                if (hasService) {
                    boolean isCurrentListPlaying = serviceSameList;

                    // Use a placeholder if we aren't playing this list
                    AudioItem servicePlaylistCurrent = isCurrentListPlaying ?
                            serviceCurrentItem : AudioItem.empty();

                    // isCancelled is checked on each row, so the cancel in onStop ends the loop
                    // early.
                    for (int count = items.length, index = 0; (index < count) && !isCancelled();
                            index++) {
                        AudioItem audioItem = items[index];

                        if (audioItem == null) {
                            continue;
                        } else {
                            String audioItemUri = audioItem.uri;
                            boolean isSameFile = audioItem.matches(servicePlaylistCurrent);

                            if (activity.audioCacheService.hasEntry(audioItemUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioItemUri);

                                // A record flagged as cached keeps its flag only while its file is
                                // still present.
                                if (item.cached) {
                                    boolean filePresent = onWiFi && activity.isCachedFilePresent(item.path);

                                    if (!filePresent) {
                                        activity.audioCacheService.setItemFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                // The downloaded file may have been deleted
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filePresent = onWiFi && activity.isCachedFilePresent(item.path);

                                    // A DOWNLOADED record whose file is present is marked cached;
                                    // without the file it goes back to NONE. Either way the row
                                    // counts as changed.
                                    if (filePresent) {
                                        activity.audioCacheService.setItemFlag(audioItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = item.state;

                                // A QUEUED row starts downloading when isAvailable is true and the
                                // item is cacheable and not live. Otherwise, a PLAYING or
                                // STREAMING row that is not the service's current item of this
                                // list is set to STOPPED.
                                if (onMobile && (itemStatus == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else {
                                    if (((itemStatus == CacheItem.CacheState.PLAYING)
                                            || (itemStatus == CacheItem.CacheState.STREAMING)) &&
                                            !(isCurrentListPlaying && isSameFile)) {
                                        activity.audioCacheService.setStatus(audioItemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the service's playback state on the current item
                            if (isCurrentListPlaying && isSameFile) {
                                // This also runs for rows without a cache entry. Streaming
                                // playback is recorded as STREAMING and local playback as PLAYING;
                                // a stopped service leaves the record unchanged.
                                if (servicePlaying) {
                                    activity.audioCacheService.setStatus(audioItemUri,
                                            serviceStreaming ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (servicePaused) {
                                    activity.audioCacheService.setStatus(
                                            audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Apply updates based on cache data only, do not query service
                    for (int count = items.length, index = 0; (index < count) && !isCancelled();
                            index++) {
                        AudioItem audioItem = items[index];

                        if (audioItem == null) {
                            continue;
                        } else {
                            String audioItemUri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(audioItemUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioItemUri);

                                if (item.cached) {
                                    boolean filePresent = onWiFi && activity.isCachedFilePresent(item.path);

                                    if (!filePresent) {
                                        activity.audioCacheService.setItemFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                // The downloaded file may have been deleted
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filePresent = onWiFi && activity.isCachedFilePresent(item.path);

                                    if (filePresent) {
                                        activity.audioCacheService.setItemFlag(audioItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed for the Object-typed result that onPostExecute casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;

            // A cancelled task never rebinds the rows, and an unchanged result skips the rebind.
            if (!isCancelled() && changedResult.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes results from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
     * the manager's playlist with the saved modes, sync it to the service and redraw the list.
     * LOADED also saves the list and restores the seek and blink state; EXPANDED ends the refresh
     * animation. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist managerList = null;
            String action = intent.getAction();

            if ("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: the service counts as ours if it has no
                // list or holds the same playlist as the old local one. In that case it is given
                // the new list below even when syncServicePlaylist returned early.
                boolean ourAudioService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // The saved modes override whatever modes the manager's list carried.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                managerList = Audio119881_PlaylistManager
                        .getCurrentPlaylist();

                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // savePlaylist hands the adopted list back to the manager and writes it to the
                    // JSON file.
                    savePlaylist();

                    if (ourAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTask != null) {
                                titleBlinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, the playlist is built from the resource arrays, which ends
                // in PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean ourAudioService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                managerList = Audio119881_PlaylistManager
                        .getCurrentPlaylist();

                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (ourAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the animation that expandPlaylist
                // started; load and save errors are ignored. valueOf throws for an unknown status
                // name.
                String statusString = intent
                        .getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
            String action = intent.getAction();

            if ("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop act only with a connected
     * service. Prev and next steer the service when it holds this playlist, and otherwise just
     * move the local selection and redraw. The indicators cycle the saved modes.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }

        int id = clickedView.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play always gives the local playlist to the service first, so pressing play takes
            // the service over from any other list. It starts at the playlist's current index, or
            // 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());

                startService(prevIntent);
            } else {
                if (playlist != null) {
                    // Without the service on this list, previous and advance(MANUAL) only move the
                    // highlighted row; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved value, not the
            // playlist field.
            Playlist.ShuffleMode mode = getSavedShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, and back to OFF.
            Playlist.RepeatMode mode = getSavedRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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
     * Negative positions are ignored; any other row starts playing at once through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item ID and the action as its group ID, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group ID as the action and the item ID as the row position. Handled groups
     * return true; unknown groups, and items whose ID is -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case CONTEXT_MENU_SET_RINGTONE:

                    // The ringtone, notification and alarm entries share one route: the
                    // write-settings screen first if needed, then the storage permission, then
                    // setStorageRingtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(REQUEST_PERMISSION_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsThenSetRingtone(REQUEST_PERMISSION_SET_RINGTONE,
                                    itemId);
                        }
                    }

                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:

                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND,
                                    itemId);
                        } else {
                            requestWriteSettingsThenSetRingtone(
                                    REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }

                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:

                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(REQUEST_PERMISSION_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsThenSetRingtone(REQUEST_PERMISSION_SET_ALARM_SOUND,
                                    itemId);
                        }
                    }

                    break;

                case CONTEXT_MENU_SHARE:

                    if (shareEnabled) {
                        Intent contextIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null) {
                                String listeningTo = describeTrack(selectedItem);

                                // Always send at least the first line here
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, defaultColor));
                                }

                                contextIntent = new Intent(Intent.ACTION_SEND);
                                contextIntent.setType("text/plain");
                                contextIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (contextIntent != null) {
                            startActivity(contextIntent);
                        }
                    }

                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            selectedItem.source.isLive();

                            gettingTrackInfoItem = selectedItem;

                            // Showing DIALOG_PROGRESS starts the fetch, because onPrepareDialog
                            // starts a loader for gettingTrackInfoItem.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                case CONTEXT_MENU_ALLOW_CACHING:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if ((selectedItem != null) && selectedItem.isCacheable()
                                && !selectedItem.source.isLive()) {
                            // Wraps a play intent for this row in a PendingIntent and gives it to
                            // the cache download, so playback can start once the download is
                            // ready. A second PendingIntent, for a manager load of the playlist
                            // file, travels inside the play intent. Each PendingIntent gets its
                            // own code from IdGenerator.next, so one does not match and replace
                            // another.
                            int requestCode = IdGenerator.next();
                            Playlist autoplayList = playlist;
                            String title = selectedItem.title;

                            Intent playServiceIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playServiceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", itemId);
                            playServiceIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);

                            if (autoplayList != null) {
                                playServiceIntent.putExtra(
                                        "com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID",
                                        autoplayList.id);
                            }

                            playServiceIntent.putExtra(
                                    "com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio119881_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playServiceIntent.putExtra(
                                        "com.melnetra.baltimore98rockapp.extra.TITLE",
                                        title);
                            }

                            Intent managerLoadIntent = Audio119881_PlaylistManager.createLoadIntent(
                                    this, "Audio119881_playlist.json");
                            PendingIntent autoplayReadyIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), managerLoadIntent, 0);

                            playServiceIntent.putExtra(
                                    "com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
                                    autoplayReadyIntent);
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                    requestCode, playServiceIntent, 0);

                            if (autoplayPendingIntent != null) {
                                // A connected cache service takes the call directly; otherwise the
                                // same request goes out as a DOWNLOAD intent carrying the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            selectedItem.uri,
                                            false,
                                            true,
                                            autoplayPendingIntent);
                                } else {
                                    Intent autoplayIntent = new Intent(
                                            "com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    autoplayIntent.putExtra(
                                            "com.melnetra.baltimore98rockapp.extra.FROM_URI",
                                            selectedItem.uri);
                                    autoplayIntent.putExtra(
                                            "com.melnetra.baltimore98rockapp.extra.AUTOPLAY",
                                            true);
                                    autoplayIntent.putExtra(
                                            "com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(autoplayIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Downloads without autoplay, using the same choice between a direct call and an
                // intent as above.
                case CONTEXT_MENU_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if ((selectedItem != null) && selectedItem.isCacheable()
                                && !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.melnetra.baltimore98rockapp.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra(
                                        "com.melnetra.baltimore98rockapp.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                // Cancelling works only through a connected cache service; with none, nothing
                // happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    break;

                // For the service's current track of this list, playback seeks to 0 and the cached
                // progress is cleared. For other rows only the cached progress is cleared, which
                // needs the cache service.
                case CONTEXT_MENU_RESET_PROGRESS:
                    if ((audioService != null) && (playlist != null)) {
                        final boolean IS_PLAYER_RESET = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        boolean listViewChanged = false;

                        if (IS_PLAYER_RESET) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            listViewChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            listViewChanged = true;
                        }

                        if (listViewChanged) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Queue and play share one action: both play the row now.
                case CONTEXT_MENU_QUEUE:
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the service's current track of this
                // list.
                case CONTEXT_MENU_PLAY_TRACK_PAUSED:

                    if ((audioService != null) && (playlist != null)) {
                        final boolean IS_PAUSE_OK = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (IS_PAUSE_OK) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;

                case CONTEXT_MENU_PLAY_TRACK_STOPPED:

                    if ((audioService != null) && (playlist != null)) {
                        final boolean IS_STOP_OK = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (IS_STOP_OK) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;

                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.melnetra.baltimore98rockapp.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.melnetra.baltimore98rockapp.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * When enabled, the share item is pinned as an action with its icon; otherwise it is removed.
     * The refresh item is kept only when refreshNeeded is set, and finding it here lets a deferred
     * startRefreshAnimation run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * done marks the items handled here, and all others go to the base class. The shuffle choices
     * leave done false, so they also reach the base class after being applied, and the repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                done = true;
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
                    done = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                done = true;
                break;

            // Refresh saves the scroll position and rebuilds the list from resources; the result
            // arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                done = true;

                break;

            // The share text prefers the service's now-playing text, followed by the current
            // item's uri when that item is shareable. Without a service track it describes the
            // local current row. If both give nothing, it falls back to the app label.
            case R.id.share:
                String listeningTo = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppLabels.getLabel(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                done = true;
                break;
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
                int itemId = (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(itemId);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (currentRepeat) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the three ringtone codes, a grant sets the sound for the row stored in
     * pendingPermissionType, with type 1, 2 or 4; a denial does nothing. The pending state is
     * cleared afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setStorageRingtone(pendingPermissionType, 1);
                }

                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setStorageRingtone(pendingPermissionType, 2);
                }

                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setStorageRingtone(pendingPermissionType, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Back from the write-settings screen: if the grant was given and a request is pending, the
     * storage permission step continues; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingPermissionType != -1)) {
                    requestStorageThenSetRingtone(pendingPermissionCode, pendingPermissionType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * DIALOG_PROGRESS is an indeterminate spinner. Cancelling it stops the running fetch and
     * removes the dialog so it is built fresh next time. DIALOG_TRACK_INFO inflates the info
     * layout and keeps trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_PROGRESS:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return prog;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Saves the scroll row and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configurationRetained = false;
    }

    /**
     * Runs before each showing. For DIALOG_TRACK_INFO it fills each section from the trackInfo*
     * fields; an empty field hides its heading, line and text together, and the saved scroll
     * offset is restored after layout. For DIALOG_PROGRESS it starts the fetch that fits the item:
     * TrackLoader for live streams, AssetMetadataTask for assets, and StreamInfoTask for other
     * uris.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    // An empty title is replaced by the no-title text rather than hidden.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleTextView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView SCROLLVIEW = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (SCROLLVIEW != null) {
                            // Posting defers the scroll until the description text has been laid
                            // out.
                            SCROLLVIEW.post(new Runnable() {

                                @Override
                                public void run() {
                                    SCROLLVIEW.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_PROGRESS) {
            if (gettingTrackInfoItem != null) {
                final AudioItem audioItem = gettingTrackInfoItem;

                // A live stream whose uri matches lastBadHtml skips the network fetch and shows
                // empty metadata.
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        TrackLoader.Listener loaderCallbacks = new TrackLoader.Listener() {

                            @Override
                            public void onLoaded(StreamMetadata info) {
                                // An empty result records this uri, so the next request for it
                                // skips the fetch.
                                if (info == StreamMetadata.empty()) lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, info, null);
                            }
                        };
                        TrackLoader loader = new TrackLoader(loaderCallbacks);
                        trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty(), null);
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoCallback infoCallbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, StreamMetadata.empty(), info);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoCallbacks);
                        trackInfoTask = assetTask;

                        try {
                            String trackPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder music with uri a.mp3 opens music/a.mp3.
                            if ((folder != null) && !"".equals(folder)) {
                                trackPath = folder + "/"
                                        + trackPath;
                            }

                            AssetFileDescriptor trackDescriptor = getAssets().openFd(trackPath);

                            assetTask.execute(new AssetFileDescriptor[]{trackDescriptor});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showingTrackInfo = false;
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the spinner is removed on the next handler turn instead
                // of staying up.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens. EXPANDED
     * rebuilds from resources, SAVED loads the file with a maximum age of 86400000 ms, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio119881_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state so a recreated activity can reopen or refetch the dialog, plus
     * the refresh flags and status text that onCreate reads back. The scroll offset is read from
     * the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is already connected or pending, always binds the
     * cache service, and registers the three local receivers if they are not registered yet. It
     * then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // This only binds. Playback starts later, when startService is called with the play
            // action.
            Intent startIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this, AudioService.class);
            startIntent
                    .putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // localBroadcastManager is set in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter packageFilter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            packageFilter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            packageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, packageFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                    .addAction("com.melnetra.baltimore98rockapp.Audio119881.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. It also drops the cached title and seek
     * bar views so that onStart and updateSeekBar look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio119881_PlaylistManager.isSaving(this)) {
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

        // Unbound without a check because onStart binds the cache service every time.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch colour other than -1 paints the controls bar. The position argument is passed on as
     * the colour for applyToolbarColors, where -1 means take the tints from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int position) {
        int foreground = position;

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With no metadata, or empty metadata, only the item title is used and the stream section is
     * empty. Otherwise the stream section lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year come from tags, or are empty
     * without tags.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata info, TrackInfo tags) {
        String description = null;

        if (info == null || info == StreamMetadata.empty()) {
            description = "";
            trackInfoTitle = audioItem.title;
        } else {
            String delim = System.getProperty("line.separator");
            int onlineStringId = (info.online != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            // Appends the song title after a blank line when there is one; for example, item title
            // Station with song title Tune gives Station, a blank line, then Tune.
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + delim + delim
                    + info.getSongTitle() : audioItem.title;

            description = getString(onlineStringId) + delim +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + delim
                    +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
                    +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + delim
                    +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoShoutcast = description;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then, on the handler's thread, swaps the spinner for the
     * info dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata info, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Remembers the text in statusText even when the view is missing, so onSaveInstanceState can
     * carry it across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The steps run in a needed order: the controls stub is inflated before the buttons are looked
     * up, the RecyclerView is set up before any refreshAdapter call, and saved state is read
     * before the playlist source is chosen. An expandable playlist is requested from the manager;
     * otherwise it is built from the four resource arrays and shown at once. While the manager is
     * still loading, only the flags are recomputed, and the animation resumes if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119881_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root ID.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppLabels.getLabelId(this);
        }

        boolean hasTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null) {
                hasTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null && savedInstanceState == null) {
            // Auto-play is read only on a fresh launch, so a recreated activity does not repeat
            // it.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio119881_PlaylistManager
                .isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119881_track_types,
                    R.array.Audio119881_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A maximum age of 0 is passed while a track-info request is being restored;
                // otherwise the maximum age is 86400000 ms.
                loadPlaylist((showingTrackInfo || hasTrackInfo) ? 0 : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio119881/playlist_575876_580972_119881";

                builder = builder.fromResources(this,
                        R.array.Audio119881_track_files,
                        R.array.Audio119881_track_titles,
                        R.array.Audio119881_track_descriptions,
                        R.array.Audio119881_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved values for both flags are kept; on a fresh launch
                // both are computed from the resource arrays.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio119881_track_types,
                        R.array.Audio119881_track_files);
            }

            if (Audio119881_PlaylistManager
                    .isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        Display display0 = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display0 != null) {
            int rot = display0.getRotation();
            lastRotation = rot;
        }

        // -1 makes applyToolbarColors take the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    /**
     * Cancels a track-info fetch that is still running and drops the pending item and the service
     * reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
}
