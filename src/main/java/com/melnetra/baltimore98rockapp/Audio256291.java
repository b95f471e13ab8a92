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

public class Audio256291 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved as
     * StatusText and compared with the no_track string, so a stopped player blanks a real title
     * but leaves the placeholder.
     */
    private String statusText;
    /**
     * Cached lookup of the title view. onStop and playTrack set it to null, and refreshPlayerState
     * treats null as the cue to pull the now-playing text from the service.
     */
    private TextView trackTitleView;
    private boolean configChanging;

    /**
     * Delivers the three receivers' broadcasts inside this process; each receiver is registered in
     * onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null whenever the receiver is not registered; onStart registers only when null, so repeated
     * starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One static helper shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Holds a PlaylistAdapter; calling notifyDataSetChanged on it is how playback and cache
     * changes reach the rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist, null until built in onCreate or delivered by the playlist manager.
     * After onServiceConnected finds the service already holding the same playlist, this field
     * points at the service's object, so index and state changes are shared.
     */
    private Playlist playlist;

    /**
     * Toolbar swatch used as the background of the music controls.
     */
    private int swatchColor;
    /**
     * Tint for enabled controls and for active shuffle or repeat states; applyThemeColors replaces
     * it from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when they are off; applyThemeColors derives it from the theme's
     * secondary color, passing activeColor as the second argument.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True when the resource track list needs expanding by the playlist manager. It decides, in
     * onCreate, onRestart and onStop, whether the playlist is loaded, reloaded or saved as a file,
     * and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the animation, and the flag survives recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Refresh item found in onCreateOptionsMenu; null when the menu has not been built or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Sound type waiting on a permission answer: 1, 2 or 3 as given by the context menu, or -1 for
     * none. It and pendingTrackIndex are set together and reset together once the request is
     * answered or abandoned.
     */
    private int pendingSoundType = -1;
    /**
     * Row index waiting with pendingSoundType, or -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences at each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches for the menu entries; each is checked when the menu is built and again when
     * its item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Play and pause occupy the same place; updateControlButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight so onStart does not issue a second one before the connection
     * arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the playback service. Once connected it refreshes the controls, reconciles the
     * service's playlist with this screen's and then runs any autoplay request carried by the
     * launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service; the cast requires
            // AudioService to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff, so the seek bar and title reflect whatever the
            // service was already playing.
            refreshPlayerState();

            // A paused service starts the blinking time display.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            // Three cases: a service with no playlist or an empty one is given this screen's
            // playlist without autoplay; a service already on the same playlist keeps it, and this
            // screen adopts the service's object; a service on some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter still holds the old object, so it is pointed at the service's
                    // copy or the rows would show stale current-track state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst. For
                // AutoPlayTrack 3, playTrack(3) runs and both requests are cleared, so a later
                // reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons follow the saved preferences rather than the service, since those are the
            // values this screen writes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private boolean cacheServiceBound;
    /**
     * Receives the cache service, prepares its data and starts the row sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The service selects its cache file and then merges this screen's own cache file,
            // both before the sync so it reads the merged entries.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio256291_cache.dat");

            // Does nothing while playlist is null; refreshPlaylistView starts the sync again once
            // a playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // progressWatcher is dropped together with the connection.
            cacheServiceBound = false;
            progressWatcher = null;
        }
    };

    private AudioCacheService cacheService;

    /**
     * Most recently started sync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the info dialog is meant to be open; saved across recreation and, when set, makes
     * onCreate ask for the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog's scroll view, restored after the description is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; filled by showTrackInfo or the track info callback and
     * carried through saved state with the fields below.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch behind the progress dialog has been
     * started. It is saved as a Parcelable with the instance state.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;

    private AudioCacheManager progressWatcher;

    /**
     * URI of the live stream whose last metadata fetch came back empty; isDifferentHtml compares
     * against it so that stream is not fetched again. Marked volatile, written in the loader
     * listener and saved under LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * Created with the activity on the main thread, so posted runnables run there; fetch callbacks
     * use it to update fields and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up again in each refreshPlayerState and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each run flips the current time label between visible and invisible, giving a blinking
     * display while paused; starting and stopping follow the playback state.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            // blinkVisible starts false, so the first tick hides the label and the next shows it
            // again.
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
        }
    });
    private boolean blinkVisible = false;

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate fills it from AppLabels.getLabelId; passed to AppLabels.getLabel for the
     * fallback share text.
     */
    int accentColor = -1;

    /**
     * Maps the service sound codes 1, 2 and 4 to their labels; any other code, including the
     * menu's alarm code 3, throws, so callers pass the mapped code.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; the stored text is written by setRepeatMode from an
     * enum name, so valueOf finds it. The playlist, then the service, then OFF are consulted only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist, the service and
     * SEQUENTIAL as the fallback chain when preferences are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the playlist, the icon and the
     * preferences. commit writes synchronously, so the next getSavedRepeatMode, such as on the
     * next tap, reads the new value. A null or empty msg skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * True only when bound and the service's playlist is the same as this screen's; most UI
     * updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null text counts as not different, so a live item without a URI is shown without a fetch.
     */
    private boolean isDifferentHtml(String text) {
        return (text != null && !text.equals(lastHtml));
    }

    /**
     * Asks the playlist manager to expand the resource tracks. The playlist handed over carries
     * only the key, modes and owner; the track arrays travel as resource ids in the intent, and
     * the manager saves the result to the JSON file and replies with PLAYLIST_EXPANDED or an
     * expanding error, both of which stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio256291_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio256291/playlist_575876_580972_256291";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist p = builder.build();

        // The manager reads its current playlist from this static slot, so it has to be set before
        // the service is started.
        Audio256291_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio256291_track_files);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio256291_track_titles);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio256291_track_descriptions);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio256291_track_types);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
                "Audio256291_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through the same static slot and asks it to write
     * the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.action.SAVE",
                null, this, Audio256291_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
                "Audio256291_playlist.json");

        Audio256291_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * With no refresh item yet, the request is kept in showRefreshProgress for
     * onCreateOptionsMenu; otherwise the item's action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation() {
        boolean flag = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }

        showRefreshProgress = flag;

    }

    /**
     * Collapses the action view when there is one and always clears the deferred flag, so a later
     * menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefreshProgress = false;

    }

    /**
     * Builds the share sentence for one item. Title "Song" with album "A" and year "1999" but no
     * artist gives "Song (A, 1999)"; a shareable item then gets a space and its URI. Without a
     * title the URI alone is used, with no parentheses or second URI. The result is wrapped in the
     * listening_to string.
     */
    private String formatItemText(AudioItem item) {
        String msg = "";
        String trackText = "";

        if (item != null) {
            trackText = item.title;

            if (trackText != null && trackText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined by comma and space in the order album, artist, year, skipping
                // the empty ones.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";

                    if (hasAlbum) {
                        trackText += album;

                        if (hasArtist) {
                            trackText += ", " + artist;
                        }

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (item.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        msg = getString(R.string.listening_to, trackText);

        return msg;
    }

    /**
     * statusText is stored before the view check so saved state keeps the title even when the view
     * is absent.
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

    /**
     * Looks up and caches the current time view on first use; the blinker toggles the same field.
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
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 the system's canWrite answer is used.
     */
    private boolean canWriteSettings() {
        boolean flag = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        }

        return flag;
    }

    /**
     * Remembers the request, then asks the user to open the system screen that grants
     * write-settings access. OK starts that screen with request code 50, which onActivityResult
     * uses to resume; cancel, back or dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's own package so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * True for every phone type except PHONE_TYPE_NONE, and also when no TelephonyManager is
     * returned; used to keep ringtone entries off devices without a phone radio.
     */
    private boolean isGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second permission step for menu types 1, 2 and 3. Without storage permission it either shows
     * a rationale dialog whose OK button makes the request, or requests at once; the type doubles
     * as the request code, and onRequestPermissionsResult finishes the job. With permission
     * granted it maps the type to the service code and starts the service immediately.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType still holds the type here because only the
                                // negative and cancel paths clear it.
                                ActivityCompat.requestPermissions(Audio256291.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // request type 3 maps to the alarm sound type 4
            switch (type) {
                case 1:
                    startSetSoundService(position, 1);
                    break;

                case 2:
                    startSetSoundService(position, 2);
                    break;

                case 3:
                    startSetSoundService(position, 4);
                    break;
            }

            // The request is finished on this path, so nothing stays pending.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Expects a service code 1, 2 or 4. It needs mounted external storage, a playlist, a valid
     * row, a non-live item and, for ringtones, a phone radio; each missing condition shows its own
     * toast. The item, the playlist folder and the code go to SetRingtoneService.
     */
    private void startSetSoundService(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone code is refused on devices without a phone radio;
                    // notification and alarm sounds pass.
                    if (!isGsmPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The rows' cache records are checked once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        // A new task is created and stored on each call, so onStop cancels the latest one.
        if (cacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // this method is used during initialization as well as from the PlaylistManagerReceiver
    private void refreshPlaylistView() {

        // Without the list view nothing can be bound, so later steps, including autoplay, wait for
        // another call.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap the playlist into the existing one.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio256291);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // The activity's own preferences file holds listIndex, written by savePlaylistPosition,
        // separate from the named file of getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Runs any pending autoplay once both playlist and service exist, but only when the
        // service is stopped or paused on a different playlist. A service paused on this same
        // playlist is not restarted, so the paused spot is kept.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay pending, so autoPlayFirst is left as is.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }

    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than freshness
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void requestPlaylistLoad(long freshness) {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.action.LOAD",
                null, this, Audio256291_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
                "Audio256291_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);

        startService(intent);
    }

    /**
     * Recolors the player controls. A swatch of -1 takes the primary color of the toolbar theme
     * and leaves activeColor unchanged if there is no toolbar theme; any other value is used
     * directly. inactiveColor then comes from the theme's secondary color, or equals activeColor
     * with no toolbar theme.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeColor = swatch;
            }
        } else {
            activeColor = swatch;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

    }

    /**
     * Display rotation captured in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, then saves it and
     * updates the icon. The service's copy is reshuffled only when this screen has no playlist or
     * hasSameOrder says the orders differ. Choosing SEQUENTIAL only sets the mode; no reorder call
     * is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String title) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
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

        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it active; every other mode resets the
     * plain shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    // not shuffled
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // shuffled
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat drawable and differ only in tint; ONE_TRACK swaps in
     * the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    // not repeating
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // repeating one
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // repeating all
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Row to start once playlist and service are both ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none. onServiceConnected or refreshPlaylistView consumes it,
     * whichever finds both ready first.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start row 0 when no explicit track is pending; onCreate sets it false.
     */
    private boolean autoPlayFirst;

    /**
     * Fixed named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity",
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. Called from onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Pause is shown only while the service is playing and the playlist is this screen's;
     * otherwise play is shown. A service playing another playlist therefore still shows play here.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean state = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. With the service on this
     * playlist and a track loaded, the bar's max is the duration and its progress the position,
     * and the progress updater is scheduled while playing; user drags seek. Otherwise the bar is
     * disabled.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        // A null title view means onStop or playTrack cleared it, so the service's
                        // now-playing text is put back.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 marks an unknown position; the bar and label fall back to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    String str = "0:00";

                    // -1 marks an unknown duration, shown as 0:00.
                    if (duration != -1) {
                        str = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(str);

                    if (audioService.isPlaying()) {
                        // Starts the one-second update chain; progressUpdater reposts itself only
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out progress set by code, such as the updater, so only
                        // drags seek.
                        if (fromUser && audioService != null) {

                            // The service is only moved when it plays this playlist, though the
                            // label follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // noop
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // noop
                    }
                });

                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Marks the row as current, then, if the adapter has an item there and the service is bound,
     * hands this playlist to the service and sends a play intent with the index. With no bound
     * service only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // recyclerView must already be set by onCreate here.
        if (recyclerView.getAdapter() != null) {
            item = (AudioItem) ((PlaylistAdapter) recyclerView.getAdapter()).getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view makes refreshPlayerState fetch the new track's title
                // from the service.
                trackTitleView = null;

                // The play intent has already been sent; binding here lets the connection callback
                // refresh the UI when it arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private void setTotalTimeText(String obj) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(obj);
        }

    }

    /**
     * Ticks once a second while the service plays: copies the position into the bar and label, and
     * stops rescheduling once playback is no longer active.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                String str = "0:00";
                int position = audioService.getPosition();

                // An unknown position of -1 is handed to the bar as is, which clamps it to zero,
                // and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    str = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }

                setCurrentTimeText(str);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }

    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu: the group id encodes the action and the item id carries the
     * row position, which onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only
     * with a phone radio), 2 notification sound, 3 alarm sound and 4 share; an invalid row gets no
     * entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled &&
                    isGsmPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Publishes fetch results to the info dialog. It clears the running task and pending item at
     * once, then on the handler closes the progress dialog, builds the title and status text,
     * blanks artist, album and year, and shows the info dialog with the scroll reset to the top.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        final AudioItem newItem = item;
        final StreamMetadata metadataObj = metadata;

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String msg = "";

                    // A null metadata or the shared empty instance means no stream status, so the
                    // title is the item's alone and the status text stays empty.
                    if (metadataObj != null &&
                            metadataObj != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        // With a current song, the title becomes the item title, a blank line and
                        // the song, e.g. "Station", blank line, "Track".
                        if (metadataObj.getSongTitle().length() > 0) {
                            trackInfoTitle = newItem.title + lineBreak + lineBreak +
                                    metadataObj.getSongTitle();
                        } else {
                            trackInfoTitle = newItem.title;
                        }

                        // online != 0 picks the online label; the following lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        msg = getString(metadataObj.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        metadataObj.currentListeners, metadataObj.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, metadataObj.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, metadataObj.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, metadataObj.bitrate);
                    } else {
                        trackInfoTitle = newItem.title;
                    }

                    trackInfoShoutcast = msg;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = newItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(newItem.uri);
                }

            });
        }

    }

    // copies the service's position into the new playlist and hands the playlist to the service
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both callers have already set playlist to newPlaylist, so the equality test compares the
        // service's playlist with the new one. When they differ but are the same playlist, the
        // service's index is reused if it still points at the playing item; otherwise the playing
        // item is looked up in the new list by indexOf and then by URI. Example: index -1 with the
        // playing URI at row 6 gives setCurrentIndex(6).
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with another playlist keeps it; returning here also skips the
                    // handoff below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so the row indicators match
                // what is playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the write-settings screen started by requestWriteSettingsPermission. If access was
        // granted and a request is pending, it resumes through setSoundWithPermission, which then
        // checks storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            boolean flag = canWriteSettings();

            if (flag) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * drive the service only when it plays this playlist; otherwise they move the playlist's own
     * index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always passes this playlist, so the service switches to it even if it held
                // another.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int position = 0;

                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }

                intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
                intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The index moves without playback; the redraw shows the new current row.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
            // The toggle reads the saved mode rather than the playlist field, matching what the
            // icon shows.
            Playlist.ShuffleMode mode = getSavedShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The menu item's id is a row position and its group is the action. An id of -1 goes to the
     * base class, as do unknown groups. Every recognized group returns true at the end, even when
     * its guard did not pass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        if (group == 1) {
            if (ringtoneEnabled) {

                // Write-settings access is checked first, then storage permission inside
                // setSoundWithPermission; either step may defer the request to a dialog.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }

                return true;
            }
        } else if (group == 2) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                return true;
            }
        } else if (group == 3) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }

                return true;
            }
        } else if (group == 4) {
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String str = formatItemText(audioItem);

                        // Falls back to the app label in the listening_to string when the
                        // formatted text is empty.
                        if (str.length() == 0) {
                            str = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, str);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);

                    return true;
                }
            }
        } else if (group == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.source.isLive();

                    // pendingItem is set before showDialog so onPrepareDialog for the progress
                    // dialog knows what to fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else if (group == 14 || group == 15) {
            // Groups 14 and 15 both play the row.
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (group == 16) {
            if (audioService != null) {
                // Pauses only when this row is the current item of the playlist the service is
                // playing; otherwise the click falls through to the final true.
                boolean isPlayingThisItem = false;

                if (playlist != null) {
                    isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                }

                if (isPlayingThisItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);

                    return true;
                }
            }
        } else if (group == 17) {
            if (audioService != null) {
                boolean isPlayingThisItem = false;

                if (playlist != null) {
                    isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                }

                // Stops under the same condition as the pause group.
                if (isPlayingThisItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);

                    return true;
                }
            }
        } else if (group == 18) {
            if (audioService != null && playlist != null) {
                RecyclerView.Adapter adapter = null;
                boolean wasPlayingThisItem = false;

                // Restarts a row from zero. For the playing row the service seeks to 0 and the
                // cached progress is reset if the cache service is bound; for any other row only
                // the cached progress is reset, and only when bound. The rows are redrawn when
                // either happened.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }

                    wasPlayingThisItem = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        wasPlayingThisItem = true;
                    }
                }

                if (wasPlayingThisItem) {
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
        } else if (group == 19) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    String uri = audioItem.uri;

                    // Deletes the cached file directly through a bound cache service, or otherwise
                    // through a DELETE intent that starts it.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(uri);
                        return true;
                    } else {
                        Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", uri);
                        startService(intent);
                        return true;
                    }
                }
            }
        } else if (group == 11) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                // Download then play, for cacheable, non-live items only. A PLAY intent for
                // AudioService carries the row, player type 0, playlist id, manager prefix, title
                // and a PendingIntent that reloads the playlist file, and is itself wrapped in a
                // PendingIntent that the cache service fires after the download.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator, since
                    // PendingIntents that differ only in extras would otherwise be matched as the
                    // same one.
                    int requestCode = IdGenerator.next();
                    Playlist p = playlist;
                    String title = audioItem.title;

                    Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null,
                            this, AudioService.class);

                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);

                    if (p != null) {
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", p.id);
                    }

                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio256291_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio256291_PlaylistManager.createLoadIntent(
                            this, "Audio256291_playlist.json");

                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0
                            ));

                    PendingIntent pending =
                            PendingIntent.getService(this, requestCode, intent, 0);

                    // A bound cache service takes the PendingIntent directly; otherwise it is
                    // started with a DOWNLOAD intent whose AUTOPLAY extras carry the same request.
                    if (pending != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pending);
                        } else {
                            Intent cacheIntent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", pending);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (group == 12) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                // Download only: the same cacheable, non-live check, with AUTOPLAY false on the
                // intent route.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {

                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                        return true;
                    } else {
                        Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
        } else if (group == 13) {
            // Cancelling needs a bound cache service; without one the click falls through.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in order: toolbar title, the controls stub, button listeners, the list,
     * saved state, the autoplay extra, and then the playlist source. While the manager is busy
     * loading or expanding, the screen waits for its broadcast; an expandable list is requested
     * from the saved file; any other list is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio256291_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its layout id, so later lookups by the controls'
            // ids still work.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist in the layout: playTrack and the receivers use it directly.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isRefreshing = false;

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Restores the info dialog content, the pending fetch and the refresh flags; a saved
        // pending item marks a fetch that was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                isRefreshing = true;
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

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads AutoPlayTrack, so recreation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A busy manager will broadcast its result, so no new request is sent; flags are computed
        // only on a fresh start because restored ones already exist.
        if (Audio256291_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio256291_track_types, R.array.Audio256291_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio256291_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio256291_track_types, R.array.Audio256291_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 86400000 milliseconds, one day, normally; 0 when an info dialog was
                // showing or a fetch was pending.
                long freshness = (!showingTrackInfo && !isRefreshing) ?
                        86400000L :
                        0L;

                requestPlaylistLoad(freshness);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio256291/playlist_575876_580972_256291";
                builder = builder.fromResources(this, R.array.Audio256291_track_files,
                        R.array.Audio256291_track_titles, R.array.Audio256291_track_descriptions,
                        R.array.Audio256291_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Binds the adapter now; autoplay here still waits for the service.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors are applied now and again when the toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Pins share as an always-visible action when enabled, and keeps refresh only when
     * needRefreshAction is set, replaying a deferred refresh animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress) {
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

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);
    }

    /**
     * Handles toolbar actions. Refresh saves the list position and starts an expansion. Shuffle
     * items leave handled false, so the base class also sees them; repeat items count as handled
     * only with a playlist. Share prefers the service's now-playing text and URI, then the
     * playlist's current item, then the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode mode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (itemId) {
            case R.id.refresh:
                // The position is saved before the expansion rebuilds the list.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String str = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (str != null && str.length() > 0 &&
                            !str.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, str);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable()) {

                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = formatItemText(audioItem);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                // Counts as handled even when no service is bound.
                if (audioService != null) {
                    Intent shutdownIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(shutdownIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        configChanging = false;
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch, and 2 is the info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog runs only when a task was running; otherwise the cancel
                        // just dismisses the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK or cancel ends the info display, so saved state no longer records it
                        // as showing.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);

                dialog = dlg.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills each section of the info view and hides a section
     * whose text is empty; for 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // restore the scroll position once the text is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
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
        } else if (id == 3) {
            // Live streams use TrackLoader for stream metadata unless the same URI last returned
            // nothing, in which case the dialog shows the item alone; other items read tags from
            // an asset file or a remote stream.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isDifferentHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        TrackLoader streamTask = new TrackLoader(new TrackLoader.Listener() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                // An empty result records the URI so the next request for this
                                // stream skips the network.
                                if (metadata == StreamMetadata.empty()) lastHtml = audioItem.uri;
                                showTrackInfo(audioItem, metadata);
                            }
                        });

                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                pendingItem = audioItem;

                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info yields null fields, so the title falls back to the item's
                        // own title.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null, year = info != null ? info.year : null;
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;

                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // else the bare uri.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Nothing is pending, for example after a recreation in which the fetch already ended,
            // so the progress dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configChanging marks a configuration change in progress; onPause clears it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for an expandable list: refreshes ads and, depending on the manager's status, expands
     * again or loads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio256291_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 map to service codes 1, 2 and 4 when
     * granted. The pending request is cleared in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog content, the pending fetch item and the refresh flags. When the info
     * dialog is showing, the scroll position is read from its view first so the saved value is
     * current.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String tag = getString(R.string.Audio256291_activity_title);
        return tag;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the player service with a START action only when neither bound nor binding, binds the
     * cache service on every start, registers the three receivers, and refreshes the controls.
     * Each step has a matching undo in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);

            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // This bind has no guard because onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not yet connected, this disables the seek bar; onServiceConnected
        // refreshes again when it arrives.
        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services, unregisters the receivers, forgets cached views and stops the
     * refresh and blink effects.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio256291_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blinker is restarted by the service connection on the next start if still paused.
        if (currentTimeView != null) {
            blinker.stop();
            // The label is left visible in case the last tick hid it.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A real swatch colors the controls' background; the button colors are then recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeId) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(themeId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, dropping every one unless the service plays
     * this playlist. STATE_CHANGED drives the buttons, blink and title per state and redraws the
     * rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");

                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);

                // The STATE extra carries an enum constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    // Preparing shows pause, stops the blink and resets the bar and label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlayerState also restarts the one-second progress updates.
                        refreshPlayerState();

                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updateControlButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title but leaves the no_track placeholder
                        // alone.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updateControlButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; text arriving while stopped is blanked unless the
                // title is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
                // noop
            } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }

            }

        }
    }

    /**
     * Takes results from the playlist manager. LOADED and EXPANDED replace the playlist with the
     * manager's copy, apply the saved modes, merge with the service, rebind the list and, when the
     * service was on the old playlist or had none, hand it the new one. NOT_LOADED starts an
     * expansion; an expanding error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist p = null;
                boolean playlistIsPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Computed before the field is replaced, against the old playlist; a service
                    // with no playlist counts as playing it.
                    playlistIsPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                p = Audio256291_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list is written back to the file.
                    savePlaylistToFile();

                    // playlistIsPlaying can only be true when audioService was non-null above.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    // A paused service on this playlist resumes the blinking time label.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = null;
                Playlist.ShuffleMode shuffleMode = null;
                boolean playlistIsPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playlistIsPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                // No save follows here, as the expand request already asked the manager to save
                // after expanding.
                Playlist p = Audio256291_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // noop
            } else if ("com.melnetra.baltimore98rockapp.Audio256291.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String str = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");

                if (str != null) {
                    // The STATUS extra carries a PlaylistStatus name; only expanding errors change
                    // the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(str);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // noop
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

            if ("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // noop
            } else if ("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action)) {
                // noop
            }

        }
    }

    /**
     * Reconciles cache records with the playlist. onPreExecute snapshots the playlist and service
     * on the UI thread, doInBackground updates cache flags and states off it and reports whether
     * anything changed, and onPostExecute redraws the rows when it did.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask {

        /**
         * Set by startCacheSync before execute; the task reads the playlist, service, cache
         * service and list view through it.
         */
        Audio256291 activity;

        @Override
        protected void onPreExecute() {
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dataUpdated = false;
            boolean isPlayingPlaylist;
            boolean isOnWifiNow;
            boolean isOnline;

            // No snapshot or no cache service means nothing to reconcile.
            if (items == null || activity.cacheService == null) {
                return new Boolean(dataUpdated);
            }

            // Whether caching is allowed gates the file-exists checks below; being online gates
            // starting queued downloads.
            isOnWifiNow = NetworkUtils.isCachingAllowed();
            isOnline = NetworkUtils.isAvailable();

            if (hasService) {
                isPlayingPlaylist = serviceSameList;
                // The playing item is only compared when the service plays this playlist;
                // otherwise AudioItem.empty() is the comparison target.
                AudioItem audioItem = (isPlayingPlaylist ? serviceCurrentItem :
                        AudioItem.empty());

                int count = items.length;
                int i;

                for (i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = items[i];

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrentTrack = item.matches(audioItem);

                    if (activity.cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // A pinned entry keeps its pin only while caching is allowed and its file
                        // still exists. When caching is not allowed, isFile is false, so the pin is
                        // cleared even if the file is on disk.
                        if (cacheItem.cached) {
                            boolean isFile = (isOnWifiNow && activity.cacheService != null &&
                                    cacheItem.path != null &&
                                    cacheItem.path.length() > 0 &&
                                    new File(activity.cacheService.getItemPath(cacheItem.path)).exists());
                            if (!isFile) {
                                activity.cacheService.setItemFlag(uri, false);
                                dataUpdated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded entry whose file exists while caching is allowed is
                            // pinned; otherwise it is reset to NONE. Either way the rows need a
                            // redraw.
                            boolean isFile = (isOnWifiNow && activity.cacheService != null &&
                                    cacheItem.path != null &&
                                    cacheItem.path.length() > 0 &&
                                    new File(activity.cacheService.getItemPath(cacheItem.path)).exists());

                            if (isFile) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            dataUpdated = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued entries start downloading once online, if the item is cacheable
                        // and not live.
                        if (isOnline && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.source.isLive()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // PLAYING or STREAMING on any row that is not the service's current
                            // item becomes STOPPED.
                            if (!isPlayingPlaylist || !isCurrentTrack) {
                                activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                dataUpdated = true;
                            }
                        }
                    }

                    // The current row takes its state from the snapshot: STREAMING or PLAYING
                    // while playing, PAUSED while paused; a stopped service changes nothing here.
                    if (isPlayingPlaylist && isCurrentTrack) {
                        if (servicePlaying) {
                            if (serviceStreaming) {
                                activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                            }

                            dataUpdated = true;
                        } else if (servicePaused) {
                            activity.cacheService.setStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                            dataUpdated = true;
                        }
                    }
                }
            } else {
                // Without a service snapshot only the pin and download checks run; rows with no
                // entry or another state are skipped and do not count as changes.
                int count = items.length;
                int i;

                for (i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = items[i];

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (!activity.cacheService.hasEntry(uri)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                    if (cacheItem.cached) {
                        boolean isFile = (isOnWifiNow && activity.cacheService != null &&
                                cacheItem.path != null &&
                                cacheItem.path.length() > 0 &&
                                new File(activity.cacheService.getItemPath(cacheItem.path)).exists());

                        if (isFile) {
                            // don't clear the pinned flag
                            continue;
                        }

                        activity.cacheService.setItemFlag(uri, false);
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean isFile = (isOnWifiNow && activity.cacheService != null &&
                                cacheItem.path != null &&
                                cacheItem.path.length() > 0 &&
                                new File(activity.cacheService.getItemPath(cacheItem.path)).exists());

                        if (isFile) {
                            activity.cacheService.setItemFlag(uri, true);
                        } else {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                    } else {
                        continue;
                    }

                    dataUpdated = true;
                }
            }

            return new Boolean(dataUpdated);
        }

        @Override
        protected final void onPostExecute(Object dataUpdated) {

            // A cancelled task does not touch the list.
            if (isCancelled()) {
                return;
            }

            if (((Boolean) dataUpdated).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
