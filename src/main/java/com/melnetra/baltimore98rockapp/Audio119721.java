/*
 * Screen that lists one playlist of audio tracks and drives playback from it, with play, pause,
 * previous and next buttons, a seek bar, shuffle and repeat toggles, and per-track context actions
 * for sound settings, sharing, track info and cached downloads. Playback runs in AudioService and
 * file caching in AudioCacheService; both are bound in onStart through ServiceConnections and
 * unbound in onStop, and their local broadcasts update the controls. Audio119721_PlaylistManager
 * loads, expands and saves the playlist and answers through broadcasts to PlaylistManagerReceiver,
 * which replaces the shared playlist field and hands it on to the service. Shuffle and repeat
 * modes are kept in shared preferences and copied into both the local and the service playlist.
 * Track info is fetched by background tasks started from onPrepareDialog, and CacheSyncTask checks
 * cache records against files and playback state after each list refresh.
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

import com.melnetra.baltimore98rockapp.CacheItem.CacheState;
import com.melnetra.baltimore98rockapp.Playlist.PlaylistSource;
import com.melnetra.baltimore98rockapp.Playlist.RepeatMode;
import com.melnetra.baltimore98rockapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The adapter and the control buttons report row clicks, context menus and button clicks back to
 * this activity through the three listener interfaces it implements.
 */
