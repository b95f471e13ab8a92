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

/**
 * One instance handles the player button clicks as well as the adapter's item clicks and context
 * menus, so all list and control events arrive here.
 */
public class Audio119887
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Status text, updated by broadcast receiver.
    private String statusText;

    /**
     * Static and shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;

    // Reference to the audio service.
    private AudioService audioService;

    // Reference to the audio cache service.
    private AudioCacheService audioCacheService;

    // Broadcast receiver for events from the audio service.
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver for events from the ringtone service.
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver for events from the playlist manager.
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Request for file-save permission currently being handled.
    private int pendingPermissionType = -1;
    /**
     * Track index that belongs to the pending request. It is set together with
     * pendingPermissionType, whose values 1, 2 and 3 mean ringtone, notification sound and alarm
     * sound, while -1 in both fields means nothing is pending.
     */
    private int pendingPermissionAction = -1;

    // Whether to auto-play a track when the media player service is bound.
    private int autoPlayTrack = -1;

    // Dialog for showing detailed track information.
    private View trackInfoView;

    // Scroll position for track info.
    int trackInfoScrollY;

    // Track info for restoration after onDestroy().
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Uri of the last live stream whose metadata came back as StreamMetadata.empty(). isNewHtml
     * compares against it so that stream is not queried again, and it is saved under the key
     * "LastBad7Html". It is volatile because the track loader's callback writes it and isNewHtml
     * reads it.
     */
    volatile String lastBadHtml;

    // Item for which to get detailed track info.
    AudioItem gettingTrackInfoItem;
    /**
     * True while the track info dialog (id 2) should be showing. It is saved across recreation,
     * cleared by the dialog's OK and cancel handlers, and onCreate uses it to pick a max age of 0
     * when it reloads the playlist.
     */
    boolean showingTrackInfo;

    // Background task for getting detailed track info.
    TrackInfoTask trackInfoTask;

    // Custom color for toolbar for custom background and text color.
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppLabels.getLabelId, and both share
     * actions pass it to AppLabels.getLabel when they need fallback text.
     */
    int accentColor = -1;

    // The currently-playing playlist, if any.
    private Playlist playlist;

    // Whether the current playlist is expandable.
    private boolean playlistExpandable;

    // Whether retainCustomNonConfigurationInstance was called when the
    // current instance was destroyed / recreated.
    private boolean retainingInstance;

    // Request to start playing on load.
    private boolean playOnLoad;

    // Recycler view.
    protected RecyclerView recyclerView;

    // Layout manager.
    protected LinearLayoutManager layoutManager;

    // Refresh menu item.
    private MenuItem refreshMenuItem;

    // Whether to start the progress spinner when the action bar becomes available.
    private boolean startProgressWhenReady;

    // Whether to allow creating an options menu with the refresh action.
    private boolean needRefreshAction;

    // Cache manager helper.
    private AudioCacheManager cacheSession;

    // Background task to sync the cache UI with the playlist.
    private CacheSyncTask cacheTask;

    // Seek bar for showing current player position.
    private SeekBar seekBar;

    // Track name view for showing current track.
    private TextView trackTitleView;

    // Current playback time view.
    private TextView currentTimeView;
    /**
     * Visibility the blinker applies on its next tick: the time is shown when true and hidden when
     * false, and the flag then flips, so successive ticks alternate.
     */
    private boolean currentTimeVisible = false;

    // Total playback time view.
    private TextView totalTimeView;

    // Buttons for play, pause and others.
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily and cached; when both exist, updatePlayPauseButtons keeps
     * exactly one of them visible.
     */
    private ImageButton pauseButton;

    // Player type from the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for showing short messages at the bottom of the screen.
    private Toast toast = null;

    // Active and inactive colors for music buttons.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start at the same value until applyThemeColors replaces them. The active color
     * tints the transport controls and time labels; the inactive color tints the shuffle and
     * repeat indicators while their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Whether a connection to the player service has been made.
    private boolean serviceBound = false;

    // Whether a connection to the player service has been requested.
    private boolean serviceBindRequested = false;

    // Whether a connection to the audio cache service has been made.
    private boolean cacheBound;

    // Context menu options.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareVisible decides whether onCreateOptionsMenu keeps the toolbar share action, while
     * shareEnabled gates the per-track share entry in the context menu.
     */
    private boolean shareVisible = true;

    /**
     * Created along with the activity, so runnables posted to it run on the thread that created
     * the activity. Dialog work triggered from task callbacks goes through it.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created.
    private int lastRotation = -1;

    // Callbacks for binding to the play service.
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Connected to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set before the UI refresh; onStop relies on it to decide whether to
            // unbind.
            serviceBound = true;
            // Runs with the freshly set audioService, so the seek bar, time labels, title and
            // buttons reflect whatever the service is already doing.
            refreshPlaybackUi();  // set up play/pause buttons and stuff
            // A service that is already paused when the activity binds starts the blinking time
            // label straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink if paused
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Check the service's playlist to make sure it's ready to go.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // An empty service takes this activity's list without starting playback:
                // startIndex is reset to 0 and autoplay is switched off.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // Send the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    // Take over the service's playlist in case its current
                    // index has changed.
                    playlist = playerPlaylist;
                    // The service's own object now backs this screen, so later index changes made
                    // by the service are visible here.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the adopted object so the rows show the service's
                    // current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // A track requested by the launching intent takes precedence over playOnLoad. Both
                // flags are cleared once used, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // Don't autoplay the next time.
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference is dropped in onDestroy.
            serviceBound = false;
        }
    };

    // Callbacks for binding to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Connected to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The sync task is started only after selectFile and loadAndMerge have both been
            // called with their fixed file names, so it reads the entries they set up.
            cacheBound = true;

            // Read the cache for this activity.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio119887_cache.dat");

            // Sync the cache states of the playlist items.
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist, the cache service and the recycler view through this
            // field, so the field must be set before execute.
            cacheTask.activity = Audio119887.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSession is cleared together with the flag; the audioCacheService reference
            // itself is left as it was.
            cacheSession = null;
        }
    };

    // Controller to blink the current time
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The blinker calls this on each tick. It does nothing until setCurrentTime has looked
            // up and cached the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Update the seek bar once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the update chain when the service is gone or onStop has dropped the seek bar
            // reference.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // -1 means the service has no position; the bar receives -1 and the label resets to
            // 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Only run again if still playing
            if (audioService.isPlaying()) {
                // Each run posts the next one a second later, but only while the service reports
                // playing, so pausing or stopping ends the chain. refreshPlaybackUi starts it
                // again.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /** Expand the playlist using the playlist manager. */
    private void expandPlaylist() {
        // The EXPAND intent carries resource ids for the track files, titles, descriptions and
        // types, the JSON file to write, and a flag asking the manager to save once the expansion
        // is done.
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119887_PlaylistManager.class);

        // The template playlist copies the stored shuffle and repeat modes and names this class as
        // owner. It uses the same fixed key as the resource-built playlist in onCreate, and it is
        // handed over through the manager's static setter before the service is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio119887/playlist_575876_580972_119887";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119887_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119887_track_files);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119887_track_titles);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119887_track_descriptions);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119887_track_types);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119887_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner keeps running until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast
        // with status ERROR_EXPANDING, stops it.
        startRefreshSpinner();
    }

    /** Load the playlist using the playlist manager. */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillisecs is
        // passed through unchanged; onCreate and onRestart pass either 0 or 86,400,000 ms, which
        // is 24 × 60 × 60 × 1000, one day.
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.action.LOAD",
                null, this, Audio119887_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119887_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** Refresh the view for a newly set playlist. */
    private void refreshPlaylistView() {
        // Nothing to update until onCreate has set the recycler view.
        if (recyclerView == null) {
            // Not the time for this yet.
            return;
        }

        // Create or update the list adapter.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity three times because it
            // implements each listener interface. Later calls only swap the playlist into the
            // existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last known position.
        SharedPreferences appPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            // listIndex is written by savePlaybackState in onPause; 0 is used when nothing has
            // been saved yet.
            int listIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If a player is running, sync the start index.
        if (playlist != null && audioService != null) {
            // A requested track is started only when the player is stopped, or paused on a
            // different playlist, so a track that is playing or paused on this same list is left
            // alone. Example: the player is paused on this list and autoPlayTrack is 4, so nothing
            // is played, but the request is still dropped.
            if (autoPlayTrack >= 0) {
                // Start the selected track if something else was
                // loaded into the player.
                boolean playlistMatches =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                // Don't autoplay the next time.
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                // Start the first track if something else was
                // loaded into the player.
                boolean playlistMatches =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // Applies the same rule to playOnLoad, starting at track 0.
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so nothing else needs resetting.
                return;
            }

            // Reached after either branch, so playOnLoad is cleared even when the player's state
            // meant nothing was started.
            playOnLoad = false;
        }
    }

    /**
     * Class SetRingtoneReceiver
     *
     * Broadcast receiver that gets results from the SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "u1",
     * isNewHtml("u1") is false and isNewHtml("u2") is true, so only u2 would be sent to the track
     * loader.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Class PlaylistManagerReceiver
     *
     * Broadcast receiver that gets results from the playlist manager.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether to hand the new playlist to the player service.
            boolean shouldResumePlaying = true;
            // On LOADED, the loaded list replaces playlist, takes the stored repeat and shuffle
            // modes, is merged with the player, redrawn, and saved again so the file keeps those
            // modes.
            if ("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // No service, or a service holding some other non-null playlist, means the new
                // list is not pushed into the player. The comparison uses the list this screen
                // held before the load. Example: the service is playing list B while this screen
                // held list A, so shouldResumePlaying becomes false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldResumePlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static getter rather than broadcast
                // extras. A null result leaves playlist, the view and the player unchanged.
                Playlist loadedPlaylist = Audio119887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may carry the player's current index and playback state into
                    // the new list before the view is redrawn.
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist with the restored modes.
                    savePlaylist();

                    // shouldResumePlaying can only still be true here if audioService was non-null
                    // at the check above.
                    if (shouldResumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // The blinker restarts only when the player holds this list and is paused.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink if paused
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }

            // When no saved list can be loaded, the list is rebuilt by expanding, and the manager
            // then answers with PLAYLIST_EXPANDED.
            if ("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded. Try to expand the playlist.
                expandPlaylist();
                return;
            }

            // EXPANDED follows the same steps as LOADED, except that it neither saves the list
            // (the expand intent already asked for saving) nor refreshes the playback UI, and it
            // stops the spinner even when no list came back.
            if ("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldResumePlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio119887_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldResumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // Reached for SAVED and ERROR. Only an ERROR with a status extra is inspected, and of
            // its statuses only ERROR_EXPANDING has an effect, stopping the spinner that
            // expandPlaylist started.
            if (!"com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // See what happened.
                String statusString = intent.getStringExtra(
                        "com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Class AudioCacheServiceReceiver
     *
     * Broadcast receiver for events from the audio cache service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Class AudioServiceReceiver
     *
     * Broadcast receiver that listens for events from the audio service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Return immediately if this playlist isn't the one being played.
            if (!isPlayingPlaylist()) {
                return;
            }

            // Handle playback state
            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds the name of a PlaybackState constant and is turned back
                // into the enum with valueOf.
                String stateString = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button ahead of playback, resets the bar and the
                    // time to 0:00, and takes the title from the service.
                    case Preparing:
                        // Set up the track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Alternate play / pause buttons
                        updatePlayPauseButtons(true);

                        // Stop clock blinker animation.
                        if (timeBlinker != null && currentTimeView != null) {
                            // The time label stops blinking while a track is preparing. It is forced
                            // visible so a blink that stopped while hidden does not leave it
                            // blank.
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Playing re-reads duration, position and title through refreshPlaybackUi,
                    // which also restarts the once-a-second progress updates.
                    case Playing:
                        // Resume
                        refreshPlaybackUi();

                        // Alternate play / pause buttons
                        updatePlayPauseButtons(true);

                        // Stop clock blinker animation.
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused only swaps the buttons and starts blinking; the bar keeps its last
                    // position.
                    case Paused:
                        // Alternate play / pause buttons
                        updatePlayPauseButtons(false);

                        // Start clock blinker animation.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    // The seek bar reference can be null because onStop clears it, so it is looked
                    // up again before the reset.
                    case Stopped:
                        // Find the seek bar if need be.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Reset the seek bar and time label.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        // Alternate play / pause buttons
                        updatePlayPauseButtons(false);

                        // Stop the clock blinker animation.
                        if (timeBlinker != null && currentTimeView != null) {
                            // After a stop, the label shows "0:00" steadily.
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the status text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it shows something other than the
                            // no-track text, so that message survives a stop.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraw item status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so their playback state follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar for the current track being played.
                if (seekBar != null) {
                    // A broadcast without the extra counts as position 0.
                    int position = intent.getIntExtra(
                            "com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // New text: set the status text.
                String text = intent.getStringExtra(
                        "com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Non-empty text is replaced by "" while
                // the player is stopped and the status is not already the no-track message.
                // Example: player stopped, status "Song A", new text "Song B", so the title is set
                // to "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background task that syncs the cache states of the playlist items
     * with the cached files and the player state.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask {
        /**
         * Set by the caller before execute; every step reaches the activity through this field.
         */
        Audio119887 activity;

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground and records the playlist items and the player's state
            // (whether there is a service, whether it holds the same list, its current item, and
            // whether it is playing, streaming or paused) into the fields doInBackground reads.
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is true when any cache entry was updated, which tells onPostExecute to
            // redraw the list.
            boolean changed = false;
            if (items != null && activity.audioCacheService != null) {
                // storageAvailable decides whether a cached file can count as present;
                // downloadAllowed decides whether queued downloads may start.
                boolean storageAvailable = NetworkUtils.isCachingAllowed();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                // With a player snapshot, entries are also reconciled with the player's current
                // track.
                if (hasService) {
                    boolean playingThis = serviceSameList;
                    // When the player holds another list, the current item is AudioItem.empty(),
                    // so no track of this list counts as current.
                    AudioItem current = playingThis ? serviceCurrentItem : AudioItem.empty();
                    int count = items.length;
                    changed = false;
                    // The loop checks isCancelled on every step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = items[i];
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone, or whose storage is
                                // unavailable, loses its cached flag. Example: cached is true but
                                // the file was deleted, so setItemFlag(uri, false) is called and
                                // changed becomes true.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet flagged gets the flag
                                    // when its file exists; otherwise its state goes back to NONE.
                                    // Either way the entry counts as changed.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the network allows it
                                // and the track is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // player's current track of this list is set to STOPPED,
                                    // clearing its old playback state.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise. This runs
                            // whether or not the track already had a cache entry.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (servicePlaying) {
                                    if (serviceStreaming) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!servicePaused) {
                                        // Neither playing nor paused: the entry keeps its state
                                        // and the loop moves to the next track.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player snapshot, only the cached flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above; nothing is queued and nothing is
                    // marked as playing.
                    int count = items.length;
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = items[i];
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or state was actually written, because
                                // the unchanged cases continue earlier.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (items != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(changed);
        }

        /**
         * Nothing is undone on cancel; entries already written stay as they are.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped when the task was cancelled, when nothing changed, or when the
            // activity has no recycler view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Helper method to format a now-playing message for sharing.
     *
     * @param track The track item.
     * @return the title of the audio item, complete with album, artist
     *  name and year, if any, and its URI for remote items.
     */
    private String formatNowPlaying(AudioItem track) {
        // Builds the title, then "(album, artist, year)" with only the parts that are present,
        // then the uri for shareable tracks, and wraps the whole text in the listening_to string.
        // Example: title "T", album "A", no artist, year "Y", shareable uri "U" gives "T (A, Y) U"
        // before wrapping.
        String text = "";
        if (track != null &&
                track.title != null &&
                track.title.length() > 0) {
            String albumTitle = track.album;
            boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
            String artistName = track.artist;
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            String yearTaken = track.year;
            boolean hasYear = (yearTaken != null && yearTaken.length() > 0);

            // Format it.
            text = track.title;
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += albumTitle;
                    if (hasArtist) {
                        text += ", " + artistName;
                    }
                    if (hasYear) {
                        text += ", " + yearTaken;
                    }
                } else if (hasArtist) {
                    text += artistName;
                    if (hasYear) {
                        text += ", " + yearTaken;
                    }
                } else if (hasYear) {
                    text += yearTaken;
                }

                text += ")";
            }

            if (track.isShareable()) {
                // URL
                if (text.length() > 0) {
                    text += " ";
                }

                text += track.uri;
            }
        } else if (track != null) {
            // A track without a title falls back to its bare uri; a null track leaves the text
            // empty.
            String uri = track.uri;
            if (uri != null && uri.length() > 0) {
                text = track.uri;
            }
        }

        // The text is passed through the listening_to format in every case, even when it is empty.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Ask the user to allow writing system settings, needed to set the
     * ringtone, notification or alarm sound.
     *
     * @param requestId The request ID: 1 for the ringtone, 2 for the
     *  notification sound, 3 for the alarm sound.
     * @param trackIndex The index of the track to use.
     */
    private void requestWriteSettingsPermission(final int requestId, final int trackIndex) {
        // The request is remembered before the dialog opens, because the answer only arrives later
        // in onActivityResult.
        pendingPermissionType = requestId;
        pendingPermissionAction = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case Dialog.BUTTON_POSITIVE: // OK, grant permission
                            // OK opens the system write-settings screen for this package. Request
                            // code 50 is matched in onActivityResult, which asks canWriteSettings
                            // again instead of reading the result code.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                            startActivityForResult(intent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            // Refusing drops the pending request, so a later result for code 50
                            // does not set a sound.
                            pendingPermissionType = -1;
                            pendingPermissionAction = -1;
                            break;
                    }
                }
            },

            // Cancel listener
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionAction = -1;
                }
            }
        );
    }

    /**
     * Check the state of the "write settings" permission. Before Marshmallow
     * it's always granted.
     *
     * @return true if the app has permission to edit system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M) on, so older versions report true
        // without asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Make sure the app may write external storage, asking the user if
     * needed, then set the track as the requested sound.
     *
     * @param requestId The request ID: 1 for the ringtone, 2 for the
     *  notification sound, 3 for the alarm sound.
     * @param trackIndex The index of the track to use.
     */
    private void handleStoragePermissionThenSet(int requestId, final int trackIndex) {
        // Update the state.
        pendingPermissionType = requestId;
        // Stored first so the rationale dialog and onRequestPermissionsResult can read the request
        // back.
        pendingPermissionAction = trackIndex;

        // Check for permission.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the dialog explains first and the
            // permission is requested only on OK; otherwise it is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE: // OK, grant permission
                                        // pendingPermissionType still equals requestId here and
                                        // serves as the request code, so
                                        // onRequestPermissionsResult can map it back to 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio119887.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },

                        // Cancel listener
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                            }
                        }
                );

                // Continues in onRequestPermissionsResult.
                return;
            }

            // requestId (1, 2 or 3) is the request code matched by the switch in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestId);

            // Continues in onRequestPermissionsResult.
            return;
        }

        // Permission is already held, so the sound is set now. Example: requestId 2 with
        // trackIndex 5 calls setTrackAsSound(5, RingtoneManager.TYPE_NOTIFICATION).
        switch (requestId) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Nothing pending.
                break;
        }

        // Done
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Handle the actions of the track context menu.
     *
     * @param item The selected menu item; its ID is the track index.
     *
     * @return true if the context menu event has been handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries are added with the track position as item id and the action as group id, so
        // option is a track index. Example: an entry added as menu.add(4, 7, …) means share (group
        // 4) for track 7.
        int option = item.getItemId();
        // -1 is not a track index here, so the item goes to the superclass.
        if (option == -1) {
            return super.onContextItemSelected(item);
        }

        // Every group named in the switch ends by returning true, even when its conditions fail;
        // only the default case and id -1 reach the superclass.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Setting a sound first needs permission to write system settings, then storage
                // permission. Without the first, the settings request runs and continues into
                // handleStoragePermissionThenSet from onActivityResult once granted.
                if (ringtoneEnabled) {
                    // Set the ringtone.
                    if (canWriteSettings()) {
                        handleStoragePermissionThenSet(1, option);
                    } else {
                        requestWriteSettingsPermission(1, option);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    // Set the notification sound.
                    if (canWriteSettings()) {
                        handleStoragePermissionThenSet(2, option);
                    } else {
                        requestWriteSettingsPermission(2, option);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    // Set the alarm sound.
                    if (canWriteSettings()) {
                        handleStoragePermissionThenSet(3, option);
                    } else {
                        requestWriteSettingsPermission(3, option);
                    }

                    return true;
                }
                break;

            case 6:
                if (playlist != null) {
                    // Show the track info.
                    AudioItem item2 = playlist.getItem(option);
                    if (item2 != null) {
                        item2.source.isLive();
                        // The item is stored and dialog 3 is opened; its onPrepareDialog starts
                        // fetching the details for this item.
                        gettingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Find the track.
                        AudioItem track = playlist.getItem(option);
                        if (track != null) {
                            // The text comes from formatNowPlaying, with the app label as fallback
                            // when it is empty. A missing track or playlist shows a toast instead
                            // and no intent is started.
                            String trackName = formatNowPlaying(track);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    // Start the chooser.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    // Find the track.
                    AudioItem track2 = playlist.getItem(option);
                    // Only cacheable tracks that are not live streams can be downloaded and then
                    // played.
                    if (track2 != null && track2.isCacheable() && !track2.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras are otherwise matched
                        // as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = track2.title;

                        // The PLAY intent that runs once the download finishes carries the track
                        // index, player type 0, the playlist id, the manager prefix and, when
                        // present, the title.
                        Intent mediaPlayerIntent = new Intent(
                                "com.melnetra.baltimore98rockapp.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        mediaPlayerIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", option);
                        mediaPlayerIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            mediaPlayerIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", playlist.id);
                        }

                        mediaPlayerIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119887_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            mediaPlayerIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);
                        }

                        // The playlist manager's load intent, to load the playlist
                        // in case the service needs to get restarted.
                        Intent intent3 = Audio119887_PlaylistManager.createLoadIntent(this, "Audio119887_playlist.json");
                        mediaPlayerIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent3, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, mediaPlayerIntent, 0);
                        // A null PendingIntent skips the download and shows the unable-to-start
                        // toast.
                        if (autoPlayIntent != null) {
                            // Download the file and start playing it when done.
                            if (audioCacheService != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent with autoplay true carries the same
                                // PendingIntent to the service.
                                audioCacheService.startDownload(track2.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", track2.uri);
                                intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    // Download the file used by the selected track.
                    AudioItem track = playlist.getItem(option);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Group 12 downloads without playing: directly when the cache service is
                        // bound, otherwise through a DOWNLOAD intent with autoplay false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", track.uri);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the group still returns
                // true at the end of the method.
                if (playlist != null && audioCacheService != null) {
                    // Cancel downloading the file used by the selected track.
                    AudioItem track = playlist.getItem(option);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track at option.
                playTrack(option);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause (16) and stop (17) act only when the player holds this list and option is
                // its current index; otherwise the selection does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(option)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(option)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Restart the track from the beginning.
                if (audioService != null && playlist != null) {
                    boolean redraw = false;
                    // When the track is the one loaded in the player, it seeks to 0 and resets its
                    // cached progress. When it is not, only the cached progress is reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(option)) {
                        // Loaded into the player.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(option), 0);
                        }

                        redraw = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(option), 0);
                        redraw = true;
                    }

                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    // Delete the cached file used by the selected track.
                    AudioItem track = playlist.getItem(option);
                    if (track != null) {
                        // Deleting goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /** Play the clicked audio item.
     *  @param position The position of the clicked item.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /** Create the context menu for the item clicked in the list display.
     *
     * @param menu The context menu to create.
     * @param position The position of the row that was clicked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Menus are built only for valid indexes. Each entry uses its group id for the action and
        // the row position as item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            // Set the menu title.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info (group 6) is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the menu options.
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry also needs a phone radio, as checked by hasPhoneService.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Return the activity title, to be used for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119887_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission;
        // the result code is not used.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The remembered request continues only when both pending values are set.
                if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
                    handleStoragePermissionThenSet(pendingPermissionType, pendingPermissionAction);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this list to the player and starts it at the list's current index, or at 0
        // without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the player holds this list, prev and next go to the service. Otherwise only the
            // list's own index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
            switch (getRepeatMode()) {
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
        }
    }

    /**
     * Set up the views, restore the saved state and load or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart go through this manager, so it has to exist before
        // onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119887_activity_title);

        // Play / pause and other music controllers.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout before the button lookups below.
        if (viewStub != null) {
            // Inflate the default music controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                // If the layout didn't inflate, just hide it.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play button and handler.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button and handler.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button and handler.
        ImageButton previousBtn = (ImageButton) findViewById(R.id.prev);
        if (previousBtn != null) {
            previousBtn.setOnClickListener(this);
        }

        // Next button and handler.
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        // Shuffle button and handler.
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        // Repeat button and handler.
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Find the recycler view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Restore the track info saved when the activity was destroyed.
        boolean isLaunchingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A restored
        // gettingTrackInfoItem means a details fetch was under way when the activity was
        // destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isLaunchingTrackInfo = gettingTrackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle writes statusText back as well; if the title view cannot be found
                // yet, only the field keeps the text.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent may ask to play a given track.
        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playOnLoad starts false here, and nothing else in this method sets it.
        playOnLoad = false;
        // While the manager is loading or expanding, no new load is started here.
        if (Audio119887_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the result of Playlist.isExpandable, which a
                // fresh start needs to decide on the refresh action.
                needRefreshAction =
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio119887_track_types, R.array.Audio119887_track_files);
            }

            if (Audio119887_PlaylistManager.isExpanding(this)) {
                // Show a spinner while the expansion is in progress.
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119887_track_types,
                    R.array.Audio119887_track_files);

            // Expandable lists come from the manager's saved file; all others are built directly
            // from the resource arrays.
            if (playlistExpandable) {
                // Whether the activity was recreated while showing or
                // getting the details of a track.
                boolean destroyed =
                    showingTrackInfo || isLaunchingTrackInfo;

                needRefreshAction = true;
                // The max age is 0 when the activity was recreated while showing or fetching track
                // info, and one day (86,400,000 ms) otherwise.
                loadPlaylist(destroyed ? 0L : 86400000L);
            } else {
                // Build the default playlist, with the saved repeat and shuffle modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Uses the same key, source and owner as expandPlaylist, together with the stored
                // shuffle and repeat modes.
                playlistBuilder.key = "Audio119887/playlist_575876_580972_119887";

                Playlist.PlaylistBuilder sharedPlaylistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio119887_track_files,
                        R.array.Audio119887_track_titles,
                        R.array.Audio119887_track_descriptions,
                        R.array.Audio119887_track_types);

                sharedPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Use the saved playlist mode settings if available.
                sharedPlaylistBuilder.shuffleMode = getShuffleMode();
                sharedPlaylistBuilder.repeatMode = getRepeatMode();

                sharedPlaylistBuilder.ownerClassName = getClass().getName();

                // Build the playlist.
                playlist = sharedPlaylistBuilder.build();

                // Update the view.
                refreshPlaylistView();
            }
        }

        // Set the app volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /** Apply the active and inactive colors to the music controls. */
    private void applyThemeColors(int toolbarColor) {
        // -1 means no color was given: the primary color of the toolbar_theme theme is used when
        // that attribute resolves, and otherwise activeColor keeps its previous value.
        if (toolbarColor == -1) {
            // Get the color from the theme attribute.
            int resid = ThemeUtils.getAttrResourceId(Audio119887.this, R.attr.toolbar_theme);
            if (resid != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(Audio119887.this, resid));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }

        // The inactive color is derived from the toolbar theme, if any.
        inactiveColor = activeColor;
        // inactiveColor starts as activeColor and becomes the theme's secondary color when
        // toolbar_theme resolves.
        int resid = ThemeUtils.getAttrResourceId(Audio119887.this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio119887.this, resid), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for their "on" modes.
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for this activity.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced to show as an action with its icon; when shareVisible is false it is
        // removed from the menu instead.
        if (shareVisible) {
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

        // Save a reference to the refresh menu item, if it is set to show.
        if (needRefreshAction) {
            // The refresh item is kept so startRefreshSpinner and stopRefreshSpinner can expand or
            // collapse it, and a spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If refreshing, keep the item animating.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Callback from the ad manager, to set up a new ad later on. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the ad view.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Dialogs: 2 shows the track info, 3 the progress of getting it. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both mark the dialog as no longer showing,
                                        // so it is not restored as showing after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();

            case 3:
                // Indeterminate progress while the details load. Cancelling it cancels the running
                // task and forgets the item, and removeDialog makes the next showDialog(3) build a
                // fresh dialog.
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog1;

            default:
                return super.onCreateDialog(id);
        }
    }

    /** Fill in the track info dialog, or start getting the track info. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the dialog from the fields set by showTrackInfo or restored in onCreate.
                // Each section's heading, line and text are shown only when its value is non-empty
                // and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title = trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Set or hide artist info depending on whether it contains a value.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Set or hide album info depending on whether it contains a value.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Set or hide year info depending on whether it contains a value.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Set or hide shoutcast info depending on whether it contains a value.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Set or hide description info depending on whether it contains a value.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after this method returns.
                            // trackInfoScrollY is 0 for a newly fetched dialog and the saved
                            // offset after recreation.
                            if (scrollView != null) {
                                // Restore the saved scroll position.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Start the background task for getting the info.
                final AudioItem item = gettingTrackInfoItem;
                // There are three sources: live streams use TrackLoader on the uri, assets use
                // AssetMetadataTask on an opened file descriptor, and other tracks use
                // StreamInfoTask on the uri. Every route ends in showTrackInfo.
                if (item != null) {
                    if (item.source.isLive()) {
                        // A stream that returned empty metadata before is not asked again; the
                        // dialog opens with empty metadata instead.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            TrackLoader.Listener listener = new TrackLoader.Listener() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    // Identity comparison with StreamMetadata.empty() marks this
                                    // uri in lastBadHtml, so the next request for it skips the
                                    // loader.
                                    if (metadata == StreamMetadata.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, metadata, null);
                                }
                            };

                            TrackLoader loader = new TrackLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[] {item.uri});
                            return;
                        }

                        showTrackInfo(item, StreamMetadata.empty(), null);
                        return;
                    }

                    gettingTrackInfoItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, StreamMetadata.empty(), info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Open the file, in the playlist folder if there is one.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd can throw IOException, which is handled below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Clean up, because the listener won't be called.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty(), null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Remote track.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] {item.uri});
                    return;
                }

                // There is no item to fetch, so the progress dialog is removed, posted so that the
                // removal happens after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /** Check the current shuffle and repeat modes in the menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode option.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu item that matches the stored mode. For repeat, any mode other
                // than ONE_TRACK and ALL_TRACKS checks the off item.
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode option.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the options menu items.
     *
     * @param menuItem The selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and player state are saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // Prefers the player's now-playing text, which is skipped when it equals the
                // no-track string, and then adds a shareable uri. Without a player track, the
                // list's current item is formatted; the app label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }

                    // URL
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so after the mode changes the item also
                // goes to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they go to the superclass
                // unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and the playback state.
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it back to true.
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones handleStoragePermissionThenSet uses. The track
        // comes from pendingPermissionAction, and a denial or an empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including the ones passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Save the track info and UI flags, to restore them in onCreate(). */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys here must match the ones onCreate reads, including "LastBad7Html".
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise no
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position of the track info.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists consult the manager. EXPANDED starts another expansion, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // See what's up with the playlist manager.
            PlaylistStatus status = Audio119887_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load if older than one day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Update the music controls background color if need be.
        if (swatchColor != -1) {
            // -1 means there is no swatch, so the background is left as it is; the text color is
            // still applied to the controls, and a textColor of -1 makes applyThemeColors use the
            // theme color.
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set up colors for the media player controls.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service.
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested prevents a second bind while the first one is still connecting;
            // onStop resets both flags once the service is bound.
            serviceBindRequested = true;
            Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the binding intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, which is true when the bind was
            // accepted, and is set to true again when the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver for events from the player service.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters and nulls it, so each one is registered once per start.
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the receiver for events from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the receiver for events from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up everything that depends on the player.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio119887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the background cache check.
        if (cacheTask != null) {
            // Cancelling stops the task's loop early and skips its redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service.
        if (serviceBound) {
            // unbindService is called only while bound, since unbinding a connection that is not
            // bound throws.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind from the audio cache service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers.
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

        // Cleared so the next lookups find the current views; refreshPlaybackUi also uses a null
        // title view as the signal to take the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // The blinker is restarted by the service connection on the next start if still paused.
        if (currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stop any background tasks.
        if (trackInfoTask != null) {
            // A running track-info task is cancelled and the pending item dropped before the
            // superclass tears down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    private boolean hasPhoneService() {
        // Defaults to true when there is no telephony manager; otherwise it is false only for
        // PHONE_TYPE_NONE.
        boolean hasPhoneService = true;

        // Make sure the device has a telephony manager.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasPhoneService = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, with its text replaced on each call;
            // null or empty messages show nothing.
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        // Save the first visible list item and the playlist state.
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (no row fully visible) falls back
            // to 0. refreshPlaylistView scrolls back to this row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state is stored by enum name, with the current track index,
                        // in the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes the values synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service and a list both exist and isSamePlaylist matches them. Most of
        // the UI updates are gated on this check.
        boolean matches = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                matches = true;
            }
        }

        return matches;
    }

    /** Whether the cached file exists. */
    private boolean isCachedFilePresent(String uri) {
        // The argument is passed to getItemPath and the file at the returned path is checked. The
        // result is false without the cache service or with a null or empty argument.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Hand a newly loaded playlist to the player service, keeping the
     * track and playback state of the service's playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // When the player already holds a list that is not equal to this.playlist but is the same
        // playlist as newPlaylist, the player's current item is located in the new list: by the
        // player list's current index if that item still matches, otherwise by indexOf, then by
        // uri. Example: index 3 of the player's list no longer holds getCurrentItem, indexOf finds
        // it at 5, so the new list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.prepareMerge();
                if (!playingList.isEqualTo(this.playlist)) {
                    if (!playingList.isSamePlaylist(newPlaylist)) {
                        // A player busy with an unrelated list is left untouched and keeps its own
                        // list.
                        return;
                    }
                    int index = playingList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingList.getItem(index), audioService.getCurrentItem())) {
                        // Find the current item in the new list.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player's playback state is copied whenever the player had a list, including
                // when that list equals this.playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the player had no list, or after the merge; the new list then replaces
            // the player's.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Set up the seek bar, times and buttons from the player state. */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only when the player holds this list; otherwise the bar is
            // only disabled.
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions from the service, from
                    // broadcasts and from the user share one scale.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while trackTitleView is null, as
                    // after onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater when the service is playing right now.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. A drag seeks the player
                // only while it holds this list, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /** Helper method to update the Play and Pause buttons. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the player is playing this list; a player busy with another
        // list still shows Play here.
        boolean visible = playing && isPlayingPlaylist();

        // Lazy lookup in case the main layout is not ready when called.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Helper method to set the total time on screen. */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /** Fill in the track details and show the track info dialog. */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        // Clearing the task and the item first means a later onSaveInstanceState no longer saves a
        // pending fetch.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the handler's thread
            // whichever thread called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(3);
                    // Null metadata, or the StreamMetadata.empty() instance, keeps the plain title
                    // and leaves the stream section empty so it is hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // Title.
                        String s = System.getProperty("line.separator");
                        // The song title goes two line separators below the item title. Example:
                        // "Station" and "Tune" give "Station", a blank line, then "Tune". The
                        // stream section below consists of five lines: online or offline, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + s + s +
                                metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Shoutcast info.
                        trackShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + s +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + s +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + s +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album, year, description.
                    trackArtist = tags != null ? tags.artist : "";
                    // Without tags, artist, album and year are empty and their sections are
                    // hidden.
                    trackAlbum = tags != null ? tags.album : "";
                    trackYear = tags != null ? tags.year : "";
                    trackDescription = item.description;
                    // A newly fetched dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void startRefreshSpinner() {
        // When the refresh item exists, its action view is expanded; otherwise
        // startProgressWhenReady is set so onCreateOptionsMenu starts the spinner. The flag is
        // saved across recreation.
        boolean needPoll = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needPoll = false;
        }

        // If the refresh item hasn't been created yet, set the flag
        // to show it as soon as it becomes available.
        startProgressWhenReady = needPoll;
    }

    private void stopRefreshSpinner() {
        // Collapses the item when it exists, and always clears the deferred start so a later menu
        // creation does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local list is shuffled again every time SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update it in the service.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // The player's list gets the same mode, and is shuffled only when hasSameOrder reports
            // that its order differs from the local list's.
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator on the screen.
        updateShuffleIndicator(mode);

        // Remember the mode in the preferences.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by name under "PLAYLIST_MODE" in getAppPreferences, where getShuffleMode
                // reads it back.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Toast to confirm the selection.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update it in the service.
        if (audioService != null) {
            // The service, the local list and the indicator all receive the mode before it is
            // stored.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator on the screen.
        updateRepeatIndicator(mode);

        // Remember the mode in the preferences.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by name under "REPEAT_MODE", where getRepeatMode reads it back.
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Toast to confirm the selection.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Get the value that's stored in the app preferences.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The stored value takes precedence, and a missing value reads as the name OFF, so the
            // playlist and service fallbacks below run only when prefs is null. A stored name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            String modeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeValue);
        }

        // No preferences? Go by the playlist or the service.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Get the value that's stored in the app preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as getRepeatMode, with SEQUENTIAL as the value used when nothing is
            // stored.
            mode = Playlist.ShuffleMode.valueOf(modeValue);
        }

        // No preferences? Go by the playlist or the service.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /** The preferences that hold the shuffle and repeat modes. */
    private SharedPreferences getAppPreferences() {
        // A named file, separate from the activity's getPreferences file that holds listIndex and
        // the player state.
        return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", Context.MODE_PRIVATE);
    }

    private void playTrack(int trackIndex) {
        // The local list's index moves first, even when nothing ends up being played.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter; without an adapter item or a service, nothing is
        // played.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            // The service gets this list and a PLAY intent with the index; autoplay is switched
            // off and startIndex set to 0 each time.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // Start the service at the selected position.
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so refreshPlaybackUi takes the new title from the
            // service.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which refreshes the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh the UI.
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid track, not a live
        // stream, and a phone radio for ringtones; each failure shows its own toast. The sound
        // itself is set by SetRingtoneService, which receives the item, the playlist folder and
        // the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // No external storage.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            } else {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                    // Don't allow setting sounds from live streams.
                    if (trackItem.source.isLive()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Don't allow setting ringtones on wifi-only devices.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this,
                            SetRingtoneService.class);
                        setIntent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM",
                            trackItem);
                        setIntent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        setIntent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Get the display name of a ringtone type. */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /** Show a dialog asking the user for a permission. */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; callers tell the two apart by BUTTON_POSITIVE
        // and BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Update the shuffle indicator to show the given mode. */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            int color;
            // SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL
            // and any other mode reset the icon and tint it with the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Update the repeat indicator to show the given mode. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
            // icon. Only OFF and unknown modes end with the inactive tint.
            switch (mode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatBtn.setColorFilter(themeColor);
                    color = activeColor;
                    break;

                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Save the current playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119887.PlaylistManager.action.SAVE",
                null, this, Audio119887_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119887_playlist.json");
        // The list is handed over through the manager's static setter before the SAVE intent,
        // which carries only the file name.
        Audio119887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventAction() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
}
