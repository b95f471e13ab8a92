/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * indicators and per-track context actions. Playback goes through a bound AudioService and
 * download state through a bound AudioCacheService. When the playlist is not expandable, it is
 * built directly from resource arrays. Otherwise Audio119886_PlaylistManager loads or expands it,
 * and its broadcasts swap the new playlist in and hand the service's current position over to it.
 * Both services are bound and three local broadcast receivers registered in onStart, then released
 * in onStop, so service-dependent paths first check the service fields for null. Shuffle and
 * repeat modes persist in a private preferences file and are pushed to both the activity's and the
 * service's playlists, while track info is fetched by background tasks behind a progress dialog
 * and shown in a second dialog that survives recreation through the saved-state bundle.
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

/**
 * The activity is its own click listener for every control button, and it is passed to
 * PlaylistAdapter as both the row-click listener and the context-menu listener, so row taps arrive
 * in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio119886 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean verbose = true;
  /**
   * Static, so all instances of this activity share one helper; it is only consulted by
   * isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  protected RecyclerView trackList;
  protected LinearLayoutManager listLayoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar progressBar;
  private MenuItem refreshItem;
  /**
   * The activity's working playlist. It can be replaced by the service's own instance when
   * onServiceConnected finds the two are the same playlist, or by the manager's result in
   * PlaylistManagerReceiver, so other code should never cache a reference to it.
   */
  private Playlist playlist;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
   * playlists and is carried across recreation in the bundle.
   */
  private boolean needRefreshAction;
  /**
   * Records that a refresh animation was requested before the refresh menu item existed, so
   * onCreateOptionsMenu can start it once the item has been created.
   */
  private boolean showRefreshProgress;
  /**
   * True while the track-info dialog (id 2) is open. Its OK button and cancel listener set it back
   * to false. It is saved across recreation and also forces a playlist reload with a maximum age
   * of zero in onCreate.
   */
  boolean showingTrackInfo;
  private boolean autoPlayFirst;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no request. It is
   * consumed once, either in onServiceConnected or in refreshTrackList, whichever runs with both a
   * playlist and a service.
   */
  private int autoPlayTrack = -1;
  private String statusText;
  private boolean playlistExpandable;
  private boolean retainingInstance;
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView. It is read in onSaveInstanceState and
   * reapplied through a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the text the info dialog shows. showTrackInfo fills them,
   * onPrepareDialog copies them into views, and the bundle keeps them so the dialog can be rebuilt
   * after rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Context-menu group 6 sets it before showDialog(3), and it
   * is cleared when a task finishes, fails or is cancelled. A non-null value restored from the
   * bundle marks onCreate as resuming an interrupted request.
   */
  AudioItem pendingItem;
  /**
   * Kept so that cancelling the progress dialog, or destroying the activity, can cancel the
   * running info task.
   */
  TrackInfoTask trackInfoTask;
  private CacheSyncTask cacheTask;
  /**
   * -1 until onCreate resolves it through AppLabels.getLabelId; it is later passed to
   * AppLabels.getLabel to build the fallback share text.
   */
  int themeColor = -1;
  /**
   * Sound type waiting for a permission, where 1 is ringtone, 2 is notification and 3 is alarm; -1
   * means nothing is pending. The same number doubles as the runtime-permission request code.
   */
  private int permissionRequestCode = -1;
  /**
   * Track position waiting with permissionRequestCode; both are reset to -1 after every attempt,
   * grant or refusal.
   */
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioCacheManager cacheBinding;
  private Toast toast = null;
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;
  /**
   * Colors for playing controls (active) and for indicators that are off (inactive);
   * applyToolbarTheme replaces these defaults from the toolbar theme.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBound is set only by the connection callback; serviceBinding marks a bind that is still
   * in flight, so onStart does not issue a second bindService while the first is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Holds the boolean returned by bindService for the cache service, so a failed bind is retried
   * on the next onStart.
   */
  private boolean cacheBound;
  /**
   * Feature switches that decide which sound and share entries onCreateContextMenu adds and which
   * groups onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Phase of the paused-time blink; each blinker tick flips it.
   */
  private boolean blinkState = false;
  /**
   * Created when the activity is constructed, so posted runnables run on the UI thread;
   * showTrackInfo and the asset error path rely on this to touch dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * The last URI recorded for a live stream's info. isNewBadHtml compares against it, and it is
   * saved under the LastBad7Html key; volatile because info tasks may read it from another thread.
   */
  volatile String lastBadHtml;

  /**
   * Binding callback for AudioService. On connect it first syncs the UI with the service, then
   * reconciles the two playlists, then runs any pending autoplay request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder and its serviceReference dereferenced, so the service
      // must hand out that binder type.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // Restores the blink when the activity comes back while playback is paused, because onStop
      // always stops the blinker.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startBlinking();
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service playlist that matches ours is adopted as the activity's own instance, so both
        // sides share one current index and player state; the adapter is pointed at it too.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // When the service has no playlist or an empty one, it is given ours with autoplay off
          // and start index 0, so it stays idle until a track is chosen.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // autoPlayTrack takes precedence over autoPlayFirst. Both are cleared after playing so
        // that refreshTrackList, which checks the same flags, does not start playback a second
        // time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Indicators are redrawn after the service arrives because getRepeatMode and getShuffleMode
      // can fall back to the service's modes.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy,
      // so null checks on it alone do not prove the service is connected.
      serviceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService. Once connected, it loads the cache records and
   * immediately reconciles them with the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // The shared cache file is selected and the activity-specific file merged before
      // startCacheSync, so the sync task reads entries only after both calls have run.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio119886_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropped together with the flag so nothing keeps a binding reference to a disconnected
      // service.
      cacheBinding = null;
    }
  };

  // toggles the current time view to make it blink while paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Starting from blinkState false, the first tick hides the time and sets the flag; the next
      // tick shows it again. stopBlinking forces it visible so a stop never leaves it hidden.
      if (currentTimeView != null) {
        if (blinkState)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Builds the share text "listening to ..." for one track: the title plus any of album, artist
   * and year in parentheses, then the URI when the item is shareable. Without a title it uses the
   * URI alone; with neither, the resource string is formatted with an empty string.
   */
  private String buildListeningText(AudioItem item) {
    String listeningTo = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        // The local named genre actually holds item.year, so the third part is the year.
        String genre = item.year;
        // Records which of album, artist and year are present, so commas are only placed between
        // present parts. For example, title "Song" with only artist "Band" and year "1998" gives
        // "Song (Band, 1998)", and title "Song" with nothing else stays "Song".
        boolean stringsExist[] = new boolean[3];
        stringsExist[0] = album != null && album.length() > 0 ? true : false;
        stringsExist[1] = artist != null && artist.length() > 0 ? true : false;
        stringsExist[2] = genre != null && genre.length() > 0 ? true : false;
        if (stringsExist[0] || stringsExist[1] || stringsExist[2]) {
          title += " (";
          if (stringsExist[0] == true) {
            title += album;
            if (stringsExist[1] == true)
              title += ", " + artist;
            if (stringsExist[2] == true)
              title += ", " + genre;
          }
          else if (stringsExist[1] == true) {
            title += artist;
            if (stringsExist[2] == true)
              title += ", " + genre;
          }
          else if (stringsExist[2] == true)
            title += genre;
          title += ")";
        }
        if (item.isShareable()) {
          if (title.length() > 0) {
            listeningTo = title + " ";
          } else {
            listeningTo = title;
          }
          listeningTo += item.uri;
        }
        else {
          listeningTo = title;
        }
      }
      else {
        // No title, so the URI alone becomes the share text when it is non-empty.
        String path = item.uri;
        if (path != null && path.length() > 0) {
          listeningTo = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, listeningTo);
  }

  /**
   * True only for a non-null URI that differs from the last one recorded in lastBadHtml; null
   * always counts as not new. onPrepareDialog uses it to decide whether to fetch remote stream
   * metadata again.
   */
  private boolean isNewBadHtml(String html) {
    if (html == null || html.equals(lastBadHtml))
      return false;
    return true;
  }

  /**
   * Resolves a cache path through the cache service and checks the resulting file on disk. The
   * result is false whenever the cache service is not connected or the path is null or empty, so
   * callers treat "unknown" the same as "missing".
   */
  private boolean cachedFileExists(String filePath) {
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(audioCacheService.getItemPath(filePath)).exists();
  }

  // hands the playback position and state of the service's playlist over to the new playlist
  private void transferPlaybackState(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist. The service always receives the new
    // playlist at the end, even when it had none before.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // prepareMerge is called before the comparisons below, on every handover.
        Playlist.prepareMerge();
        // The index is only carried over when the service's playlist is not the activity's current
        // one but matches the incoming one. A service playing some other playlist makes the method
        // return without handing anything over.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service playlist's current index is trusted only if it still points at the
          // service's current item. Otherwise the item is searched in the new playlist, first as
          // an item and then by URI; for example, a track moved from index 3 to 5 by an expansion
          // resolves to 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              index = -1;
            }
          }
          // Only a valid index is applied, so a track that is missing from the new playlist (-1)
          // leaves the new playlist's own current index unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes over the service's playback state, so rows and buttons show
        // playing or paused correctly after the swap.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      // startIndex is reset to 0 after every handover, as every other place that calls setPlaylist
      // in this activity does.
      audioService.startIndex = 0;
    }
  }

  /**
   * The blinker is created with the activity, so this only starts it; calling it while already
   * blinking is left to BlinkController.
   */
  private void startBlinking() {
    if (blinker != null)
      blinker.start();
  }

  /**
   * After stopping, the time is forced visible, because the blinker may have been stopped during a
   * hidden phase.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both indicators are redrawn from the modes stored in preferences, not from the playlist
   * objects.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public void onClick(View view) {
    // A single listener serves all buttons, so the view id chooses the action; a null view is
    // ignored.
    if (view == null)
      return;
    int viewId = view.getId();
    if (viewId == R.id.play) {
      // Play hands the activity's playlist to the service and sends its play action with the
      // playlist's current index, or 0 when there is no playlist. Player type 0 matches the value
      // used when binding in onStart.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass()
        );
        int trackIndex = 0;
        if (playlist != null)
          trackIndex = playlist.getCurrentIndex();
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(
            audioService.getPauseAction(),
            null,
            this,
            audioService.getClass()
        );
        startService(intent);
      }
      return;
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass()
        );
        startService(intent);
      }
      return;
    }
    else if (viewId == R.id.prev) {
      // When the service is playing this playlist, prev is forwarded to it. Otherwise only the
      // local cursor moves back and the list is redrawn, so the highlighted row changes without
      // starting playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(
            audioService.getPrevAction(),
            null,
            this,
            audioService.getClass()
        );
        startService(intent);
        return;
      }
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      // Without a service on this playlist, moving the cursor is the whole effect; the next press
      // of play starts from this new current index.
      playlist.previous();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
    }
    else if (viewId == R.id.next) {
      // Next works like prev: the service's next action when it is playing this playlist,
      // otherwise a manual advance of the local cursor followed by a list redraw.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(
            audioService.getNextAction(),
            null,
            this,
            audioService.getClass()
        );
        startService(intent);
        return;
      }
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else if (viewId == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new state
      // in a toast.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, each with
      // its own toast.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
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
   * The group id picks the action and the item id carries the track position. onCreateContextMenu
   * adds items with menu.add(group, position, ...), so groups 1 to 4 and 6 match the items it
   * creates. Anything unmatched goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no track position and is passed straight to the superclass.
    if (itemId == -1)
      return super.onContextItemSelected(item);
    boolean trackEvent = false;
    Intent intent = null;
    int groupId = item.getGroupId();
    switch (groupId) {
      case 1:
        // Setting a system sound needs WRITE_SETTINGS on API 23 and later. Without it, the user is
        // sent to the system screen first and the choice continues in onActivityResult with
        // request code 50.
        if (ringtoneEnabled) {
          if (canWriteSettings())
            setSoundWithPermission(1, itemId);
          else
            requestWriteSettingsAndSet(1, itemId);
          return true;
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings())
            setSoundWithPermission(2, itemId);
          else
            requestWriteSettingsAndSet(2, itemId);
          return true;
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings())
            setSoundWithPermission(3, itemId);
          else
            requestWriteSettingsAndSet(3, itemId);
          return true;
        }
        break;

      case 4:
        // Share builds a plain-text ACTION_SEND intent from the chosen track. A missing playlist
        // or item shows an error toast and falls through to break without starting an activity.
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(itemId);
            if (shareItem != null) {
              String msg = buildListeningText(shareItem);
              if (msg.length() == 0)
                msg = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      case 6:
        // Track info: the item is stored in pendingItem and the progress dialog (id 3) is shown;
        // onPrepareDialog for id 3 is what actually starts the info task.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            trackItem.source.isLive();
            pendingItem = trackItem;
            showDialog(3);
          }
        }
        break;

      // Download-then-play. A PLAY intent for AudioService is wrapped in a PendingIntent and
      // passed with the download request as its autoplay intent. It carries the track index,
      // playlist id, manager prefix, title and a second PendingIntent that asks the playlist
      // manager to load the saved playlist file.
      case 11:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem == null)
            break;
          // Tracks that are not cacheable, and live streams, are skipped, since there is no file
          // to download.
          if (!trackItem.isCacheable() || trackItem.source.isLive())
            break;
          // Each PendingIntent gets its own request code from IdGenerator. The system treats
          // PendingIntents with the same intent and request code as one, so separate codes keep
          // the load intent and the play intent, and different downloads, from replacing each
          // other.
          int requestId = IdGenerator.next();
          Playlist p2 = playlist;
          String title = trackItem.title;
          Intent playIntent = new Intent(
              "com.melnetra.baltimore98rockapp.audio.action.PLAY",
              null,
              this,
              AudioService.class
          );
          playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
          if (p2 != null)
            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", p2.id);
          playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
              Audio119886_PlaylistManager.getPackagePrefix());
          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);
          Intent loadIntent = Audio119886_PlaylistManager.createLoadIntent(this, "Audio119886_playlist.json");
          PendingIntent loadPendingIntent = PendingIntent.getService(
              this,
              IdGenerator.next(),
              loadIntent,
              0
          );
          playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
          // If no PendingIntent could be created, the user gets a toast and the download is not
          // started.
          if (playPendingIntent == null) {
            Toast.makeText(
                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // With the cache service bound, the download is requested directly. Otherwise a DOWNLOAD
          // intent starts the service with the same URI, autoplay flag and PendingIntent.
          if (audioCacheService != null)
            audioCacheService.startDownload(
                trackItem.uri, false, true, playPendingIntent);
          else {
            Intent downloadIntent = new Intent(
                "com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class
            );
            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", playPendingIntent);
            startService(downloadIntent);
          }
          trackEvent = true;
        }
        break;

      case 12:
        // Download only. It has the same cacheability checks as group 11, but there is no autoplay
        // intent and the AUTOPLAY extra is false when the service has to be started.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem == null)
            break;
          if (!trackItem.isCacheable() || trackItem.source.isLive())
            break;

          if (audioCacheService != null) {
            audioCacheService.downloadFile(trackItem.uri);
            return true;
          }
          intent = new Intent(
              "com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
              null,
              getApplicationContext(),
              AudioCacheService.class
          );
          intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", trackItem.uri);
          intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
        break;

      case 13:
        // Cancelling a download needs a bound cache service; there is no intent fallback, unlike
        // download and delete.
        if (playlist == null || audioCacheService == null)
          break;
        {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem == null)
            break;
          audioCacheService.cancelDownload(trackItem.uri);
          return true;
        }

      // Groups 14 and 15 both simply play the track at the given position, and they count as a
      // tracked event.
      case 14:
      case 15:
        playTrack(itemId);
        trackEvent = true;
        break;

      case 16:
        // Pause and stop (group 17) act only when the service is playing this playlist and the
        // chosen position is its current track; otherwise the item is consumed without effect.
        if (audioService == null || playlist == null)
          break;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()
          );
          startService(intent);
          return true;
        }
        break;

      case 17:
        if (audioService == null || playlist == null)
          break;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()
          );
          startService(intent);
          return true;
        }
        break;

      case 18:
        if (audioService == null || playlist == null)
          break;
        {
          // Restart: for the current track, the service seeks to 0 and the stored progress is
          // cleared. For any other track, only the cache service's stored progress is reset. The
          // list is redrawn so progress shown in the rows updates.
          boolean resetDone = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            resetDone = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            resetDone = true;
          }
          if (resetDone) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case 19:
        // Delete the cached file, directly through the bound cache service or by starting it with
        // a DELETE intent carrying the URI.
        if (playlist == null)
          break;
        {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem == null)
            break;
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(trackItem.uri);
            return true;
          }
          intent = new Intent(
              "com.melnetra.baltimore98rockapp.AudioCache.action.DELETE",
              null,
              getApplicationContext(),
              AudioCacheService.class
          );
          intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", trackItem.uri);
          startService(intent);
          return true;
        }

      default:
        return super.onContextItemSelected(item);
    }

    // Only groups 11, 14 and 15 set trackEvent.
    if (trackEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsAndSet. If the
    // permission is now granted, the saved type and track continue to the storage-permission step;
    // otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1)
          setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
      }
      else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    return;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Setup runs in this order: inflate the controls stub and wire the buttons, set up the track
    // list, restore saved state, read autoplay from the intent, then choose how the playlist is
    // obtained. The ad layout, display rotation and toolbar colors are handled last.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio119886_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    boolean isJustCreated = false;
    boolean playlistExists = false;

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // Passing -1 (View.NO_ID) leaves the inflated root with the id it has in the music_controls
      // layout, which onToolbarSwatchReady later looks up.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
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
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null)
      btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null)
      btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null)
      btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null)
      btn.setOnClickListener(this);

    trackList = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    trackList.setHasFixedSize(true);

    // use a linear layout manager
    listLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(listLayoutManager);
    // Resolved only once; a value already set is kept.
    if (themeColor == -1)
      themeColor = AppLabels.getLabelId(this);
    // read state, if any
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null restored pendingItem means an info request was interrupted by recreation; this
      // forces the playlist load below to use a maximum age of 0.
      isJustCreated = pendingItem != null ? true : false;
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
      // restore refresh action state
      showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // need refresh action
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // playlist can be expanded
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Autoplay extras are read only on a fresh start, so recreating the activity after rotation
    // does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // When the playlist manager is already loading or expanding, no new request is sent. Only the
    // refresh flags are rebuilt, and the spinner resumes if an expansion is running.
    boolean playlistManagerIsRunning = Audio119886_PlaylistManager.isLoadingOrExpanding(this);
    if (playlistManagerIsRunning == false) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio119886_track_types,
          R.array.Audio119886_track_files);
      if (playlistExpandable == true) {
        needRefreshAction = true;
        // An expandable playlist is loaded asynchronously by the manager, and the result arrives
        // in PlaylistManagerReceiver. The maximum age is 0 when restoring an info dialog or
        // request, otherwise 86400000 ms, which is 24 hours.
        loadPlaylist(showingTrackInfo || isJustCreated ? 0L : 86400000L);
      } else {
        // A playlist that cannot be expanded is built synchronously from the four resource arrays,
        // with the same key that expandPlaylist uses, and the modes come from preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio119886/playlist_575876_580972_119886";
        Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(
            this,
            R.array.Audio119886_track_files,
            R.array.Audio119886_track_titles,
            R.array.Audio119886_track_descriptions,
            R.array.Audio119886_track_types
        );
        loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedBuilder.shuffleMode = getShuffleMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.ownerClassName = getClass().getName();
        playlist = loadedBuilder.build();
        refreshTrackList();
      }
    } else {
      // On a fresh start the flags are recomputed; after recreation they were already restored
      // from the bundle.
      if (savedInstanceState == null) {
        playlistExists = Playlist.isExpandable(
            this,
            R.array.Audio119886_track_types,
            R.array.Audio119886_track_files);
        playlistExpandable = playlistExists;
        if (playlistExists == true) {
          needRefreshAction = true;
        } else {
          needRefreshAction = false;
        }
      }
      if (Audio119886_PlaylistManager.isExpanding(this) == true) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 asks applyToolbarTheme to take the colors from the toolbar_theme attribute;
    // onToolbarSwatchReady later supplies a real color.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the track-info dialog, whose view is kept in trackInfoView so onPrepareDialog and
    // onSaveInstanceState can reach its fields. Id 3 is the indeterminate progress dialog shown
    // while info is fetched.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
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
            })
            .create();

      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task, clears the request and removes
        // the dialog, so the next showDialog(3) builds and prepares it afresh.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    boolean showSearch = false;
    // Share is pinned to the action bar when visible, and removed from the menu otherwise.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);
    // The refresh item is kept only when a refresh makes sense. Its reference is stored for the
    // animation helpers, and a refresh requested before the menu existed is started now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (showRefreshProgress)
        startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, showSearch);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancelling the info task keeps it from calling back into a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent = null;
    // retVal false sends the item on to the superclass, and false is returned only if the
    // superclass also declines it.
    boolean retVal = true;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, because the new playlist will be shown by
        // refreshTrackList, which scrolls back to the saved index.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else
          retVal = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else
          retVal = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else
          retVal = false;
        break;

      // Share prefers the service's now-playing text, skipping the no_track placeholder, and
      // appends the current item's URI when shareable. Without a service track, it uses the
      // activity playlist's current item, and as a last resort the app label.
      case R.id.share:
        String shareMsg = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              title.equals(getString(R.string.no_track)) == false)
            shareMsg = getString(R.string.listening_to, title);
          AudioItem tmpItem = audioService.getCurrentItem();
          if (tmpItem != null && tmpItem.isShareable()) {
            if (shareMsg.length() > 0)
              shareMsg += " ";
            shareMsg += tmpItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            shareMsg = buildListeningText(playlist.getCurrentItem());
          }
        }
        if (shareMsg.length() == 0) {
          shareMsg = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        startActivity(intent);
        break;

      // After switching the mode, retVal is false, so the superclass also receives the shuffle
      // item.
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        retVal = false;
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        retVal = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()
          );
          startService(intent);
        }
        break;

      default:
        retVal = false;
        break;
    }
    if (retVal == false)
      if (!super.onOptionsItemSelected(item))
        return false;
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here stores the scroll row, player state and current track whenever the activity
    // leaves the foreground.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For the info dialog, each optional field (artist, album, year, stream status, description)
    // shows its heading, divider and text only when non-empty; otherwise all three are hidden with
    // GONE so they take no space.
    if (id == 2) {
      if (showingTrackInfo == true && trackInfoView != null) {
        boolean notEmpty = false;

        View titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // The title is always shown, falling back to the track_has_no_title string when empty.
          notEmpty = trackInfoTitle != null && trackInfoTitle.length() > 0 ? true : false;
          ((TextView) titleView).setText(
              notEmpty ? trackInfoTitle :
                  getString(R.string.track_has_no_title)
          );
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        View artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        notEmpty = trackInfoArtist != null && trackInfoArtist.length() > 0 ? true : false;
        if (notEmpty) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistView != null) {
            ((TextView) artistView).setText(trackInfoArtist);
            ((TextView) artistView).setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistView != null)
            ((TextView) artistView).setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        View albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        notEmpty = trackInfoAlbum != null && trackInfoAlbum.length() > 0 ? true : false;
        if (notEmpty) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumView != null) {
            ((TextView) albumView).setText(trackInfoAlbum);
            ((TextView) albumView).setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumView != null)
            ((TextView) albumView).setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        View yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        notEmpty = trackInfoYear != null && trackInfoYear.length() > 0 ? true : false;
        if (notEmpty) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearView != null) {
            ((TextView) yearView).setText(trackInfoYear);
            ((TextView) yearView).setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearView != null)
            ((TextView) yearView).setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        View shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        notEmpty = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ? true : false;
        if (notEmpty) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastView != null) {
            ((TextView) shoutcastView).setText(trackInfoShoutcast);
            ((TextView) shoutcastView).setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastView != null)
            ((TextView) shoutcastView).setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        View descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        notEmpty = trackInfoDescription != null && trackInfoDescription.length() > 0;
        if (notEmpty) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionView != null) {
            ((TextView) descriptionView).setText(trackInfoDescription);
            ((TextView) descriptionView).setVisibility(View.VISIBLE);

            // The restored scroll position is applied through post, so it runs after the new
            // description text has been laid out and the ScrollView has content to scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionView != null)
            ((TextView) descriptionView).setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Preparing the progress dialog starts the fetch. A live stream whose URI is new to
      // isNewBadHtml gets remote metadata through TrackLoader; otherwise its info is shown at once
      // with empty metadata.
      if (pendingItem != null) {
        if (pendingItem.source.isLive()) {
          if (isNewBadHtml(pendingItem.uri)) {
            AudioItem item = pendingItem;
            pendingItem = item;
            RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
            TrackLoader loader = new TrackLoader(callback);
            trackInfoTask = loader;
            loader.execute(new String[]{item.uri});
          } else {
            showTrackInfo(pendingItem, StreamMetadata.empty());
          }
        } else {
          AudioItem item = pendingItem;
          pendingItem = item;
          LocalInfoCallback callback = new LocalInfoCallback(this, item);
          // Asset tracks are opened from the APK's assets, prefixed by the playlist's folder; for
          // example, folder "audio" and URI "a.mp3" open "audio/a.mp3". An open failure clears the
          // request and posts AssetErrorRunnable instead of starting a task.
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            trackInfoTask = task;
            try {
              String assetPath = item.uri;
              String assetsFolder = playlist != null ? playlist.folder : null;
              if (assetsFolder != null && assetsFolder.equals("") == false) {
                assetPath = assetsFolder + "/" + assetPath;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new AssetErrorRunnable(this, item));
              }
            }
          }
          else {
            // Tracks that are neither live nor assets are read by StreamInfoTask from their URI.
            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
        }
      }
      else if (handler != null)
        handler.post(new DismissDialogRunnable(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
    // or ALL_TRACKS checks the off entry.
    MenuItem smItem = menu.findItem(R.id.shuffle_mode);
    if (smItem != null) {
      SubMenu smSubmenu = smItem.getSubMenu();
      if (smSubmenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem smSubItem = smSubmenu.findItem(checkId);
        if (smSubItem != null)
          smSubItem.setChecked(true);
      }
    }
    MenuItem rmItem = menu.findItem(R.id.repeat_mode);
    if (rmItem != null) {
      SubMenu rmSubmenu = rmItem.getSubMenu();
      if (rmSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem rmSubItem = rmSubmenu.findItem(checkId);
        if (rmSubItem != null)
          rmSubItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes 1, 2 and 3 are the sound types, because setSoundWithPermission passes the
    // type as the request code. A grant maps each code to its RingtoneManager type, and the
    // pending state is cleared whatever the result.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // playlist needs to be refreshed
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio119886_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    return;
  }

  @Override
  protected void onResume() {
    super.onResume();
    return;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The keys written here are exactly the ones onCreate reads back; the in-flight info item is
    // saved only when there is one.
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live ScrollView only while the dialog is showing;
    // otherwise no TrackInfoScrollY is written, and onCreate's default of 0 applies.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    // save whether menu item should be showing
    savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);

    // save need refresh action boolean
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

    // save playlist is expandable boolean
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Each start reads the player type from preferences, and binds the player service only when it
    // is neither bound nor already binding. The START intent carries player type 0, the same value
    // used by every play request in this activity.
    playerType = PodcastPreferences.getPlayerType(this);
    if (serviceBound == false && serviceBinding == false) {
      serviceBinding = true;
      Intent intent = new Intent(
          "com.melnetra.baltimore98rockapp.audio.action.START",
          null,
          this,
          AudioService.class
      );
      intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (cacheBound == false)
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // The three local receivers are created and registered only when absent; onStop unregisters
    // them and sets them back to null, so each start registers exactly one of each.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }
    // Runs before the service connects, using whatever audioService still points at from an
    // earlier start; onServiceConnected calls it again once the service is bound.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved when the activity stops, unless the manager is already
    // saving or expanding.
    if (playlistExpandable && Audio119886_PlaylistManager.isSavingOrExpanding(this) == false)
      savePlaylist();
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding resets both service flags, so onStart binds again; audioService itself stays set.
    if (serviceBound == true) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound == true) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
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
    // Dropping the cached title and seek-bar views makes the next updatePlaybackUi look them up
    // again and rewrite the title. It also stops progressUpdater, which returns when progressBar
    // is null.
    trackTitleView = null;
    progressBar = null;
    stopRefreshAnimation();
    // The blinker is restarted by the service connection on the next start if still paused.
    stopBlinking();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
    // A real swatch color (not -1) paints the control bar's background, and the action-bar color
    // then drives the control tints.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (mcLayout != null)
        mcLayout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarTheme(actionBarColor);
  }

  @Override
  protected void onUserLeaveHint() {
    return;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row that is no longer in the adapter, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each item's id is the track position and its group is the action, which is how
    // onContextItemSelected decodes the choice. The info entry is offered only when the track
    // exists.
    if (playlist == null || playlist.isValidIndex(position) == false)
      return;
    AudioItem trackItem = playlist.getItem(position);
    if (trackItem != null) {
      menu.setHeaderTitle(trackItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry is offered only on devices with a phone type.
    if (ringtoneEnabled && hasTelephony())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio119886_activity_title);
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
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime WRITE_SETTINGS check, so writing settings counts as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
    // disables ringtones.
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean isPlayingThisPlaylist() {
    // The service's playlist must be the same playlist as the activity's; many controls and all
    // AudioServiceReceiver updates depend on this check.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void applyToolbarTheme(int themeColor) {
    // With -1 the active color comes from the toolbar theme's primary color, and the inactive
    // color is the theme's secondary color derived from it. Transport buttons and times get the
    // active tint, while both mode indicators start inactive until their update methods recolor
    // them.
    if (themeColor == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
      }
    }
    else {
      activeColor = themeColor;
    }
    inactiveColor = activeColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), activeColor);
    }

    ImageView btn = (ImageView) findViewById(R.id.play);
    if (btn != null)
      btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView) findViewById(R.id.pause);
    if (btn != null)
      btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(activeColor);
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(activeColor);
    btn = (ImageView) findViewById(R.id.prev);
    if (btn != null)
      btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView) findViewById(R.id.next);
    if (btn != null)
      btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView) findViewById(R.id.indicator_shuffle);
    if (btn != null)
      btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView) findViewById(R.id.indicator_repeat);
    if (btn != null)
      btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(activeColor);
  }

  /**
   * Always returns "audio_event": the lower-cased "Audio" plus a suffix.
   */
  private static String getEventName() {
    String eventName = "Audio";
    eventName = eventName.toLowerCase();
    eventName += "_event";
    return eventName;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts, and throws
   * IllegalArgumentException for any other value.
   */
  private String getSoundTypeName(int type) {
    int sTypeResId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        sTypeResId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        sTypeResId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        sTypeResId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(sTypeResId);
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity", 0);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The stored preference wins; a missing key yields OFF. The playlist and service fallbacks are
    // reached only when no preferences object is returned. A stored name that is not a RepeatMode
    // makes valueOf throw.
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null) {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void savePosition() {
    if (listLayoutManager != null) {
      // The first fully visible row is stored, or 0 when no row is fully visible (-1). It goes
      // into the activity's private preferences together with the playlist's player state and
      // current track; refreshTrackList scrolls back to listIndex.
      int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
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

  private void loadPlaylist(long maxAgeMillisecs) {
    // The manager answers through PlaylistManagerReceiver with PLAYLIST_LOADED, or
    // PLAYLIST_NOT_LOADED, which in turn starts an expansion.
    Intent intent = new Intent(
        "com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.action.LOAD",
        null,
        this,
        Audio119886_PlaylistManager.class
    );
    intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119886_playlist.json");
    intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.action.SAVE",
        null,
        this,
        Audio119886_PlaylistManager.class
    );
    intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119886_playlist.json");
    // The playlist is handed over through the manager's static slot, not through the intent, so it
    // must be set before the service is started.
    Audio119886_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void playTrack(int position) {
    // The current index is moved even when playback cannot start, so the list and the next play
    // press follow the tap.
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    // Nothing is sent when the adapter has no item at that position or the service is not
    // connected.
    if (item == null || audioService == null)
      return;
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(
        audioService.getPlayAction(),
        null,
        this,
        audioService.getClass()
    );
    intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", position);
    startService(intent);
    // Clearing the cached title view makes updatePlaybackUi take the service's now-playing text
    // again.
    trackTitleView = null;
    // If the service is not bound, the same play intent is used to bind, and the UI refresh waits
    // for onServiceConnected.
    if (serviceBound == false) {
      serviceBinding = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    updatePlaybackUi();
  }

  private void requestWriteSettingsAndSet(int type, int position) {
    // The choice is stored before the dialog opens, because the answer arrives later in
    // onActivityResult. Declining or cancelling clears it immediately.
    permissionRequestCode = type;
    pendingTrackIndex = position;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The settings screen is opened for this app's own package, with request code 50
                // matching onActivityResult.
                intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
                startActivityForResult(intent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  private void setCurrentTime(String track_time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(track_time);
    }
  }

  private void setSoundForTrack(int position, int type) {
    // Refused without mounted external storage, for live streams, and for ringtones on devices
    // without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
    // the RingtoneManager type.
    if ("mounted".equals(Environment.getExternalStorageState()) == false) {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG
      ).show();
      return;
    }
    if (playlist != null) {
      AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (trackItem != null) {
        if (trackItem.source.isLive()) {
          Toast.makeText(
                  this,
                  getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                  Toast.LENGTH_LONG
          ).show();
          return;
        }
        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(
                  this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
        return;
      }
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
  }

  private void setSoundWithPermission(int type, int position) {
    // Second step after WRITE_SETTINGS. Without WRITE_EXTERNAL_STORAGE, the runtime permission is
    // requested with the sound type as request code, after an explanation dialog when Android
    // advises one, and onRequestPermissionsResult continues. With the permission, the sound is set
    // at once.
    permissionRequestCode = type;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio119886.this,
                    new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            listener,
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
      return;
    }

    // Maps the menu sound type (1, 2, 3) to the RingtoneManager constant and then clears the
    // pending request.
    switch (type) {
      case 1:
        setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void showConfirmDialog(
      String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; back or
    // touching outside goes to the cancel listener.
    new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      // SEQUENTIAL restores the plain icon in the inactive tint; SHUFFLE keeps the icon and
      // switches to the active tint.
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
      // tinted inactive and the other two active.
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    // The activity's playlist is reshuffled on each switch to SHUFFLE. The service's playlist is
    // shuffled as well only when hasSameOrder reports a different order from ours, or when the
    // activity has no playlist.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads back on the next
    // start.
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // Repeat mode is pushed to the service and to the activity's playlist, then persisted under
    // REPEAT_MODE for getRepeatMode.
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void setTotalTime(String track_time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(track_time);
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is recorded even when no title view is found; it is saved in the bundle and
    // consulted by the Stopped and now-playing handlers.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  // Targets of the track-info helpers (LocalInfoCallback, AssetErrorRunnable): the same steps
  // showTrackInfo takes inline. Dialog 3 is already removed by the caller, so preparing is a no-op.
  void resetTrackInfoRequest() {
    trackInfoTask = null;
    pendingItem = null;
  }

  void refreshTrackInfoViews() {
    // Resets the scroll offset so the next info dialog opens at the top.
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
  }

  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The request is cleared at once; all dialog work is posted to the UI-thread handler.
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is shown.
          removeDialog(3);
          // Real metadata is anything except the StreamMetadata.empty() instance, compared by
          // identity. The stream's song title follows the track title after a blank line, and the
          // status text lists online state, current and unique listeners, peak, maximum and
          // bitrate on separate lines.
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle =
                (metadata.getSongTitle().length() > 0
                        ? item.title + newLine + newLine + metadata.getSongTitle()
                        : item.title
                );
            trackInfoShoutcast =
                getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank here, so onPrepareDialog hides those rows.
          trackInfoArtist =
              "";
          trackInfoAlbum =
              "";
          trackInfoYear =
              "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Opens dialog 2, whose onPrepareDialog copies the fields just set into its views.
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // One Toast is reused and its text replaced, so rapid mode changes update a single toast
      // instead of queuing several.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause is shown only when the service is playing and its playlist is this one; in every other
    // case play is shown.
    boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist() ? true : false;
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playingThisPlaylist == true)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playingThisPlaylist == true)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void updatePlaybackUi() {
    // The seek bar is looked up again each time, because onStop drops the reference. It is enabled
    // only while the service plays this playlist, with its maximum set to the track duration.
    progressBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressBar != null) {
      int trackProgress = -1;
      int trackDuration = -1;
      if (audioService != null && isPlayingThisPlaylist()) {
        progressBar.setEnabled(true);
        if (audioService.hasTrack() == true) {
          progressBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          trackProgress = audioService.getPosition();
          // A position or duration of -1 is treated as unknown and shown as 0:00; otherwise
          // TimeFormatter turns milliseconds into text.
          if (trackProgress != -1) {
            progressBar.setProgress(trackProgress);
            setCurrentTime(TimeFormatter.format(trackProgress));
          } else {
            progressBar.setProgress(0);
            setCurrentTime("0:00");
          }
          trackDuration = audioService.getDuration();
          if (trackDuration != -1)
            setTotalTime(TimeFormatter.format(trackDuration));
          else
            setTotalTime("0:00");
          // While playing, progressUpdater is scheduled one second later and keeps rescheduling
          // itself.
          if (audioService.isPlaying())
            progressBar.postDelayed(progressUpdater, 1000L);
        } else {
          progressBar.setProgress(0);
        }
        // A fresh listener replaces any earlier one on every call. Only user drags seek, and only
        // while the service still plays this playlist; programmatic updates are ignored by the
        // fromUser check.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser == false) {
              return;
            }
            if (audioService != null) {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            return;
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            return;
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        progressBar.setEnabled(false);
      }
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Ends the update loop when the service or seek bar is gone, and reschedules itself every
      // second only while the service reports playing.
      if (audioService == null)
        return;
      if (progressBar == null)
        return;
      int trackProgress = audioService.getPosition();
      if (trackProgress != -1) {
        progressBar.setProgress(trackProgress);
        setCurrentTime(TimeFormatter.format(trackProgress));
      } else {
        progressBar.setProgress(trackProgress);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying())
        progressBar.postDelayed(progressUpdater, 1000L);
    }
  };

  private void expandPlaylist() {
    // An empty playlist with the shared key and current modes is placed in the manager's static
    // slot. The intent names the resource arrays and target file and asks the manager to save
    // after expanding. Completion arrives as PLAYLIST_EXPANDED or an ERROR status, which stop the
    // spinner.
    Intent expandIntent = new Intent(
        "com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio119886_PlaylistManager.class
    );
    Playlist.RepeatMode repeatMode = getRepeatMode();
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio119886/playlist_575876_580972_119886";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = shuffleMode;
    builder.repeatMode = repeatMode;
    builder.ownerClassName = getClass().getName();
    Playlist tmpPlaylist = builder.build();
    Audio119886_PlaylistManager.setCurrentPlaylist(tmpPlaylist);
    expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119886_track_files);
    expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119886_track_titles);
    expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119886_track_descriptions);
    expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119886_track_types);
    expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME", "Audio119886_playlist.json");
    expandIntent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  private void startRefreshAnimation() {
    // Without a refresh menu item yet, the request is remembered in showRefreshProgress and
    // started by onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      showRefreshProgress = false;
    }
    else
      showRefreshProgress = true;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    showRefreshProgress = false;
  }

  private void refreshTrackList() {
    if (trackList == null)
      return;
    // The adapter is created once, with this activity as its three listeners; later calls only
    // swap the playlist in.
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119886));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    // Each new playlist triggers a cache sync, then the list scrolls back to the row saved by
    // savePosition.
    startCacheSync();
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int trackIndex = prefs.getInt("listIndex", 0);
      if (listLayoutManager != null)
        listLayoutManager.scrollToPosition(trackIndex);
    }
    if (playlist != null && audioService != null) {
      // Autoplay fires only if the service is stopped, or paused on a different playlist, so it
      // never interrupts this playlist's playback. autoPlayTrack is consumed even when it did not
      // play; autoPlayFirst is cleared only after it has been evaluated.
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoPlayFirst == true) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      else
        return;
      autoPlayFirst = false;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      boolean samePlaylists = false;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if ("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service has no playlist or plays the
        // old one. Such a service is then moved onto the new playlist.
        samePlaylists = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist) == true)
        ) ? true : false;
        // read repeat mode (before loading new playlist)
        repeatMode = getRepeatMode();
        // read shuffle mode (before loading new playlist)
        shuffleMode = getShuffleMode();
        // get playlist that was loaded
        Playlist newPlaylist = Audio119886_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          transferPlaybackState(playlist);
          refreshTrackList();
          updateModeIndicators();
          // A freshly loaded playlist is written back at once.
          savePlaylist();
          if (samePlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is expanded from resources instead.
        expandPlaylist();
      } else if ("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        samePlaylists = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist) == true)
        ) ? true : false;
        // read repeat mode
        repeatMode = getRepeatMode();
        // read shuffle mode
        shuffleMode = getShuffleMode();
        // get playlist that was expanded
        Playlist newPlaylist = Audio119886_PlaylistManager.getCurrentPlaylist();
        // Same swap as for a load, but without saving here, because expandPlaylist asked the
        // manager to save after expanding. The spinner stops whether or not a playlist arrived.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          transferPlaybackState(playlist);
          refreshTrackList();
          updateModeIndicators();
          if (samePlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      } else if ("com.melnetra.baltimore98rockapp.Audio119886.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status string must name a PlaylistStatus constant, since valueOf throws otherwise.
          // Only an expansion error stops the spinner.
          PlaylistStatus stat = PlaylistStatus.valueOf(status);
          switch (stat) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;

            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Both ringtone results are received and ignored here.
      if ("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      } else if ("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored while the service plays another playlist, so this screen reflects
      // only its own tracks.
      if (isPlayingThisPlaylist() == false)
        return;
      if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
        String stateChanged = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
        intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
        // The STATE extra is the name of an AudioService.PlaybackState constant.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChanged);
        switch (state) {
          // Preparing shows the pause button and new title and resets progress. Playing runs a
          // full UI refresh, which restarts the progress loop. Paused starts the blink. Stopped
          // zeroes progress and clears the title unless it already shows no_track.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (progressBar != null)
              progressBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          case Stopped:
            if (progressBar == null)
              progressBar = (SeekBar) findViewById(R.id.seekbar);
            if (progressBar != null)
              progressBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
              setTrackTitle("");
            break;

          default:
            break;
        }
        // After any state change the rows are redrawn, so their playing or paused marks follow the
        // service.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. While stopped, any other text is blanked unless
        // the no_track text is already on screen.
        if (trackTitle == null || trackTitle.length() == 0)
          trackTitle = getString(R.string.no_track);
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && statusText.equals(getString(R.string.no_track)) == false)
          trackTitle = "";
        setTrackTitle(trackTitle);
      } else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar and time only when the seek bar is currently held.
        if (progressBar != null) {
          int seekPosition = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
        return;
      } else if ("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      } else if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
        // Playback errors replace the title line with the error message.
        String trackTitle = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
        if (trackTitle != null)
          setTrackTitle(trackTitle);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // the rows' cache records are checked once both the cache service and the playlist are there
  private void startCacheSync() {
    // Runs only when both the cache service and a playlist exist; it is called from the cache
    // connection and from refreshTrackList, so whichever arrives second starts the sync.
    if (audioCacheService != null && playlist != null) {
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  // reconciles the cache states of the playlist items with the files on disk and the player
  final class CacheSyncTask extends PlaylistSnapshotTask {
    Audio119886 activity;

    @Override
    protected void onPreExecute() {
      // The snapshot of the playlist items and service state is taken on the UI thread before
      // doInBackground, which then works only on that snapshot.
      takeSnapshot(activity.playlist, activity.audioService);
    }

    @Override
    final protected void onCancelled() {
    }

    @Override
    final protected void onPostExecute(Object result) {
      // A true result redraws the rows, unless the task was cancelled meanwhile.
      boolean refreshList = result != null ? (Boolean) result : false;
      if (isCancelled() == false) {
        if (refreshList == true && activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    final protected Object doInBackground(Object[] params) {
      boolean refreshList = false;
      if (items != null && activity.audioCacheService != null) {
        boolean allowCaching = NetworkUtils.isCachingAllowed();
        boolean allowDownloading = NetworkUtils.isAvailable();
        if (hasService) {
          boolean isPlayingPlaylist = serviceSameList;
          AudioItem currentItem = isPlayingPlaylist ? serviceCurrentItem : AudioItem.empty();
          int playlistTrackCount = items.length;
          for (int j = 0; j < playlistTrackCount && isCancelled() == false; j++) {
            AudioItem item = items[j];
            if (item == null)
              continue;
            String uri = item.uri;
            boolean currentItemIsPlaying = item.matches(currentItem);
            AudioCacheService acs = activity.audioCacheService;
            if (acs.hasEntry(uri) == true) {
              CacheItem cacheItem = acs.getCacheItem(uri);
              // A cached entry whose file is gone, or with caching disallowed, loses its cached
              // flag. A DOWNLOADED entry becomes cached when its file exists and NONE otherwise.
              // For example, downloaded with caching off gives NONE.
              if (cacheItem.cached) {
                boolean cachedFileIsValid = allowCaching && activity.cachedFileExists(cacheItem.path);
                if (cachedFileIsValid == false) {
                  acs.setItemFlag(uri, false);
                  refreshList = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean cachedFileIsValid = allowCaching && activity.cachedFileExists(cacheItem.path);
                if (cachedFileIsValid) {
                  acs.setItemFlag(uri, true);
                } else {
                  acs.setStatus(uri, CacheItem.CacheState.NONE);
                }
                refreshList = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued items restart downloading only when downloading is allowed and the item is
              // cacheable and not live.
              if (allowDownloading == true && state == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && item.source.isLive() == false)
                  activity.audioCacheService.downloadFile(item.uri);
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (isPlayingPlaylist == false || currentItemIsPlaying == false)) {
                acs.setStatus(uri, CacheItem.CacheState.STOPPED);
                refreshList = true;
              }
            }
            // The service's current track on this playlist is marked STREAMING or PLAYING while
            // playing, and PAUSED while paused; in any other state it is skipped without forcing a
            // redraw.
            if (isPlayingPlaylist == true && currentItemIsPlaying == true) {
              if (servicePlaying) {
                if (serviceStreaming == true) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
              }
              else if (servicePaused == true) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              }
              else
                continue;
              refreshList = true;
            }
          }
        } else {
          // Without a service, only the cached and DOWNLOADED checks run; entries in any other
          // state are left as they are.
          int playlistTrackCount = items.length;
          for (int j = 0; j < playlistTrackCount && isCancelled() == false; j++) {
            AudioItem item = items[j];
            if (item == null)
              continue;
            String uri = item.uri;
            AudioCacheService acs = activity.audioCacheService;
            if (acs.hasEntry(uri) == true) {
              CacheItem cacheItem = acs.getCacheItem(uri);
              if (cacheItem.cached) {
                if (allowCaching && activity.cachedFileExists(cacheItem.path))
                  continue;
                acs.setItemFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (allowCaching && activity.cachedFileExists(cacheItem.path)) {
                  acs.setItemFlag(uri, true);
                } else {
                  acs.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              refreshList = true;
            }
          }
        }
      } else if (items != null) {
        AudioCacheService acs = activity.audioCacheService;
      }
      // The Boolean is handed to onPostExecute, which decides whether the rows are redrawn.
      return new Boolean(refreshList);
    }
  }
}
