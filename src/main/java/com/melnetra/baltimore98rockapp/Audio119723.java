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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the adapter's click and context menu callbacks itself, so a row tap arrives in
 * onItemClick and a long press in onCreateContextMenu(ContextMenu, int), both keyed by the row's
 * playlist index.
 */
public class Audio119723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Switches for the four context menu actions; each one is checked both when the menu is built
     * and again when an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays; the constructor sets it
     * to true.
     */
    private boolean shareMenuVisible;
    private boolean retainingConfig;
    /**
     * Contents of track info dialog 2, kept in fields so onSaveInstanceState can carry them across
     * recreation and onPrepareDialog can redraw the dialog from them at any time.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it is restored from the
     * bundle and also decides in onCreate which maximum age the playlist load uses.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; reset to 0 for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
     * so the fetch can run again after recreation, and cleared when the result is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so it can be cancelled from the progress dialog's cancel
     * listener or from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch came back as the empty metadata; a later
     * request for the same URI skips the fetch. volatile makes a write from whichever thread runs
     * the listener visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is started as soon as the playlist and the service both exist, in
     * onServiceConnected or refreshPlaylistView, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays need the playlist manager to expand them; when true the list is
     * loaded, expanded and saved through that service instead of being built directly, and the
     * refresh menu item is offered.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner then and saved state carries the flag across recreation.
     */
    private boolean refreshPending;
    private CacheSyncTask cacheSyncTask;
    /**
     * Keeps the refresh menu item in the menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once,
     * in onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Which sound request (1 ringtone, 2 notification, 3 alarm) and which row are waiting for a
     * permission result; both are -1 when nothing is pending and are reset on every outcome of the
     * chain.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerType;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioCacheManager cachedItemRef;
    private View trackInfoView;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string to decide whether the title should be blanked.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private Toast toast;
    /**
     * Holds the value returned by AppLabels.getLabelId, filled once in onCreate while still -1,
     * and passed to AppLabels.getLabel to build the share text when no track text exists.
     */
    int themeColor;
    /**
     * Color for the main controls and labels; tintColor is the secondary color used for the
     * shuffle and repeat indicators in their off state. Both start equal and are replaced in
     * applyThemeColors.
     */
    private int normalColor;
    private int tintColor;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested is set when
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility to apply on the next blink tick; it flips on each tick so the current time label
     * alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private Runnable progressUpdater;
    private BlinkController progressBlinker;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; it moves
     * info-task results into the dialog calls.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Shared by all instances and created in the static block; isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.NavigationHelper parentHelper;
    private static boolean sEnabled = true;

    /**
     * Sets the sentinels, -1 meaning none for the request, item, track and rotation fields, and
     * builds the two service connections, the blink callback and the progress updater, all inner
     * objects that reach back into this activity.
     */
    public Audio119723() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries the service object; from here audioService stays non-null
                // until onDestroy clears it. updateSeekBarState runs first so the controls match
                // whatever the service is already doing.
                Audio119723.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio119723.this.serviceBound = true;
                Audio119723.this.updateSeekBarState();
                if (Audio119723.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio119723.this.startTimeBlink();
                }
                // Three cases: the service holds the same non-empty playlist, and the activity
                // adopts the service's instance so both share one current index and order; it
                // holds none or an empty one, and receives the activity's; or it holds a different
                // playlist, which is left alone so isPlaylistPlaying stays false.
                if (Audio119723.this.playlist != null && Audio119723.this.audioService != null) {
                    final Playlist servicePlaylist = Audio119723.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio119723.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio119723.this.playlist = servicePlaylist;
                            Audio119723.this.audioService.startIndex = 0;
                            Audio119723.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio119723.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An idle service gets the activity's playlist without a play request;
                        // playback only starts through playTrack, the play button or the autoplay
                        // branch below.
                        Audio119723.this.audioService.setPlaylist(Audio119723.this.playlist);
                        Audio119723.this.audioService.startIndex = 0;
                        Audio119723.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track index from the launch intent wins over autoPlayPending,
                    // and both are cleared so a later reconnection on the next onStart does not
                    // start playback again.
                    if (Audio119723.this.autoPlayTrack >= 0) {
                        Audio119723.this.playTrack(Audio119723.this.autoPlayTrack);
                        Audio119723.this.autoPlayTrack = -1;
                        Audio119723.this.autoPlayPending = false;
                    }
                    else if (Audio119723.this.autoPlayPending) {
                        Audio119723.this.playTrack(0);
                        Audio119723.this.autoPlayPending = false;
                    }
                }
                // The icons read the stored modes, so they are right even when no playlist exists
                // yet.
                Audio119723.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared, which lets playTrack bind again on its next
                // call.
                Audio119723.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service selects its store file and then merges this screen's own cache
                // file into it, in that order; startCacheSync runs last because the sync task
                // needs both the service and the playlist.
                Audio119723.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio119723.this.cacheBound = true;
                Audio119723.this.cacheService.selectFile("audio_cache.dat");
                Audio119723.this.cacheService.loadAndMerge("Audio119723_cache.dat");
                Audio119723.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio119723.this.cacheBound = false;
                Audio119723.this.cachedItemRef = null;
            }
        };
        // Toggles the current time label while playback is paused
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // The time label is looked up lazily by setCurrentTime, so ticks that come before
                // it exists do nothing.
                if (Audio119723.this.currentTimeView != null) {
                    final TextView timeView = Audio119723.this.currentTimeView;
                    int visibility;
                    // Example: with blinkVisible false the label is hidden and the flag becomes
                    // true, so the next tick shows it again.
                    if (Audio119723.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Audio119723.this.blinkVisible = !Audio119723.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops quietly when the service or the seek bar is gone; onStop nulls seekBar,
                // which ends the loop once the activity leaves the screen.
                if (Audio119723.this.audioService != null && Audio119723.this.seekBar != null) {
                    final int position = Audio119723.this.audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    if (position != -1) {
                        Audio119723.this.seekBar.setProgress(position);
                        Audio119723.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio119723.this.seekBar.setProgress(position);
                        Audio119723.this.setCurrentTime("0:00");
                    }
                    // Reposts itself every 1000 ms only while the service reports playing, so a
                    // pause or stop ends the loop until updateSeekBarState posts it again.
                    if (Audio119723.this.audioService.isPlaying()) {
                        Audio119723.this.seekBar.postDelayed(Audio119723.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper with the material
        // key.
        return Audio119723.parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio119723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    static {
        Audio119723.parentHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * Builds the share sentence for one track: the title, then whichever of artist, album and year
     * are non-empty inside brackets separated by commas, then the URI when the item is shareable.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999), and a shareable
     * item adds a space and its URI. With no title the URI alone is used, with neither the empty
     * string, and the result always goes through the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URI is appended only for shareable items; the separating space is added only
                // when the text before it is non-empty.
                s = audioItem.isShareable() ? (text.length() > 0 ? text + " " : text) + audioItem.uri : text;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Storage step of the set-as-sound chain, reached after write-settings access. The request
     * code and row are stored first so every later callback can find them. Without storage
     * permission it either explains the need in a dialog, when the platform asks for a rationale,
     * or requests it directly, and onRequestPermissionsResult finishes the job. With permission it
     * maps request codes to sound types and clears the pending pair.
     */
    private void setAsSoundWithPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // A result other than 0, PackageManager.PERMISSION_GRANTED, means storage access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // In DialogInterface, -1 is the positive button and -2 the negative one;
                        // only the positive button goes on to the system permission request, using
                        // the stored request code so onRequestPermissionsResult can map it back.
                        switch (which) {
                            case -2: {
                                Audio119723.this.pendingRequestCode = -1;
                                Audio119723.this.pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio119723.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio119723.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio119723.this.pendingRequestCode = -1;
                                Audio119723.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside touch drops the pending
                    // request just like the negative button.
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio119723.this.pendingRequestCode = -1;
                        Audio119723.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes follow the menu groups, but sound types are 1, 2 and 4; code 3 for alarm
        // therefore becomes type 4, which getSoundTypeName maps to the alarm string.
        switch (requestCode) {
            case 1: {
                this.setAsSound(itemIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(itemIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(itemIndex, 4);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    private void loadPlaylistWithMaxAge(final long maxAge) {
        // Asks the playlist manager service to load this screen's saved JSON playlist with maxAge
        // as its MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts.
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.LOAD", null, this, Audio119723_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119723_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Turns a fetch result into the dialog fields. For a live stream with real metadata the title
     * gets the stream's current song after a blank line, and the shoutcast section lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Otherwise the
     * title is the item's own and that section is empty, so onPrepareDialog hides it.
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata, final TrackInfo tags) {
        String shoutcast;
        // The comparison is by reference, so only the exact object returned by
        // StreamMetadata.empty() counts as no metadata.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle()
                    : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(streamMetadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamMetadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamMetadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamMetadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags; without tags they are cleared, so
        // onPrepareDialog hides their sections.
        this.trackInfoArtist = tags != null ? tags.artist : "";
        this.trackInfoAlbum = tags != null ? tags.album : "";
        this.trackInfoYear = tags != null ? tags.year : "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Last step of an info fetch, called from the task listeners and from the asset error path.
     * The pending task and item are cleared at once so a recreation does not start the fetch
     * again; the dialog work is posted to the handler, which removes progress dialog 3, fills the
     * fields, resets the scroll and shows details dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata, final TrackInfo tags) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio119723.this.removeDialog(3);
                    Audio119723.this.fillTrackInfo(audioItem, streamMetadata, tags);
                    Audio119723.this.trackInfoScrollY = 0;
                    Audio119723.this.showingTrackInfo = true;
                    Audio119723.this.showDialog(2);
                    Audio119723.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores it under
     * PLAYLIST_MODE, updates the indicator and shows s as a toast when it is non-empty. SHUFFLE
     * reshuffles the activity's list each time it is set.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's, so
            // when both fields point at one shared instance, as after onServiceConnected adopts
            // it, the list is shuffled once rather than twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode, which reads these preferences,
                // sees the new value immediately.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Shuffle off shows the icon in the dim tintColor and shuffle on in normalColor; the drawable
     * is reset only for the off and unknown cases.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.normalColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat goes to the service through its setter and onto the activity's playlist field, is
     * stored under REPEAT_MODE and shown on the indicator; s becomes a toast when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Off uses the plain repeat icon in tintColor; one-track uses the repeat-one icon and
     * all-tracks the plain icon, both ending in normalColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a URI other than the last one whose stream metadata came back empty; null never
     * counts as new.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    private boolean isCachedFileExisting(final String path) {
        // A cache record counts as present only when the cache service resolves its path and a
        // file exists there; no service, a null path or an empty path gives false.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. Callers assign newPlaylist to this.playlist first, so the equality test compares the
     * service's list with the new one. If they differ and are not the same playlist, the service
     * is left alone; otherwise the current index is carried over before the list is handed over.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item still equals the
                    // service's current item; otherwise the playing item is looked up in
                    // newPlaylist by item and then by URI. Example: service at index 3 with item 3
                    // playing keeps 3; if item 3 differs and the playing item sits at 5 in
                    // newPlaylist, 5 is used. A result such as -1 is invalid and leaves
                    // newPlaylist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's playback state; savePlaybackState later writes
                // playerState from this field.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, in which case newPlaylist is
            // simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the label visible, since the blinker can stop on a hidden tick.
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again when onStop has cleared it, then shows position zero.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences, not the playlist objects.
        this.updateShuffleIcon(this.getPlaylistMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which value; the cancel
        // listener covers dismissal without a button.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this activity's playlist, so playback of another screen's list leaves the play
     * button here.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is created lazily and reused, so quick repeated changes replace its text
     * instead of queueing several toasts; null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the set-as-sound chain when the app may not write system settings. It stores
     * the request and row, and the positive button opens the system screen for this package with
     * request code 50. onActivityResult checks the permission again and continues with
     * setAsSoundWithPermission; any other answer clears the pending pair.
     */
    private void requestWriteSettingsWithDialog(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio119723.this.pendingRequestCode = -1;
                        Audio119723.this.pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                        Audio119723.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio119723.this.pendingRequestCode = -1;
                        Audio119723.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio119723.this.pendingRequestCode = -1;
                Audio119723.this.pendingItemIndex = -1;
            }
        });
    }

    private void setTotalTime(final String text) {
        // The label is looked up once and kept; the view is never cleared here, so later calls
        // reuse it.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Colors all player controls. -1 means derive normalColor from the toolbar theme's primary
     * color, and without such a theme normalColor keeps its previous value. tintColor is the
     * theme's secondary color based on normalColor, or normalColor itself without a theme. Play,
     * pause, previous, next and the time labels use normalColor, the shuffle and repeat indicators
     * tintColor. Called from onCreate with -1 and from onToolbarSwatchReady with the swatch text
     * color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                this.normalColor = color;
            }
        }
        else {
            this.normalColor = color;
        }
        this.tintColor = this.normalColor;
        final int themeRes2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes2), this.normalColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.normalColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.normalColor);
        }
    }

    /**
     * Last step of the set-as-sound chain. It requires mounted external storage, a playlist, an
     * item at the index, a non-live item and, for ringtones only, a device with telephony; each
     * failure shows a long toast, most of them naming the sound type. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isTelephonyAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(final String statusText) {
        // The text goes into statusText even when the view is missing, so it can be saved and
        // shown later.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(final String text) {
        // Found lazily; until it exists the blinker has no view to toggle.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track of the activity's playlist: moves the playlist cursor, hands the whole
     * playlist to the service and sends the play action with the index. Nothing is sent when the
     * adapter has no item at the index or the service is not connected yet.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // setAutoPlay(false) before the explicit play intent keeps the service from also
            // starting on its own when the playlist is set.
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the view makes updateSeekBarState, which sets the title only while this
            // view is null, fetch the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // The play intent doubles as the bind intent; flag 1 is Context.BIND_AUTO_CREATE,
                // and onServiceConnected refreshes the seek bar once connected.
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updateSeekBarState();
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display strings; any other value throws
     * IllegalArgumentException, so request codes must be translated first, as code 3 becomes type
     * 4.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A builder
     * carrying only key, source, modes and owner is registered as the manager's current playlist
     * before the EXPAND request, whose extras name the files, titles, descriptions and types
     * arrays and ask for a save afterwards. The refresh spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio119723_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio119723/playlist_575876_580972_119723";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio119723_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119723_track_files);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119723_track_titles);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119723_track_descriptions);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119723_track_types);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119723_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnim();
    }

    /**
     * Shows this.playlist: the adapter is created once and afterwards only given the new playlist.
     * Cache sync then runs, the list scrolls to the listIndex row that savePlaybackState stored,
     * and pending autoplay is served.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119723));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist, so a running session is not interrupted; the request is dropped either
            // way. Without a service autoPlayTrack survives for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences in private mode holding PLAYLIST_MODE and REPEAT_MODE; the list
        // position uses getPreferences instead, which is private to this activity.
        return this.getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", 0);
    }

    /**
     * Reads the stored REPEAT_MODE, OFF by default. The fallbacks to the playlist, then the
     * service, then OFF apply only when the preferences object is null. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, in this activity's private preferences. Runs on onPause and before
     * a refresh, so refreshPlaylistView can scroll back to that row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The test that gates most UI updates: true only when the service is connected and holds the
     * same playlist as this activity, by isSamePlaylist rather than by reference.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isTelephonyAvailable() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, value 0,
        // means none, which hides the ringtone item and blocks ringtones.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshAnim() {
        boolean refreshPending;
        if (this.refreshMenuItem != null) {
            // The refresh item's expanded action view serves as the progress indicator.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshPending = false;
        }
        else {
            // The menu item is not ready yet; start once it is created
            refreshPending = true;
        }
        this.refreshPending = refreshPending;
    }

    private void stopRefreshAnim() {
        // Collapses the spinner and drops any pending start, so a menu created later does not
        // start it again.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service, but
     * only while the service plays this activity's playlist; otherwise the bar is disabled. With a
     * track loaded, max is the duration and progress the position, a -1 position or duration
     * showing 0:00, and the one-second updater is posted when playing. Without a track the bar
     * stays enabled at 0.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTime(format);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only user drags are acted on, and
                // they seek only while this playlist is playing, so programmatic setProgress calls
                // never loop back into seekTo.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio119723.this.audioService != null) {
                            if (Audio119723.this.isPlaylistPlaying()) {
                                Audio119723.this.audioService.seekTo(progress);
                            }
                            Audio119723.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist is registered as the manager's current playlist before the SAVE request that
     * names the JSON file.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.action.SAVE", null, this, Audio119723_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119723_playlist.json");
        Audio119723_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored; any other index plays that row.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the row's playlist index as its item id and the action as its group: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes them the
     * same way. Ringtone also needs telephony, and an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isTelephonyAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Result of the write-settings screen opened with code 50. The permission is read again
        // rather than taken from resultCode; when granted with a request pending, the chain
        // resumes at the storage step, otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service only when it plays this
     * playlist; otherwise they only move the activity playlist's cursor and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the stored value, with a toast
                // naming the new state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group is the action and the item id the playlist index. Groups 1 to 3 start the
     * set-as-sound chain, through the write-settings dialog when the app may not write settings; 4
     * shares; 6 opens track info; 11 to 19 handle downloads, playback and cache records. A
     * recognized group returns true even when its checks fail, while unknown groups and id -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown; the fetch itself starts
        // in onPrepareDialog for that dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLive();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsWithDialog(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsWithDialog(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsWithDialog(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Share text comes from buildNowPlayingText; if that is empty the app
                            // label in the listening_to format is shared instead.
                            final String text = this.buildNowPlayingText(item);
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.themeColor))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download then play, for cacheable non-live items only. A play intent for
                    // this row and playlist, with the manager's action prefix, the title and a
                    // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent
                    // handed to the download. Separate request codes from IdGenerator keep these
                    // PendingIntents from matching each other or earlier ones.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX", Audio119723_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio119723_PlaylistManager.createLoadIntent(this, "Audio119723_playlist.json");
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; when it is not bound, the
                        // same request is sent as a DOWNLOAD intent that also starts the service.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download without playback, by the same two routes but with AUTOPLAY false.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only on the row the service is playing from this playlist;
                // other rows reach the final return true with no effect.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart from the beginning: the playing row seeks to 0 and its stored progress is
            // reset, while another row only has its stored progress reset, which needs the cache
            // service. Rows are redrawn when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the row's cached file, directly through the bound service or with a
                // DELETE intent.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen and chooses where the playlist comes from. Controls are inflated into the
     * stub and wired to onClick, and saved state restores the dialog fields, title and refresh
     * flags. If the manager is idle, an expandable list is loaded from its saved file and any
     * other list is built from the resource arrays; if the manager is busy, only the refresh flags
     * are set and its broadcast later supplies the list.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio119723_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own id in place.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as restoring track info as well, for the load-age choice
            // below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            // Read only on a fresh start, so recreation after rotation does not start the track
            // again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio119723_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119723_track_types, R.array.Audio119723_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Loads the saved file with a maximum age of 86400000 ms, which is 24 hours, but
                // passes 0 when the info dialog was shown or being fetched before recreation.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio119723/playlist_575876_580972_119723";
                final Playlist.PlaylistBuilder withTracks = playlistBuilder.fromResources(this, R.array.Audio119723_track_files, R.array.Audio119723_track_titles, R.array.Audio119723_track_descriptions, R.array.Audio119723_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is still worked out while the manager is busy;
            // after recreation the bundle already holds it. The spinner resumes only when the busy
            // job is an expand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119723_track_types, R.array.Audio119723_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio119723_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnim();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows the track details and keeps its inflated
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an
     * indeterminate progress dialog shown during the fetch; cancelling it cancels the task and
     * removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing by OK or cancel clears the flag, so the dialog is not treated as
                        // open after recreation.
                        Audio119723.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio119723.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio119723.this.pendingTask != null) {
                            Audio119723.this.pendingTask.cancel(true);
                            Audio119723.this.pendingTask = null;
                            Audio119723.this.pendingItem = null;
                            Audio119723.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is forced into the toolbar with the share icon, 2 being
     * MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is kept only for expandable playlists, and
     * a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnim();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the activity goes
        // away.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items. Refresh saves the list position and expands the playlist
     * again; the repeat items need a playlist. Shuffle items update the mode but report unhandled,
     * so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share prefers the service's now-playing text plus, for a shareable current item, its
            // URI; without a track it uses the playlist's current item, and with nothing at all
            // the app label.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = s.length() == 0
                        ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.themeColor))
                        : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For 2 it writes the
     * saved fields into the view and hides every section whose text is empty. For 3 it starts the
     * fetch for pendingItem: stream metadata for live items, tags from the asset file for asset
     * items, tags from the URI otherwise; each path ends in showTrackInfo, which closes 3 and
     * opens 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the restored view has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio119723.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live URI whose last fetch returned empty metadata is not fetched again; the
                // dialog shows at once without stream data.
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final TrackLoader.Listener shoutcastListener = new TrackLoader.Listener() {
                            @Override
                            public final void onLoaded(final StreamMetadata streamMetadata) {
                                // An empty result records the URI in lastBadHtml so the next
                                // request for it skips the fetch.
                                if (streamMetadata == StreamMetadata.empty()) Audio119723.this.lastBadHtml = item.uri;
                                Audio119723.this.showTrackInfo(item, streamMetadata, null);
                            }
                        };
                        final TrackLoader shoutcastTask = new TrackLoader(shoutcastListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty(), null);
                    return;
                }
                this.pendingItem = item;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio119723.this.showTrackInfo(item, StreamMetadata.empty(), trackInfo);
                    }
                };
                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set: folder music and URI a.mp3 give music/a.mp3.
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio119723.this.showTrackInfo(item, null, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            // No item to fetch, so the progress dialog is removed; posting lets the removal run
            // after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio119723.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before each display
     * of the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(checkedId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId2 = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId2 = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(checkedId2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result, where 0 is PERMISSION_GRANTED. Codes 1 to 3 map to sound types 1,
     * 2 and 4 as in setAsSoundWithPermission; a denial does nothing, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returning after onStop: for expandable lists the manager's status decides whether to expand
     * again or reload the saved file with the 24-hour age; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio119723_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; onPause clears the flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is written only while the info dialog is
     * showing, otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // These keys must stay identical to the ones read in onCreate.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless already bound or a bind is pending,
     * binds the cache service every time, registers each of the three local receivers once, then
     * refreshes the seek bar. onStop undoes these steps, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start from PodcastPreferences.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service when it is
            // not running.
            this.bindService(intent, this.playbackConnection, 1);
        }
        // The cache connection is bound on every start and unbound on every stop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * cache sync, unbinds both services, unregisters the receivers and drops cached views, which
     * are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio119723_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnim();
        // The blinker is restarted by the service connection on the next start if still paused.
        this.stopTimeBlink();
    }

    /**
     * Receives a background and a text color; a background other than -1 paints the control bar,
     * and the text color goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces this.playlist,
     * takes the stored repeat and shuffle modes, is synced to the service and shown. A list that
     * could not be loaded is rebuilt by expanding the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist is replaced: it stays true only
                // when the service exists and holds no playlist or the same one as the old
                // activity list, so a service playing another screen's list is not taken over.
                if (Audio119723.this.audioService == null || (Audio119723.this.audioService.getPlaylist() != null && !Audio119723.this.audioService.getPlaylist().isSamePlaylist(Audio119723.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio119723.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio119723.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio119723_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio119723.this.playlist = currentPlaylist;
                    Audio119723.this.playlist.repeatMode = repeatMode;
                    Audio119723.this.playlist.shuffleMode = playlistMode;
                    Audio119723.this.syncServicePlaylist(Audio119723.this.playlist);
                    Audio119723.this.refreshPlaylistView();
                    Audio119723.this.updateModeIcons();
                    // A loaded list is saved back at once; the expanded branch below does not
                    // save, since EXPAND was sent with SAVE_AFTER_EXPANDING.
                    Audio119723.this.savePlaylistToFile();
                    if (updateService) {
                        Audio119723.this.audioService.setPlaylist(Audio119723.this.playlist);
                        Audio119723.this.audioService.startIndex = 0;
                    }
                    Audio119723.this.updateSeekBarState();
                    // Paused playback of this list gets the blinking time label straight away.
                    if (Audio119723.this.audioService != null && Audio119723.this.isPlaylistPlaying() && Audio119723.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio119723.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources, which also
                // shows the spinner.
                Audio119723.this.expandPlaylist();
                return;
            }
            if ("com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio119723.this.audioService == null || (Audio119723.this.audioService.getPlaylist() != null && !Audio119723.this.audioService.getPlaylist().isSamePlaylist(Audio119723.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio119723.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode2 = Audio119723.this.getPlaylistMode();
                final Playlist currentPlaylist2 = Audio119723_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio119723.this.playlist = currentPlaylist2;
                    Audio119723.this.playlist.repeatMode = repeatMode2;
                    Audio119723.this.playlist.shuffleMode = playlistMode2;
                    Audio119723.this.syncServicePlaylist(Audio119723.this.playlist);
                    Audio119723.this.refreshPlaylistView();
                    Audio119723.this.updateModeIcons();
                    if (updateService) {
                        Audio119723.this.audioService.setPlaylist(Audio119723.this.playlist);
                        Audio119723.this.audioService.startIndex = 0;
                    }
                }
                Audio119723.this.stopRefreshAnim();
                return;
            }
            // Errors carry a PlaylistStatus name, and only ERROR_EXPANDING has an effect, stopping
            // the spinner; valueOf throws if the name matches no constant.
            if (!"com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnetra.baltimore98rockapp.Audio119723.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio119723.this.stopRefreshAnim();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the playback service in the UI, but only while the service plays this activity's
     * playlist; broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio119723.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blinker, Paused shows play and
                // blinks the time, Stopped resets the bar and blanks the title unless it shows
                // no_track. Preparing also resets the position to 0:00, and Playing re-reads the
                // whole seek bar state, which restarts the one-second updater.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio119723.this.audioService != null) {
                            Audio119723.this.setTrackTitle(Audio119723.this.audioService.getNowPlayingText());
                        }
                        Audio119723.this.updatePlayPauseVisibility(true);
                        Audio119723.this.stopTimeBlink();
                        if (Audio119723.this.seekBar != null) {
                            Audio119723.this.seekBar.setProgress(0);
                        }
                        Audio119723.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio119723.this.resetSeekBar();
                        Audio119723.this.updatePlayPauseVisibility(false);
                        Audio119723.this.stopTimeBlink();
                        if (Audio119723.this.statusText != null && !Audio119723.this.statusText.equals(Audio119723.this.getString(R.string.no_track))) {
                            Audio119723.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio119723.this.updateSeekBarState();
                        Audio119723.this.updatePlayPauseVisibility(true);
                        Audio119723.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio119723.this.updatePlayPauseVisibility(false);
                        Audio119723.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows.
                final RecyclerView.Adapter adapter = Audio119723.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio119723.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
                    Audio119723.this.seekBar.setProgress(intExtra);
                    Audio119723.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped and the title shows anything other than no_track is replaced
                // by an empty title.
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Audio119723.this.audioService != null && Audio119723.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio119723.this.statusText != null && !Audio119723.this.statusText.equals(Audio119723.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                }
                else {
                    stringExtra2 = Audio119723.this.getString(R.string.no_track);
                }
                Audio119723.this.setTrackTitle(stringExtra2);
                return;
            }
            // Only ERROR changes the view, putting its message in the title when present.
            if (!"com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action) && "com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio119723.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    // The rows' cache records are checked once both the cache service and the playlist are there.
    private void startCacheSync() {
        // A new task is made on each call and given the activity before execute, because
        // onPreExecute already reads its playlist and service.
        if (this.cacheService != null && this.playlist != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with files on disk and
     * with what the playback service is playing. It returns whether any record changed so the rows
     * are redrawn only then, and its loops check isCancelled on every item so onStop can end it.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask
    {
        Audio119723 activity;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work and hands the playlist and
            // service to takeSnapshot; doInBackground then works from items and the service fields
            // it leaves.
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (items != null && this.activity.cacheService != null) {
                // Cached files count only while isCachingAllowed is true; the availability result
                // decides whether queued downloads may start.
                final boolean wifi = NetworkUtils.isCachingAllowed();
                final boolean online = NetworkUtils.isAvailable();
                if (hasService) {
                    final boolean sameAs = serviceSameList;
                    // When the service plays another list an empty item is compared instead, and
                    // the sameAs test below excludes the current-track branch anyway.
                    final AudioItem currentItem = sameAs ? serviceCurrentItem : AudioItem.empty();
                    final int size = items.length;
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = items[i];
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.matches(currentItem);
                            if (this.activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // not allowed or its file is gone. Example: flagged, file
                                    // present, caching not allowed gives a cleared flag.
                                    if (!(wifi && this.activity.isCachedFileExisting(cacheItem.path))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.activity.isCachedFileExisting(cacheItem.path)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when online and the item is
                                // cacheable and not live; entries marked playing or streaming that
                                // are not the service's current track become STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while it
                            // plays and PAUSED while paused; in any other state its record is left
                            // as it is.
                            if (sameAs && sameTrack) {
                                final AudioCacheService service;
                                final CacheItem.CacheState status;
                                if (servicePlaying) {
                                    if (serviceStreaming) {
                                        service = this.activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!servicePaused) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flag and DOWNLOADED records are
                    // reconciled; queued and playing states are left alone.
                    final int size2 = items.length;
                    changed = false;
                    for (int i = 0; i < size2 && !this.isCancelled(); i++) {
                        final AudioItem item = items[i];
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (wifi && this.activity.isCachedFileExisting(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.activity.isCachedFileExisting(cacheItem.path)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (items != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
