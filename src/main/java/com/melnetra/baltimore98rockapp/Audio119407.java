/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows, a control bar with play, pause,
 * previous, next, a seek bar and shuffle and repeat toggles, plus per-row context actions for
 * track info, sounds, sharing and caching. Playback is handed to AudioService, which the activity
 * binds in onStart and unbinds in onStop. The field playlist is either handed to that service or
 * replaced by the service's own instance, and the service's local broadcasts drive the controls.
 * Expandable playlists arrive from Audio119407_PlaylistManager through a static slot plus result
 * broadcasts, while other playlists are built from resource arrays. Shuffle and repeat live in
 * shared preferences, and CacheSyncTask reconciles each row's cache record with the files on disk.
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
 * Acts as the click listener for every control-bar button wired up in onCreate. It is also the row
 * click listener and the row context-menu listener that PlaylistAdapter receives in refreshList.
 */
public class Audio119407 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; only isParentReachable consults it, passing the string "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean defaultFlag = true;

    /**
     * A value of -1 means not yet resolved; onCreate replaces it with AppLabels.getLabelId. The
     * share actions pass it to AppLabels.getLabel to build a fallback text when there is no track
     * text.
     */
    int accentColor = -1;
    /**
     * Hold the sound request (1 ringtone, 2 notification, 3 alarm) and its row while a permission
     * dialog or the system settings screen is open, because those answers arrive later in separate
     * callbacks. A value of -1 in either field means nothing is pending, and each path that
     * finishes or abandons a request writes -1 back to both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Replaced on every onStart from PodcastPreferences; the STREAM value covers only the time
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and tint for off-state indicators. applyThemeColors overwrites
     * both, from the toolbar theme or from the swatch value, and the icon updaters then read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound turns true only inside onServiceConnected. serviceBinding marks a bind call
     * that was issued but not yet answered, so onStart does not call bindService a second time for
     * the same connection; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding. On connection it wires the controls, reconciles the
     * activity's playlist with the one the service already holds, and then runs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; get() yields the service object,
            // which is cast and kept in audioService until onDestroy clears it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Must follow the assignment above, since bindPlayerControls reads audioService to
            // enable the seek bar and show position and duration.
            bindPlayerControls();
            // A paused service makes the elapsed-time label blink; onStop stopped the blinker, so
            // it has to be started again here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            // Three cases. If the service has no tracks, it receives this playlist without
            // starting playback. If it holds the same playlist, the activity switches to the
            // service's instance, so screen and player share one current index and playback state.
            // If it plays some other playlist, that playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must be pointed at the adopted instance too, or the rows would
                    // keep drawing the old object's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack extra read in onCreate. It is reset
                // to -1 after use, so a later reconnect, for example after onStop and onStart,
                // does not restart the track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences, not the service, so the screen shows
            // the last choice even while the service holds another playlist.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // guarded by a null check on audioService can still reach the old object.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheServiceHandle;
    /**
     * Binds AudioCacheService, which keeps per-URI download state for the rows. On connection it
     * loads the cache records and then reconciles them with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // As with the audio service, the binder exposes the service through a reference whose
            // get() returns the object.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache data file, then merges this screen's own cache file into it
            // before any row is checked.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio119407_cache.dat");
            // Then the rows' cache records are checked against the files on disk.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheServiceHandle is dropped along with the flag. audioCacheService keeps its
            // reference, and that field is what the row actions test for null.
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; onReceive reads the action and changes no state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's result broadcasts. LOADED and EXPANDED install the manager's
     * current playlist as this screen's list, and NOT_LOADED falls back to expanding from
     * resources. ERROR stops the refresh spinner when an expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action))
            {
                // True when the service exists and either holds no playlist or holds the same
                // playlist as the current field. It is computed before the field is replaced
                // below, because the comparison has to be made against the list the screen showed
                // until now.
                boolean serviceMatches = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored preferences win over whatever modes the loaded file carried, so a
                // saved playlist cannot switch shuffle or repeat on its own.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes its result through a static slot, not through the broadcast
                // intent; when the slot is null the broadcast is ignored.
                Playlist loadedPlaylist = Audio119407_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the rows are first drawn with the service's
                    // current index and playback state already copied into the new list.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Only the LOADED branch writes the list back, since the expand request
                    // already asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceMatches)
                    {
                        // This call hands the new list to the service only when the service held
                        // no playlist or held this same playlist, so another playlist's playback
                        // is not replaced.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebinds the seek bar and buttons against the installed list, because
                    // isPlayingCurrentPlaylist now compares the new object.
                    bindPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved copy was usable, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or ERROR
                // broadcast later stops.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // The same check as in the LOADED branch, again taken before the field changes.
                boolean serviceMatches = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio119407_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner whether or not the manager supplied a playlist.
                hideRefreshProgress();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if ("com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String status = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Only a failed expansion stops the spinner, because expansion is the only
                        // request that started it. Failed loads and saves change nothing on
                        // screen.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list the rows display. It can be a list built from resources, the manager's loaded or
     * expanded list, or the service's own instance adopted in onServiceConnected.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Asks for the first track to be played once both list and service are ready. onCreate sets it
     * false, and onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Ids for the showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it before every show.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The running track-info fetch, kept so that cancelling the progress dialog, or onDestroy, can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text and scroll position of the track-info dialog. They are saved in onSaveInstanceState and
     * read back in onCreate, so an open dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose info is being fetched. Saved across recreation, it makes onCreate treat track
     * info as being restored, and onPrepareDialog uses it to start the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata lookup came back empty. volatile makes a write
     * from the loader's callback visible on the main thread, where hasChangedHtml reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * selects the load, save and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set while the activity hands over its state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu. It is null before the menu exists or when refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records that the spinner was requested before the menu existed, so
     * onCreateOptionsMenu starts it. needRefreshAction decides whether the refresh item stays in
     * the menu. Both are saved across recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Builds the share text for a track. With a title, the parts present among album, artist and
     * year are joined in that order in parentheses: title Song, artist Band and year 1998 give
     * "Song (Band, 1998)". A shareable item then gets its URI appended after a space. Without a
     * title the URI alone is used. The result is always wrapped in the listening_to string, even
     * for a null item.
     */
    private String buildTrackText(AudioItem item)
    {
        String str = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    str = title + " (";
                    if (haveAlbum)
                    {
                        str += album;
                        if (haveArtist)
                        {
                            str += ", " + artist;
                        }
                        if (haveYear)
                        {
                            str += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        str += artist;
                        if (haveYear)
                        {
                            str += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        str += year;
                    }
                    str += ")";
                }
                else
                {
                    str = title;
                }
                // Only the titled branch appends the URI; in the untitled branch the URI is
                // already the whole text.
                if (item.isShareable())
                {
                    if (str.length() > 0)
                    {
                        str += " ";
                    }
                    str += item.uri;
                }
            }
            else
            {
                title = item.uri;
                if (title != null && title.length() > 0)
                {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * The step after the settings check: sound files need external storage, so
     * WRITE_EXTERNAL_STORAGE is checked. When it is granted the sound is set at once. Otherwise
     * either a rationale dialog or the system prompt is shown, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored first, because the rationale dialog's OK handler reads pendingRequestCode later
        // and onRequestPermissionsResult needs the row index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for an explanation, only OK leads on to the permission prompt;
            // cancel, back or the negative button abandon the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio119407.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    };
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    };
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                // Returns with the request still pending; the permission answer finishes it.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm sound.
        // Any other code sets nothing but still clears the pending values.
        switch (requestCode)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy of the list; the answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes ONE_DAY, or 0
     * while track info is being restored; onRestart passes ONE_DAY.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        String filename = "Audio119407_playlist.json";
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.action.LOAD", null, this, Audio119407_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Often called from a worker thread. The dialog work is therefore posted to the main thread.
     * Artist, album and year come from a file's tags, and are cleared when there are none.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags)
    {
        // Clears the pending fetch at once, so onSaveInstanceState stops saving the item and a
        // later request can start a new task.
        trackInfoTask = null;
        Audio119407.this.gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it again through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);
                    // Without stream metadata the dialog shows only the row title and no stream
                    // status section.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String sep = System.getProperty("line.separator");
                        // A known song title is appended after a blank line. For example, row
                        // title Radio and song Tune give Radio, an empty line, then Tune, using
                        // the platform line separator.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each taken from a formatted
                        // string resource.
                        trackInfoShoutcast =
                            getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + sep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + sep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + sep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + sep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    showDialog(DIALOG_TRACKINFO);
                    hasChangedHtml(item.uri);
                };
            });
        }
    }

    /**
     * SHUFFLE only retints the current image in the active tint. SEQUENTIAL and any other mode
     * reset the image to the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    color = activeColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, updates the indicator and
     * stores the choice under PLAYLIST_MODE. Turning shuffle on reorders the screen's list first.
     * The service's list is shuffled separately only when its order differs from the screen's, so
     * a shared or already matching list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist serviceList;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            // The service's list receives the mode whether or not it is the same playlist as the
            // screen's.
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null && serviceList.hasSameOrder(playlist))
                {
                }
                else
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call right after this returns
                // the new value.
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the repeat image, both in the active
     * tint. OFF and any other value show the repeat image in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the screen's list, updates the indicator and
     * stores it under REPEAT_MODE, where loadRepeatMode and the menu check read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist; otherwise play shows, for example while another screen's list is playing. The
     * buttons are looked up lazily, and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean flag = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (flag)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (flag)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created during construction on the main thread, so the runnables it posts run on the main
     * thread, where the dialog work of showTrackInfo has to happen.
     */
    private final Handler handler = new Handler();

    /**
     * True for a non-null URI unless it equals the last URI whose lookup failed. For example, with
     * lastBadHtml set to URI A, asking again for A gives false, and the dialog shows empty
     * metadata without fetching.
     */
    private boolean hasChangedHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    private static String formatTime(int value)
    {
        return TimeFormatter.format(value);
    }

    /**
     * Yields audio_event from the lower-cased prefix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * From API 23, writing ringtones needs the system write-settings permission. This asks the
     * user, and OK opens the system screen for this package. Its return lands in onActivityResult
     * under ACTION_REQUEST_SYSTEM_SETTINGS, which re-checks the permission and continues with the
     * storage step using the pending values stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                        startActivityForResult(intent, ACTION_REQUEST_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            };
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            };
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncWithService(Playlist loadedPlaylist)
    {
        // Does nothing without a service or a list. When the service holds no playlist, the loaded
        // list is handed over directly, with no index or state copied.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Called before the comparisons below; what it does happens inside Playlist.
                Playlist.prepareMerge();
                // When the service's list equals the screen's current list, no index search is
                // needed and only the playback state is copied.
                if (!serviceList.isEqualTo(playlist))
                {
                    // The service plays a different playlist, so the loaded list is neither
                    // changed nor handed to the service.
                    if (!serviceList.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // Prefers the service list's own index. It searches again when that index is
                    // -1, or when the item at that index is not what the service is actually
                    // playing. The search tries indexOf with the item first and then the URI: a
                    // playing track with URI U at index 3 of the old list but index 5 of the
                    // loaded one yields 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state, so rows of the new list show playing or paused just
                // as the service does.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the lists match or the service had none; startIndex is reset to 0
            // together with the hand-over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A usePrimaryColor of -1 means the active tint comes from the toolbar theme's primary color;
     * any other value is used as the active tint directly. The inactive tint is the theme's
     * secondary color against the active one, or equals the active tint when the toolbar theme
     * attribute is absent. Playback buttons and the time and title texts get the active tint. The
     * shuffle and repeat indicators start in the inactive tint until their update methods retint
     * them.
     */
    private void applyThemeColors(int usePrimaryColor)
    {
        if (usePrimaryColor == -1)
        {
            final int toolbarThemeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme the active tint keeps its earlier value.
            if (toolbarThemeAttrId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeAttrId));
            }
        }
        else
        {
            activeColor = usePrimaryColor;
        }
        inactiveColor = activeColor;

        final int toolbarThemeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeAttrId), activeColor);
        }

        ImageView view;
        view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }

    /**
     * All start enabled. Each flag gates both adding its context-menu or options-menu entry and
     * carrying out its action.
     */
    private boolean ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true, shareEnabled = true,
        shareMenuEnabled = true;
    /**
     * Each code has three roles: context-menu group id (Menu.FIRST is 1, so Menu.FIRST, +1 and +2
     * give 1, 2 and 3), permission request code, and pendingRequestCode value.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is checked in onActivityResult and is
     * distinct from the sound codes 1 to 3.
     */
    private static final int ACTION_REQUEST_SYSTEM_SETTINGS = 0x32;

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones only, telephony; the first failing check shows a long toast. A track that
     * passes goes to SetRingtoneService together with the playlist folder and the ringtone type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range index leaves item null, which reports the selected item as
                // unavailable.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(Audio119407.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio119407.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio119407.this, SetRingtoneService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio119407.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio119407.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio119407.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A negative position is ignored; any other row is played.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as item id and the action as group id. Menu.FIRST is 1,
     * giving 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info, and
     * onContextItemSelected reads both ids back. With no playlist or an invalid position the menu
     * stays empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony, matching the check in setRingtone.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled)
                {
                    menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled)
                {
                    menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Only the settings screen's result is used, and resultCode is not consulted: the permission
     * is checked again directly. If granted, the stored request continues; if refused, it is
     * cleared. Both pending values must still be set, so a return after the request was abandoned
     * does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTION_REQUEST_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control-bar clicks by view id. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it holds this playlist; otherwise they just
     * move the screen's current row. The two indicators toggle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();
            if (viewId == (R.id.play))
            {
                if (audioService != null)
                {
                    // Play hands the screen's list to the service and plays from its current
                    // index, or from index 0 when there is no list; PLAYER_TYPE is sent as 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio119407.this, audioService.getClass());
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", (0));
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == (R.id.pause))
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == (R.id.stop))
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == (R.id.prev))
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio119407.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == (R.id.next))
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio119407.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == (R.id.indicator_shuffle))
            {
                // SEQUENTIAL switches to SHUFFLE; any other stored value switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == (R.id.indicator_repeat))
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateContextMenu; -1 means no row, so the
     * base class handles it. The group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Group 6 is the track info entry (Menu.FIRST + 5). It only records the row and shows the
        // progress dialog; onPrepareDialog starts the fetch for gettingTrackInfoItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.source.isLive();
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // For each sound type the system write-settings permission is checked first and
            // requested when missing. Only after that does setSoundWithPermission deal with the
            // storage permission.
            case SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE, itemId);
                    }
                }
                return true;

            case SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;

            case SET_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SET_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
                    }
                }
                return true;

            // Group 4 sends the row's text as plain text through a SEND intent.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String str = buildTrackText(audioItem);
                            if (str.length() == 0)
                            {
                                String appName = AppLabels.getLabel(this, accentColor);
                                str = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", str);
                        }
                        else
                        {
                            Toast.makeText(Audio119407.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio119407.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Group 11 downloads the row and plays it afterwards. The play request is wrapped in a
            // PendingIntent that is handed to the cache service. It names the track index,
            // playlist id and manager prefix, and it carries a second PendingIntent for a LOAD
            // request of the playlist file.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // PendingIntents that differ only in their extras resolve to the same one,
                        // and with flags 0 the first one's extras would be kept.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY", null, Audio119407.this, AudioService.class);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", (0));
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX", Audio119407_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio119407_PlaylistManager.createLoadIntent(Audio119407.this, "Audio119407_playlist.json");
                        playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                            .getService(Audio119407.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio119407.this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast before any
                        // download starts.
                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(Audio119407.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the same URI and auto-play request.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Group 12 downloads without auto-play, again directly when the cache service is bound
            // or through a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Group 13 cancels a download, and only while the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 pause or stop, but only when the row is the current track of the
            // playlist the service holds; auto-play is turned off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Group 18 restarts a row from zero. For the service's current track it seeks to 0 and
            // clears the stored progress. For any other row it clears the stored progress only
            // while the cache service is bound. The rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 19 removes the row's cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Each run of the controller toggles the elapsed-time label between visible and invisible, and
     * blinkState holds the value applied on the next run. onStop and the playback state changes
     * stop it and make the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio119407.this.blinkState = !Audio119407.this.blinkState;
            }
        }
    });
    private boolean blinkState = false;

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, then obtains
     * the playlist. The list is either built directly from resource arrays or requested from the
     * playlist manager when its tracks must be expanded. If the manager is already working, its
     * broadcasts deliver the list instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119407_activity_title);
        // The controls are inflated from a stub before any button lookup below, since the buttons
        // live in that layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id it has in its own layout.
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so it can skip relayouting
        // itself when the data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == (-1))
        {
            accentColor = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was open or a fetch was under way; it later
        // makes the playlist load pass a max age of 0 instead of a day.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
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
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a recreation does not repeat the
        // auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is idle, so this screen must start its own load or build the list; otherwise
        // the manager's result broadcast is awaited.
        if (!Audio119407_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119407_track_types, R.array.Audio119407_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // For example, a fresh start accepts a saved copy up to ONE_DAY old, which is
                // 86,400,000 ms, while restoring track info passes 0.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0;
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built right away from the four resource arrays, with a
                // fixed key, the stored modes and this class as owner.
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.key = "Audio119407/playlist_575876_580972_119407";
                Playlist.PlaylistBuilder trackBuilder = plBuilder.fromResources(this, R.array.Audio119407_track_files, R.array.Audio119407_track_titles,
                    R.array.Audio119407_track_descriptions, R.array.Audio119407_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On first creation the flags are computed here; after a recreation the restored
            // values are kept. The spinner starts only for an expansion in progress, not for a
            // load.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119407_track_types, R.array.Audio119407_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio119407_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }
        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // The rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }
        // Runs last, after the controls stub has been inflated, so the tints reach the buttons and
        // texts.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Builds each dialog once per id.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACKINFO:
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Clearing the flag stops onSaveInstanceState from restoring the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel by back or outside touch stops a running fetch and, when one was
                // running, removes the dialog, so the next request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    private View trackInfoView;
    /**
     * Shows the current list. The first call creates the adapter; later calls only swap its
     * playlist. It then starts a cache check, scrolls to the saved position and, with a bound
     * service, carries out any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, Audio119407.this, Audio119407.this, playlist,
                    R.layout.audio_list_row_audio119407));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Activity-private preferences (mode 0) that hold the scroll position saved by
        // savePlaylistState.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on another
                // playlist, so a track paused in this very list stays paused. For example, paused
                // on this list gives false and stopped gives true. The request is cleared either
                // way.
                final boolean playTrack = audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist);
                if (playTrack)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean playTrack = audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist);
                if (playTrack)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One preferences file holds the shuffle and repeat choices under PLAYLIST_MODE and
     * REPEAT_MODE; the scroll position lives in the activity's own preferences instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when it is unset; valueOf throws for a stored name that
     * is not a RepeatMode constant. Only when no preferences object is available does it fall back
     * to the list, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same scheme as loadRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Puts an empty placeholder list, with this screen's key, owner and stored modes, into the
     * manager's static slot. It then asks the manager to fill it from the resource arrays and to
     * save the result. The answer comes as PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio119407_PlaylistManager.class);

        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.key = "Audio119407/playlist_575876_580972_119407";
        plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        plBuilder.shuffleMode = loadShuffleMode();
        plBuilder.repeatMode = loadRepeatMode();
        plBuilder.ownerClassName = getClass().getName();

        // Set before startService, so the slot already holds the placeholder when the request goes
        // out.
        Audio119407_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119407_track_files);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119407_track_titles);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119407_track_descriptions);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119407_track_types);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119407_playlist.json");
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * When sharing is enabled the share item is kept as an action with the share icon; otherwise
     * it is removed. The refresh item is kept only when needRefreshAction is set, and its spinner
     * starts if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    /**
     * Stops a running fetch and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; when handled is false the item is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId)
        {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio119407.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The repeat entries need a list and show no toast; without a list the base class gets
            // the item.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // The shuffle entries apply the mode and still pass the item on to the base class.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio119407.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // The share text prefers the service's now-playing text, unless it is the no-track
            // text, plus the current item's URI when that item is shareable. Without a service
            // track it uses the screen's current row, and with nothing at all the app label fills
            // listening_to.
            case R.id.share:
            {
                String trackText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    trackText = buildTrackText(track);
                }
                if (trackText.length() == 0)
                {
                    String appName = AppLabels.getLabel(this, accentColor);
                    trackText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            }

            // Stores the scroll position first, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Starts the spinner by expanding the refresh item's action view, or, before the menu exists,
     * records the request for onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
     * list's playback state and current index, in the activity's own preferences; refreshList
     * restores the scroll position.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The position is saved on every pause, so a return to this screen scrolls back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configurationChanging = false;
    }

    /**
     * True when the service holds the same playlist as the screen, whether it is playing, paused
     * or stopped. Many control paths use this to decide whether the service is acting for this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (
            audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills the track-info dialog from the stored fields or, for the progress dialog, starts the
     * fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;
        View divider;
        View heading;
        switch (dialogId)
        {
            case DIALOG_TRACKINFO:
            {
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its text is non-empty; empty or null
                // text hides all three. The title always shows, with a placeholder when it is
                // empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            String str = getString(R.string.track_has_no_title);
                            textView.setText(str);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the saved position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS:
            {
                // Picks the fetch by the kind of item: live streams query stream metadata, assets
                // read tags from the packaged file, and other items read tags from the URI. Each
                // path ends in showTrackInfo.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // A URI whose last lookup failed is not fetched again; the dialog opens
                        // with empty metadata instead.
                        if (hasChangedHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            TrackLoader.Listener listener =
                                new TrackLoader.Listener()
                                {
                                    public final void onLoaded(StreamMetadata metadata)
                                    {
                                        // The URI of a failed lookup is remembered.
                                        // hasChangedHtml then skips a second fetch for that same
                                        // URI and shows empty metadata instead.
                                        lastBadHtml = metadata == StreamMetadata.empty() ? item.uri : null;
                                        showTrackInfo(item, metadata, null);
                                    }
                                };
                            TrackLoader trackLoader = new TrackLoader(listener);
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty(), null);
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, StreamMetadata.empty(), info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Assets inside a playlist folder are opened by a folder-relative
                                // path; for example, folder audio and URI a.mp3 open audio/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                                // Leaves the switch with the task running; its callback calls
                                // showTrackInfo.
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(item, StreamMetadata.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        break;
                    }
                }
                else
                {
                    // With no pending item the progress dialog is removed, posted so that it
                    // happens after the show in progress.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat value
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mode, subItem;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null)
        {
            SubMenu sub = mode.getSubMenu();
            if (sub != null)
            {
                shuffleMode = loadShuffleMode();
                subItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    subItem = sub.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    subItem = sub.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null)
        {
            SubMenu sub = mode.getSubMenu();
            if (sub != null)
            {
                repeatMode = loadRepeatMode();
                subItem = null;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subItem = sub.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subItem = sub.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF:
                    default:
                        subItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the storage-permission step for codes 1 to 3 with the row stored in
     * pendingTrackIndex; a refusal or an empty result does nothing. The pending values are cleared
     * in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies to expandable lists only. An EXPANDED status triggers a new expansion, and a SAVED
     * status triggers a load that accepts a copy up to one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio119407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the hand-over; onPause clears the flag again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog, refresh and title state under the keys that onCreate reads. The
     * dialog's scroll offset is taken from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each start binds both services, registers the three local receivers and binds the controls;
     * onStop undoes the bindings and registrations.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. The START action and
        // PLAYER_TYPE 0 travel with the binding intent.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", (0));
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the audio service, the cache service is bound on every start with no guard,
        // matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so no receiver is registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction("com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start audioService is still null, so the seek bar stays disabled until
        // onServiceConnected calls this again.
        bindPlayerControls();
    }

    /**
     * Saves an expandable list when the manager is not already saving or expanding, stops the
     * cache check, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistIsExpandable)
        {
            if (!Audio119407_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding =false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again; a null titleView also lets
        // bindPlayerControls set the title anew.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The blinker is restarted by the service connection on the next start if still paused.
        if (currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views looked up lazily by the helper methods. statusText mirrors the title text, even when
     * the view is missing, and is saved across recreation.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    private String statusText;

    /**
     * A value of -1 means there is no toolbar color; any other value becomes the control bar's
     * background. The tints are recomputed either way, with the swatch value.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchType)
    {
        if (toolbarColor != (-1))
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchType);
    }

    /**
     * Row to play once list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * 24 hours in milliseconds: 60 x 60 x 24 x 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 60 * 60 * 24 * 1000;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Puts the list into the manager's static slot and then starts the SAVE request, using the
     * same JSON file name as load and expand.
     */
    private void savePlaylist()
    {
        String filename = "Audio119407_playlist.json";
        Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.action.SAVE", null, this, Audio119407_PlaylistManager.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", filename);
        Audio119407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // The rows' cache records are checked once both the cache service and the playlist are there.
    private void startCacheSync()
    {
        // Without both the cache service and a list nothing is checked, so whichever of
        // onServiceConnected and refreshList comes second starts the check. The task is kept in
        // cacheTask so that onStop can cancel it.
        if (audioCacheService != null && playlist != null)
        {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles each row's cache record with the file system and with the service's playback on a
     * worker thread, then redraws the rows when any record changed.
     */
    final class CacheSyncTask extends PlaylistSnapshotTask
    {
        Audio119407 activity;

        /**
         * Runs on the main thread before the background work. It snapshots the list and the
         * service state into the fields read below (items, hasService, serviceSameList and the
         * playback flags), so the loop works on a fixed set of items.
         */
        @Override
        protected void onPreExecute() {
            takeSnapshot(activity.playlist, activity.audioService);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * With a service, each row's file is checked, queued downloads are retried, stale playing
         * marks become STOPPED, and the service's current track is marked PLAYING, STREAMING or
         * PAUSED. Without a service only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] ignored) {
            boolean changed = false;
            if (items == null || activity.audioCacheService == null) {
                if (items != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else {
                // With caching disallowed every file counts as missing, so cached records lose
                // their flag and DOWNLOADED ones are reset to NONE. Queued downloads are retried
                // only when the network is available.
                boolean cacheEnabled = NetworkUtils.isCachingAllowed();
                boolean retryFailedDownloads = NetworkUtils.isAvailable();
                if (hasService) {
                    boolean isCurrentPlaylist = serviceSameList;
                    AudioItem curTrack = null;
                    if (isCurrentPlaylist) {
                        curTrack = serviceCurrentItem;
                    } else {
                        // When another playlist is playing, an empty item stands in as the current
                        // track, so matches() finds no row.
                        curTrack = AudioItem.empty();
                    }
                    int trackCount = items.length;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = items[i];
                        if (item == null) continue;
                        String filePath = item.uri;
                        boolean isPlayingTrack = item.matches(curTrack);
                        if (activity.audioCacheService.hasEntry(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                            // A record marked cached loses the flag when its file is missing or
                            // caching is off.
                            if (cacheItem.cached) {
                                String localFile = cacheItem.path;
                                boolean fileExists = (cacheEnabled && localFile != null && localFile.length() > 0) && new File(activity.audioCacheService.getItemPath(localFile)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String localFile = cacheItem.path;
                                boolean fileExists = (cacheEnabled && localFile != null && localFile.length() > 0) && new File(activity.audioCacheService.getItemPath(localFile)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(filePath, true);
                                } else {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Retries a queued download only for cacheable, non-live items, and
                            // only with the network available.
                            if (retryFailedDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingTrack)) {
                                activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current track gets the live playback state: STREAMING
                        // or PLAYING while playing, PAUSED while paused, and no change when
                        // stopped.
                        if (!isCurrentPlaylist || !isPlayingTrack) continue;
                        if (servicePlaying) {
                            activity.audioCacheService.setStatus(filePath, serviceStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                            continue;
                        }
                        if (!servicePaused) continue;
                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                } else {
                    // Without a service no playback states are touched; the file checks are the
                    // same as above.
                    AudioItem item;
                    String filePath;
                    int trackCount = items.length;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        item = items[i];
                        if (item == null) continue;
                        filePath = item.uri;
                        if (!activity.audioCacheService.hasEntry(filePath)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                        if (cacheItem.cached) {
                            String localFile = cacheItem.path;
                            boolean fileExists = (cacheEnabled && localFile != null && localFile.length() > 0) && new File(activity.audioCacheService.getItemPath(localFile)).exists();
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(filePath, false);
                            } else continue;
                            changed = true;
                            continue;
                        }
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        String localFile = cacheItem.path;
                        boolean fileExists = (cacheEnabled && localFile != null && localFile.length() > 0) && new File(activity.audioCacheService.getItemPath(localFile)).exists();
                        if (fileExists) {
                            activity.audioCacheService.setItemFlag(filePath, true);
                        } else {
                            activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            // Boxed result read by onPostExecute.
            return new Boolean(changed);
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Receives the audio service's broadcasts and updates the controls, but only while the service
     * holds this screen's playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
                intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState)
                {
                    // Preparing shows the pause button and the service's title, and resets the bar
                    // and the time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing rebinds the controls, which also restarts the one-second position
                    // polling.
                    case Playing:
                    {
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    // Stopped resets the bar and the time, shows play, and clears the title unless
                    // it already shows the no-track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws the rows so their state marks match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while the seek bar is bound.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            }
            else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped, unless the title already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Connects the seek bar to the service while the service holds this playlist: the bar is
     * enabled, its range set to the duration, and the position and times shown. One-second polling
     * starts when playing, and user drags are sent to the service. Otherwise the bar is disabled.
     */
    private void bindPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when titleView is null, as after onStop or playTrack
                    // cleared it; otherwise the current title text stays.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String positionText = "0:00";
                    // A position of -1 shows 0:00 with the bar at zero; the same rule applies to
                    // the total time.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionText);

                    positionText = "0:00";
                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        positionText = TimeFormatter.format(dur);
                    }
                    setTotalTime(positionText);

                    if (audioService.isPlaying())
                    {
                        final int delayMillis = 1000;
                        seekBar.postDelayed(progressRunnable, delayMillis);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek, and only while the service holds this
                            // playlist; progress set by code does not seek. The time label follows
                            // the drag either way.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                String positionText = formatTime(progress);
                                setCurrentTime(positionText);
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                    );
                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second and posts itself again while the service reports
     * playing; a pause or stop ends the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int seekPosition = audioService.getPosition();
                    String positionText = "0:00";
                    if (seekPosition != -1)
                    {
                        positionText = formatTime(seekPosition);
                    }
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(positionText);
                    if (audioService.isPlaying())
                    {
                        final int delayMillis = 1000;
                        seekBar.postDelayed(progressRunnable, delayMillis);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each setter looks its view up once and skips the text when the view is missing.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the text is kept for saving even without a
     * title view.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Marks the row as current. Then, given a service and an adapter item at that index, it hands
     * the list to the service, starts play at that index and rebinds the controls. Without a
     * service only the current row changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            currentItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView lets bindPlayerControls show the new track's title.
            titleView = null;
            // If the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then binds the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindPlayerControls();
            }
        }
    }

    /**
     * Result actions of the playlist manager, matched by PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED = "com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.melnetra.baltimore98rockapp.Audio119407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of a ringtone type for messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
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
     * Before API 23 (M) there is no separate write-settings grant, so writing is allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type of NONE means
     * the device has none.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephone;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
        {
            hasTelephone = true;
        }
        else
        {
            hasTelephone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephone;
    }

    /**
     * Base-class switches: no custom window color, toolbar shown, not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Screen title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared navigation helper whether a parent screen can be reached from here.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Parent screen class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
