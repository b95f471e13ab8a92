/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to AudioService by binding to it and by sending it
 * action intents. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers; their events update the seek bar, title, play/pause buttons and list.
 * onStop saves the playlist, cancels the cache sync, and undoes the bindings and receiver
 * registrations. Shuffle and repeat modes live in a private SharedPreferences file and are copied
 * into both the screen's playlist and the service's. Once the cache service connects,
 * CacheSyncTask checks each track's cache entry against the files on disk and the service's
 * playback state.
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

public class Audio119727 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Value handed to AppLabels. -1 means not yet resolved, and onCreate fills it from
     * AppLabels.getLabelId. Both share paths pass it to AppLabels.getLabel to build the fallback
     * listening text. The accentColor parameter of applyToolbarColors shadows this field, so that
     * method never reads it.
     */
    int accentColor = -1;

    /**
     * Private constants
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Marks the permission flow as idle. permissionRequestCode holds this value, and
     * pendingTrackIndex holds -1, while no ringtone, notification or alarm request is waiting. The
     * codes 1, 2 and 3 used in between equal the context-menu group ids, and they differ from the
     * code 50 used for the write-settings screen.
     */
    private static final int UNKNOWN_REQUEST_CODE = -1;

    /**
     * Private variables
     */
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether a parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected has run. onStart binds only when both are false, so a second start that
     * comes before the connection callback does not bind twice. onStop clears both, but only when
     * the connection had completed.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean notificationEnabled = defaultEnabled;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean blinkVisible = false;
    /**
     * Built with the activity on the main thread, so runnables posted to it run on the UI thread.
     * showTrackInfo and the dialog-3 error paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean retaining;
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshEnabled decides whether onCreateOptionsMenu keeps the refresh item at all.
     * refreshPending records that the refresh action view should be expanded while no menu item
     * existed yet, and onCreateOptionsMenu replays that request. Both flags survive recreation
     * through the saved bundle.
     */
    private boolean refreshPending;
    private boolean refreshEnabled;
    private Playlist playlist;
    private AudioCacheManager pendingCacheInfo;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private TrackInfoTask infoTask;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent extra AutoPlayTrack, read only on first creation; -1
     * means none. onServiceConnected or refreshAdapter consumes it, whichever first runs with a
     * playlist present (refreshAdapter also needs the service), and resets it to -1 so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * State of the ringtone permission flow. The code is the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the index is the track in playlist. Both are set before any
     * permission prompt opens, so the answer arriving later in onActivityResult or
     * onRequestPermissionsResult still knows what to apply. The dialog, result and direct paths
     * reset them to UNKNOWN_REQUEST_CODE and -1.
     */
    private int permissionRequestCode = UNKNOWN_REQUEST_CODE;
    private int pendingTrackIndex = -1;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose metadata fetch returned the shared empty StreamMetadata.
     * onPrepareDialog skips the network fetch for that uri and shows the dialog straight away. It
     * is saved and restored with the instance state. volatile makes a write from another thread
     * visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Content of the track-info dialog (id 2) plus its scroll offset. fillTrackInfo writes these
     * fields and onPrepareDialog renders them. onSaveInstanceState and onCreate carry them across
     * recreation, so the dialog is rebuilt with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarColor;

    /**
     * Matches the bound service to this screen's playlist once the binding completes, refreshes
     * the controls, then honours any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused service makes the elapsed time blink right away, as the Paused broadcast
            // would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // There are three cases. If the service holds a non-empty playlist that isSamePlaylist
            // as ours, its instance replaces ours, so the adapter shows the service's current
            // index and state. If it holds a different non-empty playlist, that playlist is left
            // untouched. If it holds none or an empty one, ours is pushed to it. The adopt and
            // push branches both reset startIndex to 0 and turn the service's auto-play off.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared afterwards, so a later reconnect does not restart playback. Example:
                // AutoPlayTrack 3 in the intent plays track 3 here, then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist exists yet, since the mode icons come from the stored
            // preferences.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and merges this screen's own cache file into it. Only after
     * both calls does it start CacheSyncTask, giving the task a back-reference to this activity to
     * reach its playlist, services and list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio119727_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119727.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheInfo = null;
        }
    };

    /**
     * Each run shows the elapsed-time label when blinkVisible is true and hides it otherwise, then
     * flips the flag. Starting from false, the label goes hidden, visible, hidden, and so on.
     * stopBlinking forces the label visible again, so stopping never leaves it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then posts itself again on the seek bar after 1000
     * ms while the service reports playing. The chain ends by itself once playback stops or onStop
     * nulls seekBar. A position of -1 means none is known, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // keep updating the playback position
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for a track. It takes the title, then any of album, artist and year in
     * brackets separated by commas, then the uri when the item is shareable. Example: title Song,
     * album A, no artist, year 1999 gives Song (A, 1999); title Song with only artist B gives Song
     * (B). Without a title only the uri is used, and without either, the empty string goes into
     * the listening_to template.
     */
    private String buildListeningText(AudioItem currentTrack) {
        String listeningText = "";
        if (currentTrack != null &&
                currentTrack.title != null && currentTrack.title.length() > 0) {
            String album = currentTrack.album;
            String artist = currentTrack.artist;
            String year = currentTrack.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            listeningText += currentTrack.title;
            if (haveAlbum || haveArtist || haveYear) {
                listeningText += " (";
                if (haveAlbum) {
                    listeningText += album;
                    if (haveArtist) {
                        listeningText += ", " + artist;
                    }
                    if (haveYear) {
                        listeningText += ", " + year;
                    }
                } else {
                    if (haveArtist) {
                        listeningText += artist;
                        if (haveYear) {
                            listeningText += ", " + year;
                        }
                    } else if (haveYear) {
                        listeningText += year;
                    }
                }
                listeningText += ")";
            }
            if (currentTrack.isShareable()) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += currentTrack.uri;
            }
        } else if (currentTrack != null &&
                currentTrack.uri != null && currentTrack.uri.length() > 0) {
            listeningText += currentTrack.uri;
        }
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    public void onItemClick(int storedIndex) {
        // Negative indexes are ignored; any other index starts that track through playTrackAt.
        if (storedIndex < 0) {
            return;
        }
        playTrackAt(storedIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action, and its item id carries the track index, which
     * onContextItemSelected reads back with getItemId. Groups 1, 2, 3, 4 and 6 are added here. The
     * ringtone entry appears only when hasPhoneService is true, and track info only when the
     * playlist returns an item for the index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int storedIndex) {
        if (playlist != null && playlist.isValidIndex(storedIndex)) {
            AudioItem item = playlist.getItem(storedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, storedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, storedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, storedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, storedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, storedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the analytics activity title for the current activity
     * @return the analytics activity title for the current activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119727_activity_title);
    }

    /**
     * Returns the analytics content type for the activity
     * @return the analytics content type for the activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the array of string resources containing the class names of the hierarchical parent
     * candidates
     * @return the array of string resources containing the class names of the hierarchical parent
     * candidates
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns whether this activity is a detail activity
     * @return whether this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether this activity has a parent detectable by class name
     * @return whether this activity has a parent detectable by class name
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity has the toolbar enabled
     * @return whether this activity has the toolbar enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the system write-settings screen. The result code is not consulted;
     * canWriteSettings is asked again instead. On success the stored request resumes through
     * setRingtoneWithPermission, which may still ask for the storage permission. A refusal clears
     * the pending request.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // The user granted the permission.
                // Continue any pending request.
                if (permissionRequestCode != UNKNOWN_REQUEST_CODE &&
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // The user did not grant the permission.
                permissionRequestCode = UNKNOWN_REQUEST_CODE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity's back button is pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when one of the buttons is clicked
     */
    @Override
    public void onClick(View v) {
        // Null views are ignored. Play, pause and stop reach the service as action intents through
        // startService, which also makes it a started service, not only a bound one.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play pushes this screen's playlist into the service first. The play button
                // therefore always plays this list, from its current index, or from 0 when no
                // playlist exists.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, it changes tracks itself. Otherwise only the
            // local playlist's cursor moves and the list is redrawn so rows reflect the new
            // current index; playback does not start.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a confirmation toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode each time.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Called when an item from the Context Menu is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored when the menu was built. -1 marks entries that are
        // not track actions, and these go to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids pick the action. Groups 1 to 3 also serve as permission request codes and map
        // to RingtoneManager types. A case that is disabled or finds no item breaks out of the
        // switch and still reaches the final return true, so only the default case hands the item
        // back to super.
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:         // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                } else {
                    requestWriteSettingsAndSet(1, index);
                }
                return true;
            }
            break;
        case 2:         // notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                } else {
                    requestWriteSettingsAndSet(2, index);
                }
                return true;
            }
            break;
        case 3:         // alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                } else {
                    requestWriteSettingsAndSet(3, index);
                }
                return true;
            }
            break;
        // Share builds the text with buildListeningText and falls back to the app label when that
        // text is empty. A missing playlist or item shows a toast instead of starting the send
        // intent.
        case 4:         // share
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        String listeningText = buildListeningText(item2);
                        if (listeningText.length() == 0) {
                            listeningText = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Track info only stores the item and opens dialog 3. onPrepareDialog for that dialog
        // starts the fetch, and showTrackInfo later swaps it for dialog 2.
        case 6:         // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Pause and stop act only when the selected row is the current track of the playlist the
        // service holds, so they never act on another list's playback. startIndex 0 and auto-play
        // off are set before the action is sent.
        case 16:        // pause
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                isCurrent = isCurrent && playlist.isCurrentIndex(index);
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case 17:        // stop
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                isCurrent = isCurrent && playlist.isCurrentIndex(index);
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        // Rewind seeks the service to 0 when the row is its current track. In both branches the
        // cached progress for that uri is reset whenever the cache service is bound. The list is
        // then redrawn so rows reflect the reset progress.
        case 18:        // rewind to start
            if (audioService != null && playlist != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isPlaylist = isPlaylist && playlist.isCurrentIndex(index);
                boolean changed = false;
                if (isPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Download and play skips live and non-cacheable items. Otherwise it builds a PLAY intent
        // carrying the track index, player type 0, playlist id, manager prefix and the title when
        // present. That intent is handed, wrapped in a PendingIntent, to the download as its
        // auto-play intent.
        case 11:        // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator.
                    // PendingIntents whose intents compare equal and share a request code resolve
                    // to the same token, and with flags 0 the first one's extras would be kept.
                    int requestCode = IdGenerator.next();
                    Playlist pl = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio119727_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE",
                                title);
                    }
                    // The play intent also carries a second PendingIntent that starts a manager
                    // LOAD of the playlist file.
                    Intent loadIntent = Audio119727_PlaylistManager.createLoadIntent(this,
                            "Audio119727_playlist.json");
                    playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                    // With the cache service bound, the download starts directly. Otherwise an
                    // explicit DOWNLOAD intent carrying the uri, the auto-play flag and the play
                    // intent starts it through startService. A null PendingIntent leads to an
                    // error toast instead.
                    if (pendingPlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }
            break;
        // Both play groups start the track the same way.
        case 14:        // play track
        case 15:        // force play track
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        // Download without playback. The bound cache service is called directly; without it, a
        // DOWNLOAD intent with AUTOPLAY false is sent.
        case 12:        // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                        return true;
                    } else {
                        Intent downloadIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service. Without it the case breaks out, and the event
        // still counts as handled.
        case 13:        // cancel downloading
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        // Delete works like download: a direct call when the cache service is bound, otherwise a
        // DELETE intent with the uri.
        case 19:        // delete media
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    } else {
                        Intent deleteIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called when the audio activity is created
     * @param savedInstanceState bundle having any previously saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list and restores the dialog and refresh state. It then gets
        // the playlist in one of three ways: built at once from resource arrays, loaded through
        // Audio119727_PlaylistManager, or left to a load or expansion the manager is already
        // running, whose broadcast fills it later.
        super.onCreate(savedInstanceState);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119727_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler; playTrackAt and the receivers dereference it too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo = false;
        // A non-null pendingItem means a track-info fetch was under way at save time. It counts as
        // restoring track info, which later makes the playlist load pass a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // isLoadingOrExpanding reports whether the manager is already working. If it is, its
        // broadcast will deliver the playlist and no new request is made here.
        boolean needLoad = !Audio119727_PlaylistManager.isLoadingOrExpanding(this);
        if (needLoad) {
            // Non-expandable track lists are built synchronously from four parallel resource
            // arrays and shown at once; expandable ones go through the manager. The key and owner
            // class tie the playlist to this screen, and the modes come from preferences.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119727_track_types, R.array.Audio119727_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio119727/playlist_575876_580972_119727";
                builder = builder.fromResources(this, R.array.Audio119727_track_files,
                        R.array.Audio119727_track_titles, R.array.Audio119727_track_descriptions,
                        R.array.Audio119727_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            } else {
                refreshEnabled = true;
                // 86400000 ms is 24 hours. 0 is passed instead while the track-info dialog is
                // showing or being restored.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
        } else {
            // On first creation, expandability is computed here; after recreation it was restored
            // from the bundle. An expansion in progress shows the refresh progress now, deferred
            // through refreshPending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119727_track_types, R.array.Audio119727_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio119727_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content slot; onDelayedAdLoad repeats this when a delayed ad
        // becomes ready.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the icon colours from the toolbar theme;
        // onToolbarSwatchReady repaints later with the swatch accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Dialog 2 shows the track info inflated from audio_track_info, kept in trackInfoView for
        // onPrepareDialog. Closing it by OK or by cancelling clears showingTrackInfo, so saved
        // state no longer reports it open.
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        // Dialog 3 is the indeterminate wait shown while track info is fetched.
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            // Cancelling the wait cancels the running fetch and clears pendingItem
                            // so it is not saved. removeDialog discards the managed dialog, so the
                            // next request builds a fresh dialog 3.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called when the options menu is created
     * @param menu the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar when shareMenuEnabled and removed from the menu
        // otherwise.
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
        // The refresh item is kept only while refreshEnabled. Holding it in refreshItem lets
        // updateRefreshAction expand it later, and a request made before the menu existed is
        // replayed now.
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the delayed ad has been loaded
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the audio activity is destroyed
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
     * Called when an item in the options menu is selected
     * @param item the menu item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items that set handled are consumed here. The others go on to super, whose result is
        // returned; these include the two shuffle items, and the repeat items when no playlist
        // exists.
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffle;
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh saves the list position first, then asks the manager to rebuild the playlist
        // from the resource arrays; PLAYLIST_EXPANDED later brings the result.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, null);
            break;
        case R.id.shuffle_mode_on:
            shuffle = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        // Prefers the service's now-playing text unless it is the no_track placeholder, and
        // appends the uri of a shareable current item. Without a service track it uses the
        // playlist's current item, and with nothing at all it uses the app label.
        case R.id.share: {
            String listeningText = "";
            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, text);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isShareable()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += currentTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            handled = true;
            break;
        }
        default:
            break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called when the audio activity is paused
     */
    @Override
    protected void onPause() {
        // Saves the list scroll position, player state and current track each time the screen
        // leaves the foreground, and clears retaining.
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
        // Fills dialog 2 from the trackInfo fields each time it is shown. Each optional section is
        // a heading, a line view and a text view, shown together when the value is non-empty and
        // hidden together otherwise; a missing title shows track_has_no_title.
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // Posted so the scroll runs on a later pass of the message queue, after
                        // the description text has been set and laid out, using the offset saved
                        // in trackInfoScrollY.
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Dialog 3 starts the fetch for pendingItem. Live streams load stream metadata with
        // TrackLoader; other items read tags from the packaged asset or from the stream. Each
        // successful path ends in showTrackInfo, which swaps dialog 3 for dialog 2.
        case 3:
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A uri equal to lastBadHtml skips the network and shows the item with empty
                    // metadata at once. A fresh failure records its uri there for next time.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackLoader.Listener listener = new TrackLoader.Listener() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                // A failed fetch gives the empty metadata; the failing uri is
                                // stored so the next request for it skips the fetch.
                                if (metadata == StreamMetadata.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata, null);
                            }
                        };
                        TrackLoader loader = new TrackLoader(listener);
                        infoTask = loader;
                        loader.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty(), null);
                    }
                } else {
                    String uri;
                    this.pendingItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, StreamMetadata.empty(), info);
                        }
                    };
                    if (audioItem.isAsset()) {
                        infoTask = new AssetMetadataTask(listener);
                        try {
                            uri = audioItem.uri;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                            // leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            ((AssetMetadataTask) infoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state. The removal of dialog 3 and
                            // an error toast are posted rather than run inline, since this method
                            // is still preparing that same dialog. The break leaves the switch
                            // without starting a task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio119727.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        infoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) infoTask).execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, the same posted removal and error toast end the wait.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio119727.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Answers the storage permission requests made by setRingtoneWithPermission. Codes 1 to 3
        // are the context-menu groups and choose the sound type. A grant applies it to
        // pendingTrackIndex and a denial does nothing; afterwards the pending state is cleared in
        // every case.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = UNKNOWN_REQUEST_CODE;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back from the background, an expandable playlist is refreshed
        // according to the manager status. EXPANDED expands again, and SAVED reloads the file with
        // the one-day max age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio119727_PlaylistManager.getStatus(this);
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

    /**
     * Called when the audio activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is being paused and is about to be subsequently destroyed
     * @return an object containing any state for retention
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that recreation for a configuration change is under way before delegating.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save the state of the audio activity
     * @param outState the state being saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The scroll offset is read from the live
        // dialog view only while dialog 2 is showing; otherwise no offset is written and onCreate
        // falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the audio activity is started
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 0. BIND_AUTO_CREATE creates the service if
        // needed, and the result arrives in audioConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop unbinds it every time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start leaves exactly one of each registered.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes controls from a service that may already be bound; if it is not,
        // onServiceConnected repeats this.
        updatePlayerControls();
    }

    /**
     * Called when the audio activity is stopped
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio119727_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The task checks isCancelled before each item and skips its redraw once cancelled, so
        // cancelling here stops its work after this screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound unconditionally to match the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes updatePlayerControls and setTrackTitle look them up
        // again, and ends the progressUpdater chain, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blinker is restarted by the service connection on the next start if still paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accent) {
        // -1 means no swatch colour. The controls background is then left as it is, but the accent
        // is still applied.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Sets the view for this activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position and
     * current track go to the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when nothing was stored. The playlist, then the service, are
     * consulted only when no preferences object is available. valueOf throws on a stored name that
     * is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * True when the bound service holds the same playlist as this screen, whatever its playback
     * state. Transport routing, seeking, the play/pause buttons and the service receiver all
     * depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio. A missing
     * telephony service counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * False for null and for the uri that last failed, so onPrepareDialog skips fetching that uri
     * again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to turn the name into a path. Null or empty names and an
     * unbound service count as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace the message instead of queueing toasts. Null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package and onActivityResult resumes from there; Cancel or dismissal clears
     * the pending state.
     */
    private void requestWriteSettingsAndSet(int mode, int index) {
        permissionRequestCode = mode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    break;
                }
                default:
                    permissionRequestCode = UNKNOWN_REQUEST_CODE;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = UNKNOWN_REQUEST_CODE;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid non-live item, and for
     * ringtones a phone radio; each failure shows a toast. SetRingtoneService does the work and
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException; every call in this class passes one of those three.
     */
    private String getSoundTypeName(int type) {
        int showingText = R.string.ringtone;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            showingText = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            showingText = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            showingText = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(showingText);
    }

    /**
     * Moves the playlist cursor, then starts the track only when the adapter has an item at that
     * index and the service is bound. The service gets this playlist and a PLAY intent with the
     * index.
     */
    private void playTrackAt(int storedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(storedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(storedIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", storedIndex);
            startService(intent);
            // Nulling trackTitleView makes the next updatePlayerControls reload the title from the
            // service.
            trackTitleView = null;
            // If the binding was lost, the same PLAY intent is reused to bind again, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Hands the manager a playlist built from just the key, source, modes and owner, plus the four
     * resource array ids. The manager is asked to expand and then save to the playlist file;
     * PLAYLIST_EXPANDED or ERROR arrives at PlaylistManagerReceiver. The refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119727_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio119727/playlist_575876_580972_119727";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119727_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119727_track_files);
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119727_track_titles);
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119727_track_descriptions);
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119727_track_types);
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
                "Audio119727_playlist.json");
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        updateRefreshAction();
    }

    /**
     * Requests a load of the playlist file with the given max age. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.action.LOAD", null,
                this, Audio119727_PlaylistManager.class);
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
                "Audio119727_playlist.json");
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Auto-play needs both a playlist and a service, and runs only when the
     * service is stopped or paused on another playlist, so this list's own paused or playing track
     * is never restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio119727);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to last known position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: autoPlayTrack 2 with the service stopped plays track 2. With the service paused
        // on this same playlist nothing starts, but autoPlayTrack still becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                    playTrackAt(0);
                }
            } else {
                // With neither auto-play request set, nothing more is done.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (none fully visible) as 0, plus the playlist's
     * player state and current index. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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

    /**
     * The manager's current playlist is set before the SAVE intent is sent, so the save works on
     * this screen's playlist.
     */
    private void savePlaylistFile() {
        Intent managerIntent = new Intent("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.action.SAVE", null,
                this, Audio119727_PlaylistManager.class);
        managerIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
                "Audio119727_playlist.json");
        Audio119727_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Pushes a newly loaded or expanded playlist into the service, keeping the service on the
     * track it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's list differs from ours, a different playlist altogether
                // leaves the service untouched. Otherwise the service's current index is kept if
                // it still points at the playing item; if not, that item is looked up in the new
                // list by item and then by uri. Example: service index -1 while x.mp3 plays, with
                // x.mp3 at position 2 of the new list, gives current index 2.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied so the new list reflects what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. When a rationale is
     * due, a dialog asks first; otherwise the system prompt opens with requestCode, and the answer
     * comes to onRequestPermissionsResult. If the permission is already held, the sound is set at
     * once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio119727.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = UNKNOWN_REQUEST_CODE;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = UNKNOWN_REQUEST_CODE;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = UNKNOWN_REQUEST_CODE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; back or an outside
     * touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the dialog fields from the item, optional stream metadata and optional tags. Without
     * tags, artist, album and year become empty strings, which hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata, TrackInfo tags) {
        String infoText;
        // The shared empty metadata is compared by identity and means no stream status was
        // fetched, so the stream section stays empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String NL = System.getProperty("line.separator");
            // Example: item title Live and song title Track give Live, a blank line, then Track;
            // an empty song title leaves only Live. The status block lists online state,
            // listeners, peak, max and bitrate, one per line.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + NL + NL + metadata.getSongTitle() : item.title;
            int resId = metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;
            infoText = getString(resId) + NL;
            infoText += getString(
                    R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + NL;
            infoText += getString(
                    R.string.metadata_peak_listeners, metadata.peakListeners)
                    + NL;
            infoText += getString(
                    R.string.metadata_max_listeners, metadata.maxListeners)
                    + NL;
            infoText += getString(
                    R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch callbacks. The task and pending item are cleared at once, so a save no
     * longer reports a fetch. The dialog swap is posted to the UI handler, where dialog 3 is
     * removed, the fields are filled, the scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable tinted with the secondary colour. SHUFFLE keeps the
     * current drawable and tints it with the primary colour, so the active mode stands out by
     * colour alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;
            case SHUFFLE:
                color = primaryIconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat drawable in the secondary colour. ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the repeat drawable, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it when shuffle is turned on, then to
     * the service's playlist. The mode is saved under PLAYLIST_MODE, and the icon and an optional
     * toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from ours, or when we have
            // no list; a list that already has our order is left as it is, so it is not reshuffled
            // away from what the screen shows.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on our playlist, repaints the icon and saves the mode under
     * REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyToolbarColors(int accentColor) {
        // The parameter shadows the accentColor field. -1 takes the primary colour from the
        // toolbar theme, keeping the previous value when no theme attribute is set; any other
        // value is used as it is.
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryIconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            primaryIconColor = accentColor;
        }
        // The secondary colour starts equal to the primary and is derived from the toolbar theme
        // when one is set. Transport buttons and time labels take the primary colour; shuffle and
        // repeat take the secondary.
        secondaryIconColor = primaryIconColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeResId), primaryIconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryIconColor);
        }
        ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
        if (rewindIcon != null) {
            rewindIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView fwdIcon = (ImageView) findViewById(R.id.next);
        if (fwdIcon != null) {
            fwdIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryIconColor);
        }
    }

    /**
     * Looks the label up once and caches it; a missing view is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; in
     * every other case the play button shows, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText first, so it survives recreation even when the view is
     * missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the refresh action view at once when the menu item exists; otherwise refreshPending
     * makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshAction() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Acts only once the elapsed-time label has been found, and makes it visible so blinking never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if needed and resets the bar and elapsed time to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar on every call, so it works after onStop nulled it. The bar is enabled
     * only while the service holds this playlist, otherwise disabled. A new change listener is
     * installed each time.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With a loaded track, the maximum is the duration, and progress and both labels come
            // from the service, a -1 value shows as 0:00. The title is reloaded only when the view
            // is not cached, and progressUpdater starts if playing.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = null;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    pos = audioService.getDuration();
                    timeText = null;
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // start updating the playback position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(final SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service holds this
                                // playlist; the label follows the thumb whenever a service exists.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops every broadcast unless the service holds this playlist, so playback of another
            // list does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing and Playing show the pause button and stop blinking; Preparing also
                // loads the title and zeroes the progress. Paused shows play and blinks the time.
                // Stopped resets progress and clears the title unless it already shows the
                // no_track text.
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Each state change redraws the list so rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title shows something other than the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the stored modes, merge it into the service and redraw; LOADED also saves
     * the file. NOT_LOADED triggers an expansion, an expansion error hides the refresh progress,
     * and other messages change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean updateService = true;
            if ("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and holds no playlist, or the one
                // this screen showed before the swap; a service holding some other list keeps it.
                // A null service sets updateService false, so the later audioService calls never
                // run on null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist pl = Audio119727_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // Resumes the blinking time when the service holds this playlist while paused.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist pl = Audio119727_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnetra.baltimore98rockapp.Audio119727.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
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
            if (!"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks the cache service's entries in the background against the files on disk and against
     * what the audio service is doing. The snapshot is taken on the UI thread before the work
     * starts, and doInBackground reads only that snapshot and the cache service.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask {
        Audio119727 activity;

        /**
         * Runs on the UI thread and copies the playlist items and the service's state into the
         * task's snapshot fields.
         */
        @Override
        protected void onPreExecute() {
            takeSnapshot(activity.playlist, activity.audioService);
        }

        /**
         * Returns whether any entry changed. Entries marked cached lose the flag when caching is
         * not allowed or the file is missing. DOWNLOADED entries gain the flag when the file
         * exists, and otherwise drop to NONE.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (items != null && activity.cacheService != null) {
                boolean cachingAllowed = NetworkUtils.isCachingAllowed();
                boolean downloadingAllowed = NetworkUtils.isAvailable();
                // With a service snapshot, queued items also start downloading when the network is
                // available. PLAYING or STREAMING entries that are not the service's current track
                // become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the
                // service state.
                if (hasService) {
                    boolean isSamePlaylist = serviceSameList;
                    // With another playlist in the service, AudioItem.empty() is compared instead;
                    // isSameItem is read only together with isSamePlaylist.
                    AudioItem audioItem = isSamePlaylist ?
                            serviceCurrentItem : AudioItem.empty();
                    int size = items.length;
                    for (int index = 0; index < size; ++index) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early and returns the changes made so far.
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = items[index];
                        if (item != null) {
                            String mediaId = item.uri;
                            boolean isSameItem = item.matches(audioItem);
                            if (activity.cacheService.hasEntry(mediaId)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(mediaId);
                                if (cacheItem.cached) {
                                    boolean cacheValidated = cachingAllowed
                                            && activity.cacheFileExists(cacheItem.path);
                                    if (!cacheValidated) {
                                        activity.cacheService.setItemFlag(mediaId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValidated = cachingAllowed
                                            && activity.cacheFileExists(cacheItem.path);
                                    if (cacheValidated) {
                                        activity.cacheService.setItemFlag(mediaId, true);
                                    } else {
                                        activity.cacheService.setStatus(mediaId,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSameItem) {
                                        activity.cacheService.setStatus(mediaId,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isSamePlaylist && isSameItem) {
                                if (servicePlaying) {
                                    if (serviceStreaming) {
                                        activity.cacheService.setStatus(mediaId,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(mediaId,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (servicePaused) {
                                    activity.cacheService.setStatus(mediaId,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service snapshot only the file checks run. Valid entries and
                    // entries in other states are skipped with continue, so changed is set only
                    // when something was updated.
                    int size = items.length;
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = items[index];
                        if (item != null) {
                            String mediaId = item.uri;
                            if (activity.cacheService.hasEntry(mediaId)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(mediaId);
                                if (cacheItem.cached) {
                                    boolean cacheValidated = cachingAllowed
                                            && activity.cacheFileExists(cacheItem.path);
                                    if (!cacheValidated) {
                                        activity.cacheService.setItemFlag(mediaId, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValidated = cachingAllowed
                                            && activity.cacheFileExists(cacheItem.path);
                                    if (cacheValidated) {
                                        activity.cacheService.setItemFlag(mediaId, true);
                                    } else {
                                        activity.cacheService.setStatus(mediaId,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Leave the item intact
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