public class Audio119721 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: 2 shows the finished
	 * info dialog and 3 shows the spinner while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the switch keys in
	 * requestSetSound and onRequestPermissionsResult, so each code stands for one ringtone type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen, checked in onActivityResult to retry the
	 * pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids pick the action, while each menu item's id carries the playlist
	 * position of the row it was opened on.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_AUDIO_ITEM_INFO = 6;
	/**
	 * Groups 11 to 19 are handled in the nested switch of onContextItemSelected.
	 */
	private static final int MENU_GROUP_ADD_TO_QUEUE_PLAY_NEXT = 11;
	private static final int MENU_GROUP_ADD_TO_QUEUE_DOWNLOAD = 12;
	private static final int MENU_GROUP_ADD_TO_QUEUE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ADD_TO_QUEUE_PLAY = 14;
	private static final int MENU_GROUP_ADD_TO_QUEUE_LIVE_STREAM = 15;
	private static final int MENU_GROUP_CONTROL_PAUSE = 16;
	private static final int MENU_GROUP_CONTROL_STOP = 17;
	private static final int MENU_GROUP_CONTROL_RESET = 18;
	private static final int MENU_GROUP_ADD_TO_QUEUE_DELETE_CACHED_FILE = 19;

	/**
	 * File name that the playlist manager uses for loading, saving and expanding this screen's
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio119721_playlist.json";
	/**
	 * Key given to every playlist this screen builds, so it can be recognised again as the same
	 * list.
	 */
	private static final String PLAYLIST_ID = "Audio119721/playlist_575876_580972_119721";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Set once the player connection is made and cleared in onDestroy; most player actions are
	 * skipped while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks whether the cache service binding is live; it is set in the cache connection and
	 * cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheManager audioCacheManager;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The info dialog's contents live in these fields rather than only in the view, so they can be
	 * saved and restored with the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch was asked for, and it is saved as a
	 * parcelable so a recreated screen can show the spinner again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Index into AppLabels, looked up once in onCreate; the label it gives is the share text when
	 * no track text exists.
	 */
	int labelIndex = -1;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty, so isNewHtml can skip fetching
	 * it again; it is kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to build the list; only then are the
	 * load, refresh, expand and save paths used.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; autoPlayTrack
	 * takes precedence when it is set.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu is not built yet or has no refresh item;
	 * startProgress and stopProgress expand and collapse it.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when startProgress runs before the refresh item exists, so onCreateOptionsMenu can start
	 * the spinner once the item is there.
	 */
	private boolean progressPending;

	/**
	 * Whether the options menu keeps the refresh item; it is true only for an expandable playlist.
	 */
	private boolean refreshPending;
	/**
	 * True while the info dialog is meant to be visible; its OK and cancel handlers clear it, and
	 * onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows; it may be swapped for the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	@SuppressWarnings("unused")

	private static boolean verbose = true;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Pending set-sound request kept across the permission and settings dialogs; -1 in both fields
	 * means no request is waiting.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colours until applyToolbarColors replaces them from the toolbar theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * bindRequested stops onStart from binding a second time while a bind started by playTrack or
	 * a prior onStart is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private int toolbarColor;
	/**
	 * Switches for which context menu entries and the share action are offered;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Last text put in the title view; it is saved across recreation and compared with the
	 * no-track text when playback stops.
	 */
	private String statusText;
	private boolean blinkOn = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent, -1 when none; the first of the player connection or
	 * refreshList that has both playlist and service plays it and resets it.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object, which is read once here.
			audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Brings the seek bar, times and buttons in line with what the service is already
			// doing.
			updateSeekBar();
			// Playback left paused by another screen or an earlier visit makes the current time
			// flash again.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null ) {
					blinker.start();

				}
			}
			// Both the playlist and the service must exist; if the playlist is still loading,
			// PlaylistManagerReceiver does this work later.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no tracks gets this list without starting playback, so next and
				// previous have something to act on.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, the screen takes the
					// service's instance so row states and current index follow the service.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// A track requested by the launching intent wins over the generic autoplay
				// request, and both flags are cleared so the request runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// The indicators read the modes from preferences, which stay valid even if the
			// service's playlist has other modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Cache service connection; the cache sync can only start after this connects, since the task
	 * reads the cache records through it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// selectFile and then loadAndMerge run before the first sync, so the sync sees the
			// records merged from this screen's cache file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio119721_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheManager = null;
		}
	};
	/**
	 * Each run flips the current-time view between visible and hidden, making the time flash while
	 * playback is paused; callers make it visible again after stopping it.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and time label and posts itself again after
	 * 1000 ms only while the service is playing, so polling stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then any of artist, album and year in parentheses with
	 * commas, then the uri for shareable items. Example: title "Song", artist "A", no album, year
	 * "1998" gives "Song (A, 1998)". With no title the uri alone is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				text = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (audioItem.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The request is stored first so the rationale dialog and the permission callback can finish
	 * it later.
	 */
	private void requestSetSound(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// Without storage write permission, a rationale dialog or the system request runs first,
		// and onRequestPermissionsResult completes the action with the same request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog asks for permission on OK; cancel, negative or dismissal drop
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio119721.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already granted the request code maps straight to a ringtone type: 1
			// to ringtone, 2 to notification, 3 to alarm.
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished here, so the stored code and index are reset.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to load the saved file; maxAgeMillis bounds how old a
		// saved file it may accept, and PlaylistManagerReceiver handles the loaded or not-loaded
		// broadcast that follows.
		Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.action.LOAD", null,
				this, Audio119721_PlaylistManager.class);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem audioItem,
							   final StreamMetadata streamMetadata, final TrackInfo tags) {
		// Clearing the task and pending item first means a later cancel of the spinner finds no
		// task to cancel, and no fetch is saved as pending.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (mainHandler != null) {
			// The work is posted to the main handler because it changes dialogs and fields from
			// inside the fetch callbacks.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String infoText = "";
					String newLine = System.getProperty("line.separator");
					// Stream status lines are added only for real metadata; the empty instance
					// marks a failed or skipped fetch.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						if (streamMetadata.getSongTitle().length() > 0) {
							// Example: title "Radio" and song "Tune" give "Radio", two line
							// breaks, then "Tune".
							trackInfoTitle += newLine + newLine + streamMetadata.getSongTitle();
						}
						// online equal to 0 selects the offline status text, any other value the
						// online text.
						infoText = getString(streamMetadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						infoText += newLine +
								getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year come from the file's tags, or are reset so values from
					// an earlier track do not show in this dialog.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = audioItem.description;
					// A new dialog starts scrolled to the top; only a restored dialog keeps its
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode resets the icon and uses the inactive colour, and shuffle keeps the icon and
	 * uses the active colour. Any other mode sets both at once and returns before the shared
	 * colour line.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int activeColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					activeColor = inactiveColor;
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					activeColor = this.activeColor;
					break;
				default:
					activeColor = inactiveColor;
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is set on both playlists, and each is shuffled when shuffle is turned on.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					// When the service holds the same order as the local list, as after the
					// connection adopts the service's instance, it is not shuffled a second time.
					if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
						currentPlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored under PLAYLIST_MODE and read back by getShuffleMode; commit writes it
		// before the method returns.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Off and one-track use the plain and repeat-one icons, and all-tracks uses the plain icon
	 * with the active colour; any other mode resets to the inactive colour and returns early.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int activeColor;
			switch (repeatMode) {
				case OFF:
					activeColor = inactiveColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					activeColor = this.activeColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					activeColor = this.activeColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					activeColor = inactiveColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its own setter, the local list by field; the mode is
	 * then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * One listener serves both buttons, and the handlers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only while playing and the service holds this list; otherwise play shows, so a
	 * track of another list never turns this screen's button into pause.
	 */
	private void updatePlayControls(boolean playing) {
		boolean playingCurrentPlaylist = (playing && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the given string through the cache service's getItemPath and checks that the file
	 * exists; it is false with no service or an empty or null string.
	 */
	private boolean isCacheFileReady(String uri) {
		if (audioCacheService != null) {
			if (uri != null && uri.length() > 0) {
				if (new File(audioCacheService.getItemPath(uri)).exists()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isNewHtml(String htmlToCompare) {
		boolean isNewHtml;
		// Example: after the fetch for uri "s" came back empty, lastBadHtml is "s", so a second
		// request for "s" yields false and the empty metadata is shown without a new fetch.
		isNewHtml = htmlToCompare != null && !htmlToCompare.equals(lastBadHtml);
		return isNewHtml;
	}

	/**
	 * Stores the request, then on OK opens the system screen that lets this package write
	 * settings; onActivityResult retries the request if the permission was given.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	// Hands the freshly loaded playlist to the service, carrying over the current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens; if the service holds no playlist,
		// the new one is handed over without merging.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareMerge runs before the comparisons below.
				Playlist.prepareMerge();
				// When the service's list equals the current one, only the playback state is
				// copied below; a different playlist makes the method return and leaves the
				// service alone.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item being played;
					// otherwise the item is looked up in the new list, first by item and then by
					// uri. Example: the playing track sat at index 3 and is at 5 in the new list,
					// so the new list's current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows can show the right state
				// for the current track.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast object is reused so a rapid run of messages replaces the text instead of queuing
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int textColor) {
		// -1 means no colour was given, so the primary colour of the toolbar theme is used when
		// that theme attribute is set.
		if (textColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		// The inactive colour starts equal to the active one and, when the theme is set, is
		// replaced by the theme's secondary colour.
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), activeColor);
		}
		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start inactive, and the update methods recolour them
		// once the modes are known.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Setting a sound needs, in order: mounted storage, a playlist, a valid index, a track
		// that is not live, and a phone for ringtones; each failure shows its own toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.source.isLive()) {
						if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The item, the playlist folder and the ringtone type go to
							// SetRingtoneService, whose results come back as the broadcasts
							// SetRingtoneReceiver is registered for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}

	private void playTrack(int trackIndex) {
		// The local current index moves first, so the list highlights the chosen row even if no
		// service is bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter; without an adapter or an item at that position
		// nothing plays.
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				// The service is given this list with autoplay off, then told by intent to play
				// the given index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes updateSeekBar fetch the view again and take
				// the service's now-playing text, since it sets the title only when the view is
				// null.
				trackTitleView = null;
				// Binding with the play intent is only needed when no connection is live;
				// otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText even when no title view exists, so it can be saved and
		// checked later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager to build the list from the track resource arrays; the template
		// playlist with key, modes and owner is handed over through a static setter before the
		// service starts.
		Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio119721_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_ID;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio119721_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119721_track_files);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119721_track_titles);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119721_track_descriptions);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119721_track_types);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager is asked to save after expanding, which is why the expanded broadcast
		// handler does not call savePlaylist.
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startProgress();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls only give it the new playlist so scroll
		// and row views are kept.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio119721));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Each refresh runs a cache sync so row cache states match the new playlist.
		startCacheSync();
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Scroll goes back to the first fully visible row saved by savePreferences, 0 when
			// none was saved.
			int idx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}
		if (playlist != null && audioService != null) {
			// A requested track only starts if the service is idle or is paused on a
			// different playlist, so ongoing playback of this list is not restarted.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request there is nothing to play, and the flag is already
				// false.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in a named shared file, apart from getPreferences(0) which holds the
	 * list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			// The stored name is turned back into an enum, defaulting to OFF when unset; valueOf
			// throws IllegalArgumentException for a name that matches no constant.
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(mode);
		}
		// The playlist, service and OFF fallbacks apply only when the preferences object is null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			// Same rule as repeat mode: stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL.
			String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePreferences() {
		// Nothing is written until the layout manager exists, so an early pause keeps the old
		// values.
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in a list shorter than one row, so 0
			// is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playlist's state and current index are stored next to the scroll
						// position.
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped; false without a service or a playlist.
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return false;
	}

	private boolean canWriteSettings() {
		// Write-settings permission exists from API 23; older versions count as always allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean b = Settings.System.canWrite(this);
			return b;
		}
		return true;
	}

	private boolean hasPhone() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
		TelephonyManager manager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	private void startProgress() {
		// Expanding the refresh item's action view shows the progress; when the menu is not built
		// yet the request waits in progressPending.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopProgress() {
		// Clears the pending flag as well, so a menu built later does not start a stale spinner.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Seeking works only while the service holds this list; otherwise the bar is disabled
			// so it cannot move another list's track.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The bar's range is the track duration, so progress values are the same units
					// the service reports and takes in seekTo.
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					duration = audioService.getDuration();
					// -1 marks an unknown duration, shown as 0:00.
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					// Starts the 1000 ms polling loop only during playback; the playing broadcast
					// calls this method again to restart it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
						// Only user drags seek, since setProgress from polling also fires this
						// listener; the label follows the drag even when the service holds another
						// list.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(seekPosition);
							}
							setTimeCurrent(TimeFormatter.format(seekPosition));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through its static setter before the save service
		// starts, since the intent carries only the file name.
		Intent intent = new Intent("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.action.SAVE", null,
				this, Audio119721_PlaylistManager.class);
		intent.putExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Audio119721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		int menuItemId;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				// The info entry and the track title as header appear only when the row has an
				// item; the other entries are added either way.
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menuItemId = R.string.audio_context_menu_track_info;
					menu.add(MENU_GROUP_AUDIO_ITEM_INFO, position, 0, menuItemId);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption) {
					// The ringtone entry is hidden on devices without telephony, matching the
					// check in setRingtone.
					if (hasPhone()) {
						menuItemId = R.string.audio_context_menu_ringtone;
						menu.add(MENU_GROUP_SET_RINGTONE, position, 0, menuItemId);
					}
				}
				if (showNotificationOption) {
					menuItemId = R.string.audio_context_menu_notification_sound;
					menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, menuItemId);
				}
				if (showAlarmOption) {
					menuItemId = R.string.audio_context_menu_alarm_sound;
					menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, menuItemId);
				}
				if (showShareOption) {
					menuItemId = R.string.audio_context_menu_share;
					menu.add(MENU_GROUP_SHARE, position, 0, menuItemId);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119721_activity_title);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestSetSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int resId;
		if (v != null) {
			Intent intent;
			resId = v.getId();
			if (resId == R.id.play) {
				if (audioService != null) {
					// Play hands this list to the service and starts the local current index, or
					// index 0 with no playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else {
				if (resId == R.id.prev) {
					// When the service holds this list, previous and next go to the service;
					// otherwise only the local selection moves and the rows are redrawn.
					if (isCurrentPlaylistPlaying()) {
						intent = new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}
					}
				} else if (resId == R.id.next) {
					if (isCurrentPlaylistPlaying()) {
						intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}
					}
				} else if (resId == R.id.indicator_shuffle) {
					// Shuffle toggles between sequential and shuffle and confirms the new mode
					// with a toast.
					ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						shuffleMode = ShuffleMode.SHUFFLE;
						setShuffleMode(shuffleMode,
								getString(R.string.audio_shuffle_is_on));
					} else {
						shuffleMode = ShuffleMode.SEQUENTIAL;
						setShuffleMode(shuffleMode,
								getString(R.string.audio_shuffle_is_off));
					}
				} else if (resId == R.id.indicator_repeat) {
					RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					switch (repeatMode) {
						case OFF:
							repeatMode = RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							repeatMode = RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int resId;
		Intent intent;
		int groupId;
		int id = menuItem.getItemId();
		if (id != -1) {
			groupId = menuItem.getGroupId();
			if (groupId != MENU_GROUP_AUDIO_ITEM_INFO) {
				switch (groupId) {
					case MENU_GROUP_SET_ALARM_SOUND:
						if (showAlarmOption) {
							// With write-settings permission the request goes on to the storage
							// permission check; otherwise the user is first sent to the settings
							// screen and the request is kept for onActivityResult.
							if (canWriteSettings()) {
								requestSetSound(REQUEST_CODE_SET_ALARM_SOUND, id);
							} else {
								requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, id);
								return true;
							}
						}
						break;
					case MENU_GROUP_SET_NOTIFICATION_SOUND:
						if (showNotificationOption) {
							if (canWriteSettings()) {
								requestSetSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, id);
							} else {
								requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, id);
								return true;
							}
						}
						break;
					case MENU_GROUP_SET_RINGTONE:
						if (showRingtoneOption) {
							if (canWriteSettings()) {
								requestSetSound(REQUEST_CODE_SET_RINGTONE, id);
							} else {
								requestWriteSettings(REQUEST_CODE_SET_RINGTONE, id);
								return true;
							}
						}
						break;
					case MENU_GROUP_SHARE:
						if (showShareOption) {
							intent = null;
							if (playlist != null) {
								AudioItem item = playlist.getItem(id);
								if (item != null) {
									String message = getNowPlayingText(item);
									// The text is built from the selected row's item, not from the
									// playing track; the app label wording is the fallback for an
									// empty text.
									if (message.length() == 0) {
										message = getString(R.string.listening_to,
												AppLabels.getLabel(this, labelIndex));

									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								} else {
									resId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
								}
							} else {
								resId = R.string.error_no_playlist;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							case MENU_GROUP_ADD_TO_QUEUE_PLAY_NEXT:
								if (playlist != null) {
									AudioItem item = playlist.getItem(id);
									if (item != null) {
										if (item.isCacheable() && !item.source.isLive()) {
											// Builds a pending play request that the cache service
											// fires once the download ends, carrying the track
											// index, playlist id, manager prefix and title.
											int playAfterDownloadRequestCode = IdGenerator.next();
											Playlist playlist1 = playlist;
											String title = item.title;
											Intent playAfterDownloadIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.PLAY",
													null, this, AudioService.class);
											playAfterDownloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TRACK_INDEX", id);
											playAfterDownloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
											if (playlist1 != null) {
												playAfterDownloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID", playlist1.id);
											}
											playAfterDownloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
													Audio119721_PlaylistManager.getActionPrefix());
											if (title != null && !title.isEmpty()) {
												playAfterDownloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.TITLE", title);
											}
											// A pending load intent for the saved playlist goes
											// along too, so the service can reload this list
											// before playing; each pending intent gets a new
											// IdGenerator request code so it does not replace an
											// earlier one.
											Intent loadPlaylistIntent = Audio119721_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
											playAfterDownloadIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
													PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
											PendingIntent playAfterDownloadPendingIntent =
													PendingIntent.getService(this, playAfterDownloadRequestCode, playAfterDownloadIntent, 0);
											if (playAfterDownloadPendingIntent != null) {
												// A bound cache service takes the download directly;
												// otherwise the same request is sent as a DOWNLOAD
												// intent with autoplay set.
												if (audioCacheService != null) {
													audioCacheService.startDownload(item.uri, false, true, playAfterDownloadPendingIntent);
												} else {
													intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(), AudioCacheService.class);
													intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
													intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", true);
													intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT", playAfterDownloadPendingIntent);
													startService(intent);
												}
											} else {
												Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
												return true;
											}
										}
									}
								}
								break;
							case MENU_GROUP_ADD_TO_QUEUE_DOWNLOAD:
								if (playlist != null) {
									AudioItem item = playlist.getItem(id);
									if (item != null) {
										// Only cacheable, non-live tracks are downloaded; other
										// rows fall through to the shared return at the end.
										if (item.isCacheable() && !item.source.isLive()) {
											if (audioCacheService != null) {
												audioCacheService.downloadFile(item.uri);
												return true;
											} else {
												intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class);
												intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
												intent.putExtra("com.melnetra.baltimore98rockapp.extra.AUTOPLAY", false);
												startService(intent);
												return true;
											}
										}
									}
								}
								break;
							case MENU_GROUP_ADD_TO_QUEUE_CANCEL_DOWNLOAD:
								if (playlist != null) {
									if (audioCacheService != null) {
										AudioItem item = playlist.getItem(id);
										if (item != null) {
											audioCacheService.cancelDownload(item.uri);
											return true;
										}
									}
								}
								break;
							case MENU_GROUP_ADD_TO_QUEUE_PLAY:
							case MENU_GROUP_ADD_TO_QUEUE_LIVE_STREAM:
								playTrack(id);
								break;
							case MENU_GROUP_CONTROL_PAUSE:
								// Pause and stop act only when the row is the current track of the
								// list the service holds, so another list's playback is left
								// alone.
								if (audioService != null &&
										playlist != null) {
									boolean currentPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(id);
									if (currentPlaylistSelected) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										intent = new Intent(audioService.getPauseAction(), null,
												this, audioService.getClass());
										startService(intent);
										return true;
									}
								}
								break;
							case MENU_GROUP_CONTROL_STOP:
								if (audioService != null &&
										playlist != null) {
									boolean currentPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(id);
									if (currentPlaylistSelected) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										intent = new Intent(audioService.getStopAction(), null,
												this, audioService.getClass());
										startService(intent);
										return true;
									}
								}
								break;
							case MENU_GROUP_CONTROL_RESET:
								if (audioService != null &&
										playlist != null) {
									boolean currentPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(id);
									boolean changed = false;
									// Reset rewinds the playing track and clears its stored
									// progress; for other rows only the stored progress is
									// cleared, which needs the cache service.
									if (currentPlaylistSelected) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(id), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getUri(id), 0);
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
							case MENU_GROUP_ADD_TO_QUEUE_DELETE_CACHED_FILE:
								if (playlist != null) {
									AudioItem item = playlist.getItem(id);
									if (item != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(item.uri);
											return true;
										} else {
											intent = new Intent("com.melnetra.baltimore98rockapp.AudioCache.action.DELETE", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.melnetra.baltimore98rockapp.extra.FROM_URI", item.uri);
											startService(intent);
											return true;
										}
									}
								}
								break;
							// Unknown groups go to the superclass; every handled group in this
							// switch ends at the shared return below.
							default:
								return super.onContextItemSelected(menuItem);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else {
				if (playlist != null) {
					// The item is recorded and the spinner dialog shown; onPrepareDialog starts
					// the actual fetch for this item.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.source.isLive();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The music controls come from a view stub, and -1 as inflated id keeps the inflated
		// layout's own id so the button lookups below find their views.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio119721_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		// The recycler view is used without a null check, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelIndex == -1) {
			labelIndex = AppLabels.getLabelId(this);
		}
		boolean startProgressWhenServiceReady = false;
		// A restored instance brings back the info dialog fields, the spinner and refresh flags
		// and the last title text.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch pending at save time means the spinner dialog comes back, and the playlist
			// is then loaded with no age limit.
			startProgressWhenServiceReady = (gettingTrackInfo != null);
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay track is read only on a fresh start, so recreating the screen does not
		// replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// With no load in progress, an expandable playlist is loaded through the manager and a
		// fixed one is built from resources here and shown at once.
		if (!Audio119721_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119721_track_types,
					R.array.Audio119721_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A fresh start accepts a saved playlist up to a day old; a restored dialog forces a reload.
				long maxAgeMillis = 0;
				if (!showingTrackInfo) {
					if (!startProgressWhenServiceReady) {
						maxAgeMillis = TimeUnit.DAYS.toMillis(1);
					}
				}
				// The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_ID;
				builder = builder.fromResources(this,
						R.array.Audio119721_track_files,
						R.array.Audio119721_track_titles,
						R.array.Audio119721_track_descriptions,
						R.array.Audio119721_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// A load is already running, so this screen waits for its broadcast and shows the
			// spinner if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119721_track_types,
						R.array.Audio119721_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio119721_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The rotation at creation is stored in lastRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
		// real ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		ProgressDialog progressDialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog can fill it each time the dialog is shown
				// and onSaveInstanceState can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running fetch and clears the pending
						// item so it is not saved.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon, or removed when disabled.
		if (showShareAction) {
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
		// Only an expandable playlist keeps the refresh item; a spinner asked for before the menu
		// existed starts now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled before the service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		handled = true;
		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// restore it afterwards.
				handled = true;
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String message = "";
				// Share text comes from the service's now-playing text unless it is the no-track
				// text, plus the uri for a shareable current item; without a track the local
				// current item is used, and the app label is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String streamText = audioService.getNowPlayingText();
					if (streamText != null && streamText.length() > 0 &&
							!streamText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, streamText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppLabels.getLabel(this, labelIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				// These return unhandled after changing the mode, so the superclass also sees the
				// selection.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (!(super.onOptionsItemSelected(menuItem))) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are saved on every pause, so they are current if the
		// screen is not resumed.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, line and text are shown only when its value is non-empty
				// and hidden otherwise, so values of an earlier track never linger.
				if (showingTrackInfo && trackInfoView != null) {
					final TextView trackInfoTitleText = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleText != null) {
						trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					final View trackInfoArtistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					final View trackInfoArtistLine =
							trackInfoView.findViewById(R.id.artist_line);
					final TextView trackInfoArtistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistText != null) {
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if (trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if (trackInfoArtistText != null) {
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}
					final View trackInfoAlbumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					final View trackInfoAlbumLine =
							trackInfoView.findViewById(R.id.album_line);
					final TextView trackInfoAlbumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumText != null) {
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if (trackInfoAlbumText != null) {
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}
					final View trackInfoYearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					final View trackInfoYearLine =
							trackInfoView.findViewById(R.id.year_line);
					final TextView trackInfoYearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearText != null) {
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if (trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if (trackInfoYearText != null) {
							trackInfoYearText.setVisibility(View.GONE);
						}
					}
					final View trackInfoStreamHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					final View trackInfoStreamLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView trackInfoStreamText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoStreamHeading != null) {
							trackInfoStreamHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoStreamLine != null) {
							trackInfoStreamLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoStreamText != null) {
							trackInfoStreamText.setText(trackInfoShoutcast);
							trackInfoStreamText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoStreamHeading != null) {
							trackInfoStreamHeading.setVisibility(View.GONE);
						}
						if (trackInfoStreamLine != null) {
							trackInfoStreamLine.setVisibility(View.GONE);
						}
						if (trackInfoStreamText != null) {
							trackInfoStreamText.setVisibility(View.GONE);
						}
					}
					final View trackInfoDescriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					final View trackInfoDescriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					final TextView trackInfoDescriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionText != null) {
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a posted task so it runs after the
							// dialog is laid out, when the scroll view has its full height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							return;
						}
						return;
					}
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setVisibility(View.GONE);
						return;
					}
					return;
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Live streams get stream metadata unless the last fetch for the same uri came
				// back empty; assets are read through a file descriptor; other tracks are read by
				// uri.
				final AudioItem item = this.gettingTrackInfo;
				if (item != null) {
					if (item.source.isLive()) {
						if (isNewHtml(item.uri)) {
							this.gettingTrackInfo = item;
							TrackLoader.Listener handler = new TrackLoader.Listener() {
								@Override
								public void onLoaded(StreamMetadata streamMetadata) {
									// An empty result records the uri so isNewHtml skips it next
									// time.
									if (streamMetadata == StreamMetadata.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, streamMetadata, null);
								}
							};
							trackInfoTask = new TrackLoader(handler);
							trackInfoTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty(), null);
						}
					} else {
						this.gettingTrackInfo = item;
						final TrackInfoCallback handler = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, StreamMetadata.empty(), info);
							}
						};
						if (item.isAsset()) {
							trackInfoTask = new AssetMetadataTask(handler);
							try {
								String path = item.uri;
								// Assets are opened relative to the playlist folder when one is
								// set, for example folder "audio" and uri "a.mp3" give
								// "audio/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								final AssetFileDescriptor assetFileDescriptor =
										getAssets().openFd(path);
								trackInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
							} catch (IOException ioException) {
								ioException.printStackTrace();
								trackInfoTask = null;
								this.gettingTrackInfo = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// A failed open still calls the callback with null
											// info, so the dialog shows the title and description
											// without tags.
											handler.onTrackInfo(null);
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							trackInfoTask = new StreamInfoTask(handler);
							trackInfoTask.execute(new String[] {item.uri});
						}
					}
				} else if (mainHandler != null) {
					// Without a pending item, as when the screen is recreated after the fetch
					// ended, the spinner is removed at once.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenus check the entry matching the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final MenuItem shuffleModeCheckedItem =
						shuffleSubmenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeCheckedItem != null) {
					shuffleModeCheckedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatSubmenu = repeatModeMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				int resId;
				final MenuItem repeatModeCheckedItem;
				RepeatMode currentRepeatMode = getRepeatMode();
				resId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				repeatModeCheckedItem = repeatSubmenu.findItem(resId);
				if (repeatModeCheckedItem != null) {
					repeatModeCheckedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int trackIndex;
		int ringtoneType;
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = permissionTrackIndex;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(trackIndex, ringtoneType);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = permissionTrackIndex;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(trackIndex, ringtoneType);
				}
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = permissionTrackIndex;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(trackIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whether permission was granted or not.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen an expanded playlist is expanded again and a saved one reloaded
		// if it is no older than a day; other statuses leave the list as it is.
		PlaylistStatus status;
		if (playlistExpandable) {
			AdManager.refresh();
			status = Audio119721_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(TimeUnit.DAYS.toMillis(1));
				}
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
		// Marks that the instance is being kept over a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate; the dialog's scroll offset is read from the live view
		// only while the dialog is shown.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The player is bound with a START intent only when neither a live connection nor a
		// pending bind exists.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent playIntent = new Intent("com.melnetra.baltimore98rockapp.audio.action.START", null,
						this, AudioService.class);
				playIntent.putExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start; its connection runs the first cache sync.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered once per start and cleared in onStop, so the null checks make
		// them registered again on the next start.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Updates controls at once from any service already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio119721_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// A running cache sync is cancelled before the cache service is unbound, since the task
		// reads the service through the activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears bindRequested so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again and updateSeekBar retakes
		// the title.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
		// The blinker is restarted by the service connection on the next start if still paused.
		if (timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
		// -1 means no background colour; the text colour is passed on, with -1 there making
		// applyToolbarColors fall back to the theme.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets the audio_main layout as this screen's content view.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates this screen from the service's state, position, now-playing text and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String text;
			action = intent.getAction();
			// Broadcasts are ignored while the service holds a different playlist, so another
			// list's playback never changes these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
				intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE", 0);
				// The state extra is turned back into the service's enum by name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayControls(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no-track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
								break;
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// Paused keeps the last position and makes the time flash.
					case Paused:
						updatePlayControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						// Playing calls updateSeekBar, which sets the new duration and restarts
						// position polling.
						updateSeekBar();
						updatePlayControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
				}
				// Rows are redrawn on every state change so the current row shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int mSeekPosition = intent.getIntExtra("com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(mSeekPosition);
					setTimeCurrent(TimeFormatter.format(mSeekPosition));
				}
			} else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track message; a text arriving after a stop blanks
				// the title instead, unless it already shows the no-track message.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the error message when one is given.
				text = intent.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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
		/**
		 * Receives the playlist manager's load, expand, save and error broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSamePlaylist;
			String action = intent.getAction();
			if ("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				// Checked before the playlist is replaced, comparing the service's list with the
				// old one: the service is re-fed only if it had no list or already held this one.
				isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences and override those stored in the loaded playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio119721_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					setUpPlaylistFromManager(loadedPlaylist, repeatMode, shuffleMode);
					// The service's current track and state carry over into the new list before
					// rows are drawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right away.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused track of this list makes the time flash again after reload.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so one is built from the resources instead.
				expandPlaylist();
			} else if ("com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio119721_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Same steps as after a load, without saving, since the expand request asked
					// the manager to save.
					setUpPlaylistFromManager(loadedPlaylist, repeatMode, shuffleMode);
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopProgress();
			} else if (!"com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melnetra.baltimore98rockapp.Audio119721.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusString = intent.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
					// Of the error statuses only an expand error stops the spinner, because only
					// expansion started it.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}

		private void setUpPlaylistFromManager(Playlist loadedPlaylist, RepeatMode repeatMode, ShuffleMode shuffleMode) {
			// The loaded instance replaces the shared playlist field, then takes the modes from
			// preferences.
			playlist = loadedPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	// The rows' cache records are checked once both the cache service and the playlist are there.
	private void startCacheSync() {
		// Runs only once both the cache service and the playlist exist, so it is called from both
		// the cache connection and refreshList.
		if (audioCacheService != null && playlist != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Checks each row's cache record against its file and the network, and marks the service's
	 * current track with its playback state. The snapshot is taken on the main thread before the
	 * background loop reads it, and rows are redrawn only when a record changed.
	 */
	final class CacheSyncTask extends PlaylistSnapshotTask {
		/**
		 * Set by startCacheSync before execute; the task reads the activity's cache service and
		 * file checks through it.
		 */
		Audio119721 activity;

		@Override
		protected void onPreExecute() {
			takeSnapshot(activity.playlist, activity.audioService);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (items != null &&
					activity.audioCacheService != null) {
				// wifi holds whether caching is allowed now, and connected whether any network is
				// up; together they decide which records change.
				boolean wifi = NetworkUtils.isCachingAllowed();
				boolean connected = NetworkUtils.isAvailable();
				if (hasService) {
					// The current item counts only when the service plays this list; otherwise the
					// empty item matches no row.
					boolean playlistIsPlaying =
							serviceSameList;
					AudioItem currentItem =
							(playlistIsPlaying ?
									serviceCurrentItem :
									AudioItem.empty());
					int size = items.length;
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = items[i];
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A record marked cached loses the mark when caching is not
									// allowed now or its file is gone, for example a deleted file.
									if (!(wifi && activity.isCacheFileReady(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed |= true;
									}
								} else {
									// A downloaded record without the mark gains it if the file is
									// ready and caching is allowed; otherwise it goes back to NONE
									// so it can be fetched again.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										if (wifi && activity.isCacheFileReady(cacheItem.path)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheState.NONE);
										}
										changed |= true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued downloads start only when a network is up and the track
								// is cacheable and not live.
								if (connected && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheState.PLAYING ||
										state == CacheState.STREAMING)) {
									// A playing or streaming mark on any row other than the
									// service's current track is reset to STOPPED.
									if (!playlistIsPlaying || !isCurrentItem) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										changed |= true;
									}
								}
							}
							// The current track's record takes the live playback state: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (playlistIsPlaying && isCurrentItem) {
								if (servicePlaying) {
									if (serviceStreaming) {
										activity.audioCacheService.setStatus(
												uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(
												uri, CacheState.PLAYING);
									}
									changed |= true;
								} else if (servicePaused) {
									activity.audioCacheService.setStatus(
											uri, CacheState.PAUSED);
									changed |= true;
								}
							}
						}
					}
				} else {
					// Without a service only the file and network checks run; no playback states
					// are set.
					int size = items.length;
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = items[i];
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(wifi && activity.isCacheFileReady(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed |= true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										if (wifi && activity.isCacheFileReady(cacheItem.path)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheState.NONE);
										}
										changed |= true;
									}
								}
							}
						}
					}
				}
			}
			// The result is boxed, since doInBackground returns an Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changedValue = (Boolean) result;
			// Rows are redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changedValue) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
