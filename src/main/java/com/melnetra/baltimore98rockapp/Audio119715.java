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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Implements the row click and row context-menu callbacks of PlaylistAdapter; refreshList
 * registers this activity as both listeners when it creates the adapter.
 */
public class Audio119715 extends AndromoActivity
		implements android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119715_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions are dropped; any other position goes to playTrack, which marks it
		// current in the playlist even when the service is not yet bound.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		this.getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu,
			final int position) {
		// Each added entry carries its action in the group id (1 ringtone, 2 notification, 3
		// alarm, 4 share, 6 track info) and the row position in the item id, which
		// onContextItemSelected reads back. Nothing is added for a position the playlist rejects,
		// and the track-info entry needs a non-null item.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when hasTelephony passes, the same check
			// setSoundAs repeats before it starts the ringtone service.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * When true, the first track is played once both the service and the playlist are ready; the
	 * service connection and refreshList clear it after use.
	 */
	private boolean autoPlayFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it; saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is saved as NeedRefreshAction.
	 */
	private boolean needRefresh;
	private boolean retainingConfig;
	/**
	 * True when the playlist comes from the manager rather than straight from resources; it
	 * decides whether onStop saves and onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioService audioService;
	/**
	 * serviceBound is set by the playback connection callback; bindRequested stops onStart and
	 * playTrack from binding a second time while a bind is in flight. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheManager pendingCallback;
	/**
	 * Last text given to setTrackTitle; it is saved as StatusText and compared with the no_track
	 * string to decide whether a stop or a late now-playing text blanks the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The running cache sync, kept so onStop can cancel it; startCacheSync replaces it on every
	 * call.
	 */
	private CacheSyncTask syncTask;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;

	/**
	 * -1 until onCreate looks up the label id that share texts fall back to when no track text
	 * exists.
	 */
	int themeIndex = -1;

	private void applyThemeColors(final int paletteColor) {
		// -1 means no palette color: the primary color of the toolbar_theme attribute is used, or
		// the current activeColor is kept when that attribute does not resolve.
		if (paletteColor == -1) {
			final int themeResId;
			themeResId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.resolveTheme(this, themeResId));
			}
		} else {
			this.activeColor = paletteColor;
		}
		// inactiveColor starts as activeColor and is replaced by the theme's secondary color when
		// the attribute resolves; here it tints only the shuffle and repeat indicators.
		this.inactiveColor = this.activeColor;
		final int themeResId;
		themeResId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(this, themeResId), this.activeColor);
		}
		// Every view is looked up and null-checked because the control bar is inflated from a stub
		// that may be missing from the layout.
		final ImageView view = (ImageView) this
				.findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this
				.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this
				.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		final TextView currentTimeView = (TextView) this
				.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeColor);
		}
		final ImageView prevView = (ImageView) this
				.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) this
				.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) this
				.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// On return the chain moves on to the storage step only if writing settings is now allowed
		// and a request is still pending; otherwise the pending pair is cleared.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1
						&& this.pendingTrackIndex != -1) {
					this.requestStoragePermissionAndSet(
							this.permissionRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		// Before API level 23 there is no per-app write-settings grant to check, so the method
		// answers true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Together these hold one pending set-sound request across the confirm dialogs, the settings
	 * screen and the permission callback; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Start value of both tint colors until applyThemeColors replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Feature switches for the context-menu entries; each is checked both when the menu is built
	 * and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Created along with the activity on the main thread, so runnables posted from task callbacks
	 * run there.
	 */
	private final android.os.Handler handler = new Handler();
	/**
	 * Refreshes seek bar and elapsed time from the service and reposts itself every 1000 ms
	 * through the seek bar while the service reports playing; once playback stops the chain ends,
	 * and updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio119715.this.audioService != null) {
				if (Audio119715.this.seekBar != null) {
					final int position = Audio119715.this.audioService
							.getPosition();
					// A position of -1 means the service has none: the bar is given -1 and the
					// label shows 0:00.
					if (position != -1) {
						Audio119715.this.seekBar.setProgress(position);
						Audio119715.this.setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						Audio119715.this.seekBar.setProgress(position);
						Audio119715.this.setCurrentTimeText("0:00");
					}
					if (Audio119715.this.audioService.isPlaying()) {
						Audio119715.this.seekBar.postDelayed(
								Audio119715.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	// Toggles the elapsed time between visible and invisible while paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick flips blinkOn, so the label alternates between VISIBLE and INVISIBLE
		// for as long as the controller runs.
		@Override
		public void run() {
			if (Audio119715.this.currentTimeView != null) {
				if (Audio119715.this.blinkOn) {
					Audio119715.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio119715.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio119715.this.blinkOn = !Audio119715.this.blinkOn;
			}
		}
	});
	/**
	 * Next visibility for the elapsed-time label; it starts false, so the first tick hides the
	 * label.
	 */
	private boolean blinkOn = false;
	private int screenRotation = -1;

	private boolean hasTelephony() {
		// Answers true when no TelephonyManager is returned; only a manager reporting
		// PHONE_TYPE_NONE makes it false.
		final TelephonyManager manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null
				&& manager
						.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private void setSoundAs(final int trackIndex, final int type) {
		// type is 1 for ringtone, 2 for notification or 4 for alarm, the values getSoundTypeName
		// accepts. Checks run in order: storage mounted, playlist present, item found, not live,
		// telephony for ringtones; the first failure toasts and returns before any service start.
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, this.getString(
					R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = null;
		if (this.playlist.isValidIndex(trackIndex)) {
			item = this.playlist.getItem(trackIndex);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Live sources have no fixed file behind them, so they are refused with a message naming
		// the sound type.
		if (item.source.isLive()) {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_live_stream,
							this.getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (!this.hasTelephony() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// The copy and registration happen in SetRingtoneService, which gets the item, the
		// playlist folder and the type; its outcome comes back as RINGTONE_SET or ERROR broadcasts
		// to SetRingtoneReceiver.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.SetRingtoneService.AUDIO_FOLDER",
				this.playlist.folder);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_TYPE",
				type);
		this.startService(intent);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds a list that isSamePlaylist with this
		// screen's; most UI updates and service commands are gated on it, so playback of another
		// list is left alone.
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
	}

	private void startRefreshAnimation() {
		// If the refresh menu item exists its action view is expanded now; otherwise the request
		// is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
		boolean enableAnimation = true;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			enableAnimation = false;
		}
		this.startProgressWhenReady = enableAnimation;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// Clearing the flag keeps a later menu rebuild from starting the animation again.
		this.startProgressWhenReady = false;
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleView = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleView == null) {
			return;
		}
		// SHUFFLE only retints with activeColor and keeps the current drawable; SEQUENTIAL and any
		// other value restore the shuffle drawable in inactiveColor.
		switch (mode) {
		case SEQUENTIAL: {
			shuffleView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleView.setColorFilter(this.inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		case SHUFFLE: {
			shuffleView.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		default: {
			shuffleView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleView.setColorFilter(this.inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = this.getSharedPrefs();
		// The PLAYLIST_MODE preference wins, and with nothing stored it defaults to SEQUENTIAL, so
		// the playlist and service fallbacks apply only when no preferences object is returned. A
		// stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode,
			final String toastMessage) {
		// The mode is applied to the screen's playlist and to the service's playlist, then the
		// icon is redrawn, PLAYLIST_MODE is committed synchronously and a non-empty message is
		// toasted.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist p = null;
		if (this.audioService != null) {
			p = this.audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			// The service's list is reshuffled only when hasSameOrder reports a different order
			// from the screen's list; when both fields hold the same object, as after the service
			// connection adopts the service's list, the first shuffle already covered it.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& ((this.playlist != null) ? !p.hasSameOrder(this.playlist)
							: true)) {
				p.shuffle();
			}
		}
		this.updateShuffleIcon(mode);
		final SharedPreferences prefs = this.getSharedPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView repeatView = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}
		// ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat
		// drawable, both tinted activeColor; OFF and any other value get the plain drawable in
		// inactiveColor.
		switch (mode) {
		case OFF: {
			repeatView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(this.inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		case ONE_TRACK: {
			repeatView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			repeatView.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		case ALL_TRACKS: {
			repeatView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(ThemeUtils.resolveColor(this,
					R.attr.colorPrimary));
			repeatView.setColorFilter(this.activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		default: {
			repeatView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(this.inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = this.getSharedPrefs();
		// Same lookup order as getShuffleMode: the REPEAT_MODE preference, defaulting to OFF, and
		// an unknown stored name makes valueOf throw.
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setRepeatMode(final Playlist.RepeatMode mode,
			final String message) {
		// Unlike shuffle, the service is told through its own setRepeatMode instead of by editing
		// its playlist's field.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIcon(mode);
		final SharedPreferences prefs = this.getSharedPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateModeIcons() {
		// Redraws both indicators from the stored modes; called after the service connects and
		// after a playlist arrives.
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop nulls it. With no service, or
		// with the service on another list, the bar is disabled and the buttons are left as they
		// are.
		this.seekBar = (SeekBar) this
				.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null
				|| !this.isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(false);
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			this.seekBar.setMax(this.audioService.getDuration());
			// The title is pulled from the service only when no title view is cached; playTrack
			// clears that cache so the new track's text is fetched here.
			if (this.trackTitleView == null) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			final int currentPosition = this.audioService.getPosition();
			if (currentPosition != -1) {
				this.seekBar.setProgress(currentPosition);
				this.setCurrentTimeText(TimeFormatter
						.format(currentPosition));
			} else {
				this.seekBar.setProgress(0);
				this.setCurrentTimeText("0:00");
			}
			// Total time comes from getDuration, with -1 shown as 0:00, the same rule as for the
			// current position.
			final int duration = this.audioService.getDuration();
			if (duration != -1) {
				this.setTotalTimeText(TimeFormatter.format(duration));
			} else {
				this.setTotalTimeText("0:00");
			}
			// Starts the once-a-second progressUpdater while the service plays.
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		} else {
			this.seekBar.setProgress(0);
		}
		// The listener is replaced on every call. User drags seek the service only while it plays
		// this screen's list, but the elapsed label follows the drag whenever the service is
		// bound.
		this.seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser) {
						if (fromUser && Audio119715.this.audioService != null) {
							if (Audio119715.this.isPlayingCurrentPlaylist()) {
								Audio119715.this.audioService.seekTo(progress);
							}
							Audio119715.this
									.setCurrentTimeText(TimeFormatter
											.format(progress));
						}
					}

					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}

	private SharedPreferences getSharedPrefs() {
		// A named private file shared by the mode getters and setters; savePlaybackState writes to
		// the activity's own getPreferences file instead, so the two sets of keys are kept apart.
		return this.getSharedPreferences("com.melnetra.baltimore98rockapp.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void setTotalTimeText(final String timeString) {
		// Looks the view up once and caches it; with no such view the call does nothing.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this
					.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText((CharSequence) timeString);
		}
	}

	private void setCurrentTimeText(final String timeString) {
		// Caches the same view the blink timer toggles, so the blinker has a view only once a time
		// has been set.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText((CharSequence) timeString);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even when no title view exists, so the text still reaches
		// onSaveInstanceState.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText((CharSequence) title);
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// The binder's serviceReference yields the cache service. It is pointed at
			// audio_cache.dat, merged with this screen's Audio119715_cache.dat, and then a cache
			// sync starts, since a sync needs both the service and the playlist.
			Audio119715.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			Audio119715.this.cacheBound = true;
			Audio119715.this.audioCacheService.selectFile("audio_cache.dat");
			Audio119715.this.audioCacheService
					.loadAndMerge("Audio119715_cache.dat");
			Audio119715.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			Audio119715.this.cacheBound = false;
			Audio119715.this.pendingCallback = null;
		}
	};
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// Controls and blink state are refreshed from the service before the playlists are
			// reconciled.
			Audio119715.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			Audio119715.this.serviceBound = true;
			Audio119715.this.updateControls();
			if (Audio119715.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio119715.this.startBlinking();
			}
			if (Audio119715.this.playlist != null
					&& Audio119715.this.audioService != null) {
				final Playlist servicePlaylist = Audio119715.this.audioService
						.getPlaylist();
				// A non-empty service list that isSamePlaylist replaces the screen's own object,
				// so both share one current index and order; a missing or empty service list is
				// given the screen's playlist instead. A different, non-empty list is left in the
				// service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio119715.this.playlist
							.isSamePlaylist(servicePlaylist)) {
						Audio119715.this.playlist = servicePlaylist;
						Audio119715.this.audioService.startIndex = 0;
						Audio119715.this.audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Audio119715.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio119715.this.audioService
							.setPlaylist(Audio119715.this.playlist);
					Audio119715.this.audioService.startIndex = 0;
					Audio119715.this.audioService.setAutoPlay(false);
				}
				// An AutoPlayTrack index from the launch intent wins over autoPlayFirst; each is
				// cleared after one use so a later rebind does not play it again.
				if (Audio119715.this.autoPlayTrack >= 0) {
					Audio119715.this.playTrack(Audio119715.this.autoPlayTrack);
					Audio119715.this.autoPlayTrack = -1;
					Audio119715.this.autoPlayFirst = false;
				} else if (Audio119715.this.autoPlayFirst) {
					Audio119715.this.playTrack(0);
					Audio119715.this.autoPlayFirst = false;
				}
			}
			Audio119715.this.updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			Audio119715.this.serviceBound = false;
		}
	};

	@Override
	public void onClick(final View theButton) {
		if (theButton == null) {
			return;
		}
		final int id = theButton.getId();
		// Play pushes the screen's list into the service and sends the play action with the list's
		// current index (0 with no list) and a player type of 0.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				final int trackNum = (this.playlist != null) ? this.playlist
						.getCurrentIndex() : 0;
				final Intent intent = new Intent(
						this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
				intent.putExtra(
						"com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
						trackNum);
				intent.putExtra(
						"com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE",
						0);
				this.startService(intent);
				this.getEventName();
				this.getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				final Intent intent = new Intent(
						this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				final Intent intent = new Intent(
						this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, prev goes through the service; otherwise only the
			// playlist cursor moves and the rows are redrawn, and with no playlist a toast reports
			// it.
			if (this.isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(
						this.audioService.getPrevAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Same split as prev: the service's next action when it plays this list, otherwise a
			// manual advance of the screen's playlist only.
			if (this.isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(
						this.audioService.getNextAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			final Playlist.RepeatMode mode = this.getRepeatMode();
			switch (mode) {
			case OFF: {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				this.setRepeatMode(Playlist.RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
				break;
			}
			}
		}
	}

	private void showToast(final String message) {
		// Empty or null messages are dropped; one Toast instance is created on first use and has
		// its text replaced for each later message.
		if (message == null || message.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, (CharSequence) "",
					Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText((CharSequence) message);
			this.toast.show();
		}
	}

	private Toast toast = null;

	private String getSoundTypeName(final int type) {
		// Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and
		// every other value throw IllegalArgumentException, which is why request code 3 is turned
		// into type 4 before setSoundAs.
		int resId = 0;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return this.getString(resId);
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built only from the key, modes and owner class, then
		// asks it to expand the four track resource arrays into Audio119715_playlist.json and save
		// the result. The refresh animation started here is ended by the PLAYLIST_EXPANDED
		// broadcast or by an ERROR_EXPANDING status.
		final Intent intent = new Intent(
				"com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio119715_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio119715/playlist_575876_580972_119715";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio119715_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119715_track_files);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119715_track_titles);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119715_track_descriptions);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119715_track_types);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
				"Audio119715_playlist.json");
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		// The pending pair is stored before the dialog opens. A which value of -1 opens the system
		// write-settings screen for this package with request code 50, handled in
		// onActivityResult; any other button or a cancel clears the pair.
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case -1: {
							final Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.melnetra.baltimore98rockapp"));
							Audio119715.this
									.startActivityForResult(intent, 50);
							break;
						}
						default: {
							Audio119715.this.permissionRequestCode = -1;
							Audio119715.this.pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						Audio119715.this.permissionRequestCode = -1;
						Audio119715.this.pendingTrackIndex = -1;
					}
				});
	}

	private void requestStoragePermissionAndSet(final int requestCode,
			final int trackIndex) {
		// Second step of the set-sound chain. Without storage permission it either shows a
		// rationale first or asks directly, and the answer arrives in onRequestPermissionsResult
		// under the same request code.
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								// The rationale's confirm button reads the stored request code,
								// since this callback runs after the method has returned.
								case -1: {
									ActivityCompat
											.requestPermissions(
													Audio119715.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Audio119715.this.permissionRequestCode);
									break;
								}
								case -2: {
									Audio119715.this.permissionRequestCode = -1;
									Audio119715.this.pendingTrackIndex = -1;
									break;
								}
								default: {
									Audio119715.this.permissionRequestCode = -1;
									Audio119715.this.pendingTrackIndex = -1;
									break;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								Audio119715.this.permissionRequestCode = -1;
								Audio119715.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Permission already held: the request code is mapped to a sound type and setSoundAs
			// runs at once. An alarm entry, for example, arrives as request code 3 and becomes
			// setSoundAs(index, 4). The pending pair is cleared afterwards.
			switch (requestCode) {
			case 1: {
				this.setSoundAs(this.pendingTrackIndex, 1);
				break;
			}
			case 2: {
				this.setSoundAs(this.pendingTrackIndex, 2);
				break;
			}
			case 3: {
				this.setSoundAs(this.pendingTrackIndex, 4);
				break;
			}
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener classNames,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which value; the cancel
		// listener covers a dialog dismissed without either button.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				(Context) this);
		builder.setMessage((CharSequence) message)
				.setPositiveButton(17039370, (DialogInterface.OnClickListener) classNames)
				.setNegativeButton(17039360, (DialogInterface.OnClickListener) classNames)
				.setOnCancelListener(cancelListener).create().show();
	}

	private String describeItem(final AudioItem item) {
		// Builds the listening_to text: title, then a bracketed list in album, artist, year order
		// that skips empty parts, then the uri when the item is shareable. Title Song, album A, no
		// artist, year 1999 and not shareable gives Song (A, 1999). Without a title the uri is
		// used, and a null item gives an empty description.
		String description = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			description = item.title;
			final boolean hasAlbum = item.album != null && item.album.length() > 0;
			final boolean hasArtist = item.artist != null && item.artist.length() > 0;
			final boolean hasYear = item.year != null && item.year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				description += " (";
				if (hasAlbum) {
					description += item.album;
					if (hasArtist) {
						description = description + ", " + item.artist;
					}
					if (hasYear) {
						description = description + ", " + item.year;
					}
				} else if (hasArtist) {
					description += item.artist;
					if (hasYear) {
						description = description + ", " + item.year;
					}
				} else if (hasYear) {
					description += item.year;
				}
				description += ")";
			}
			if (item.isShareable()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}
		} else if (item != null && item.uri != null
				&& item.uri.length() > 0) {
			description = item.uri;
		}
		return this.getString(R.string.listening_to, description);
	}

	/**
	 * -1 means no request; otherwise a row index from the AutoPlayTrack intent extra, consumed
	 * once by the service connection or by refreshList.
	 */
	private int autoPlayTrack = -1;

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position set when the menu was built; -1 means the item did not
		// come from a row menu, and it goes to the base class.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int group = item.getGroupId();
		switch (group) {
		// Groups 1 to 3 check the write-settings grant first; their request codes 1, 2 and 3 then
		// travel through the permission chain and become sound types 1, 2 and 4.
		case 1: {
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(1, trackIndex);
				} else {
					this.requestWriteSettingsPermission(1, trackIndex);
				}
			}
			return true;
		}
		case 2: {
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(2, trackIndex);
				} else {
					this.requestWriteSettingsPermission(2, trackIndex);
				}
			}
			return true;
		}
		case 3: {
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(3, trackIndex);
				} else {
					this.requestWriteSettingsPermission(3, trackIndex);
				}
			}
			return true;
		}
		case 4: {
			// Sends a plain-text ACTION_SEND with describeItem's text, falling back to
			// listening_to with the app label when that text is empty; a missing playlist or item
			// only toasts.
			if (this.shareEnabled) {
				Intent intent = null;
				String itemMsg = "";
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {
						itemMsg = this.describeItem(selectedItem);
						if (itemMsg.length() == 0) {
							itemMsg = this
									.getString(
											R.string.listening_to,
											AppLabels.getLabel(this,
													this.themeIndex));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", itemMsg);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, 1)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			return true;
		}
		default: {
			switch (group) {
			// Track info stores the item as pendingItem and shows dialog 3, whose onPrepareDialog
			// starts the metadata task for it.
			case 6: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist
							.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
					return true;
				}
				return true;
			}
			// Groups 14 and 15 both play the chosen row.
			case 14:
			case 15: {
				this.playTrack(trackIndex);
				this.getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
			// Pause acts only when the row is the current track of the list the service plays;
			// otherwise the selection is consumed with no effect.
			case 16: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					final Intent intent2 = new Intent(
							this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(intent2);
					return true;
				}
				return true;
			}
			// Stop follows the same rule as pause: only the current row of the list the service
			// plays is stopped.
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					final Intent intent2 = new Intent(
							this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(intent2);
					return true;
				}
				return true;
			}
			// Rewind: the current track of the service's list is sought to 0 and its cached
			// progress reset; any other row only has its cached progress reset, and only while the
			// cache service is bound. Rows are redrawn when either happened.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean itemChanged = false;
					if (this.playlist.isSamePlaylist(this.audioService
							.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex)) {
						itemChanged = true;
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(
									this.playlist.getUri(trackIndex), 0);
						}
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(
								this.playlist.getUri(trackIndex), 0);
						itemChanged = true;
					}
					if (itemChanged) {
						final RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
				return true;
			}
			// Download accepts only cacheable, non-live items; it uses the bound cache service
			// directly, or starts it with a DOWNLOAD intent and AUTOPLAY false when not bound.
			case 12: {
				if (this.playlist != null) {
					final AudioItem theItem = this.playlist
							.getItem(trackIndex);
					if (theItem != null && theItem.isCacheable()
							&& !theItem.source.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(theItem.uri);
						} else {
							final Intent serviceIntent = new Intent(
									"com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
									.putExtra(
											"com.melnetra.baltimore98rockapp.extra.FROM_URI",
											theItem.uri);
							serviceIntent
									.putExtra(
											"com.melnetra.baltimore98rockapp.extra.AUTOPLAY",
											false);
							this.startService(serviceIntent);
						}
					}
					return true;
				}
				return true;
			}
			// Cancelling a download needs the bound cache service; without it the selection does
			// nothing.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem theItem = this.playlist
							.getItem(trackIndex);
					if (theItem != null) {
						this.audioCacheService.cancelDownload(theItem.uri);
					}
				}
				return true;
			}
			// Download and play: a play intent for this row is wrapped in a PendingIntent and
			// handed to the cache service together with the download request.
			case 11: {
				if (this.playlist != null) {
					final AudioItem theItem = this.playlist
							.getItem(trackIndex);
					if (theItem != null && theItem.isCacheable()
							&& !theItem.source.isLive()) {
						// Fresh request codes from IdGenerator keep this PendingIntent and the
						// nested load one apart from earlier ones, since PendingIntents with the
						// same request code whose intents differ only in extras are treated as the
						// same.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = this.playlist;
						final String name = theItem.title;
						final Intent intent2 = new Intent(
								"com.melnetra.baltimore98rockapp.audio.action.PLAY",
								null, this, AudioService.class);
						intent2.putExtra(
								"com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
								trackIndex);
						intent2.putExtra(
								"com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist != null) {
							intent2.putExtra(
									"com.melnetra.baltimore98rockapp.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						intent2.putExtra(
								"com.melnetra.baltimore98rockapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio119715_PlaylistManager.getActionPrefix());
						if (name != null && !name.isEmpty()) {
							intent2.putExtra(
									"com.melnetra.baltimore98rockapp.extra.TITLE",
									name);
						}
						// The play intent also carries a PendingIntent for the manager's load
						// intent for Audio119715_playlist.json, built by createLoadIntent.
						final Intent plIntent = Audio119715_PlaylistManager
								.createLoadIntent(this, "Audio119715_playlist.json");
						final int playlistManagerId = IdGenerator.next();
						intent2.putExtra(
								"com.melnetra.baltimore98rockapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										playlistManagerId, plIntent, 0));
						PendingIntent pendingIntent = PendingIntent
								.getService(this, requestCode, intent2, 0);
						// A null PendingIntent aborts with a toast before any download is
						// requested.
						if (pendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// The play PendingIntent goes to the cache service either in the
						// startDownload call or, when unbound, in the AUTOPLAY_INTENT extra of a
						// DOWNLOAD intent with AUTOPLAY true.
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(theItem.uri, false, true,
									pendingIntent);
						} else {
							final Intent serviceIntent = new Intent(
									"com.melnetra.baltimore98rockapp.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
									.putExtra(
											"com.melnetra.baltimore98rockapp.extra.FROM_URI",
											theItem.uri);
							serviceIntent
									.putExtra(
											"com.melnetra.baltimore98rockapp.extra.AUTOPLAY",
											true);
							serviceIntent
									.putExtra(
											"com.melnetra.baltimore98rockapp.extra.AUTOPLAY_INTENT",
											pendingIntent);
							this.startService(serviceIntent);
						}
						this.getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
					return true;
				}
				return true;
			}
			// Deleting a cached file uses the bound service, or a DELETE intent when it is not
			// bound.
			case 19: {
				if (this.playlist != null) {
					final AudioItem theItem = this.playlist
							.getItem(trackIndex);
					if (theItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(theItem.uri);
						} else {
							final Intent serviceIntent = new Intent(
									"com.melnetra.baltimore98rockapp.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
									.putExtra(
											"com.melnetra.baltimore98rockapp.extra.FROM_URI",
											theItem.uri);
							this.startService(serviceIntent);
						}
					}
					return true;
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
		}
		}
	}

	private void savePlaylist() {
		// The screen's playlist is placed in the manager's static slot before the SAVE request for
		// Audio119715_playlist.json is started; the PLAYLIST_SAVED reply needs no action in the
		// receiver.
		final Intent intent = new Intent(
				"com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.action.SAVE",
				null, this, Audio119715_PlaylistManager.class);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
				"Audio119715_playlist.json");
		Audio119715_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Item whose track info is being fetched; it is saved as GettingTrackInfo so a recreated
	 * activity can prepare the progress dialog again.
	 */
	private AudioItem pendingItem;
	private TrackInfoTask infoTask;
	/**
	 * Texts shown in the track-info dialog, filled by populateTrackInfo and saved under the
	 * TrackInfo keys so the dialog can be rebuilt after recreation.
	 */
	private String trackInfoTitle;
	private String trackInfoAlbum;
	private String trackInfoArtist;
	private String trackInfoYear;
	private String trackInfoShoutcast;
	private String trackInfoDescription;
	private boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata came back empty; that stream is not fetched again
	 * until another stream's fetch comes back empty and replaces it.
	 */
	private volatile String lastBadHtml;
	private View infoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reset to 0 whenever
	 * new info is shown.
	 */
	private int infoScrollY;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager
				.getInstance((Context) this);
		this.setToolbarTitle(R.string.Audio119715_activity_title);
		// The control bar is inflated from a stub; if inflation returns null the stub is hidden,
		// and every later lookup of control views tolerates their absence.
		ViewStub stub = (ViewStub) this
				.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this
					.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener((android.view.View.OnClickListener) this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener((android.view.View.OnClickListener) this);
		}
		ImageButton prevButton = (ImageButton) this
				.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener((android.view.View.OnClickListener) this);
		}
		ImageButton nextButton = (ImageButton) this
				.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener((android.view.View.OnClickListener) this);
		}
		ImageButton shuffleButton = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener((android.view.View.OnClickListener) this);
		}
		ImageButton repeatButton = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener((android.view.View.OnClickListener) this);
		}
		this.recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);
		// The recycler is used without a null check, so the audio_main layout has to contain it.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager((RecyclerView.LayoutManager) this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = AppLabels.getLabelId(this);
		}
		boolean trackInfoPending = false;
		// Restores dialog, status and menu state; the keys match onSaveInstanceState, including
		// the LastBad7Html spelling, and a restored pending item means an info fetch was under
		// way.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Default max age for the saved playlist file, 86400000 ms (24 hours); it is lowered to 0
		// when a track-info dialog is showing or pending.
		long delay = 86400000L;
		final Intent intent = this.getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreation does not play the
		// track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		// With the manager idle, an expandable playlist is requested from it and arrives later by
		// broadcast, while a plain one is built here from the four resource arrays and shown at
		// once. With the manager busy, the expandable flags are recomputed only on a fresh start,
		// and the refresh animation resumes while it is expanding.
		if (!Audio119715_PlaylistManager
				.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119715_track_types,
					R.array.Audio119715_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				if (this.showingTrackInfo || trackInfoPending) {
					delay = 0L;
				}
				this.loadPlaylist(delay);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio119715/playlist_575876_580972_119715";
				final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio119715_track_files,
						R.array.Audio119715_track_titles,
						R.array.Audio119715_track_descriptions,
						R.array.Audio119715_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefresh = (this.playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio119715_track_types,
								R.array.Audio119715_track_files));
			}
			if (Audio119715_PlaylistManager
					.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(3);
		AdManager.load(this,
				(LinearLayout) this
						.findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.screenRotation = display.getRotation();
		}
		// Colors come from the theme here; onToolbarSwatchReady may apply a palette color later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
		// fetched; both are filled in onPrepareDialog, and dialog 3 is removed after each use, so
		// it is rebuilt for the next item.
		switch (id) {
		case 2: {
			this.infoView = LayoutInflater.from((Context) this).inflate(
					R.layout.audio_track_info, null);
			return (Dialog) new AlertDialog.Builder(
					(Context) this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.infoView)
					.setPositiveButton(17039370,
							(DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dlg,
										final int btnResId) {
									// Closing the dialog by its button or by cancel clears
									// showingTrackInfo, so onSaveInstanceState stops capturing its
									// scroll position.
									Audio119715.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dlg) {
							Audio119715.this.showingTrackInfo = false;
						}
					}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(
					(Context) this);
			progressDialog.setMessage((CharSequence) this
					.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dlg) {
							// Cancelling the progress dialog interrupts the running metadata task,
							// drops the pending item and removes dialog 3; with no task running it
							// just closes.
							if (Audio119715.this.infoTask != null) {
								Audio119715.this.infoTask.cancel(true);
								Audio119715.this.infoTask = null;
								Audio119715.this.pendingItem = null;
								Audio119715.this.removeDialog(3);
							}
						}
					});
			return (Dialog) progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action with the share icon, or removed when
		// shareMenuVisible is false.
		if (this.shareMenuVisible) {
			final MenuItem item = menu
					.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set, and a refresh animation requested
		// earlier starts now that the item exists.
		if (this.needRefresh) {
			this.refreshItem = menu
					.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into contentAdLayout again when the base class signals a delayed load.
		super.onDelayedAdLoad();
		AdManager.load(this,
				(LinearLayout) this
						.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled and the pending item and service reference are
		// dropped before the base class tears down.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items that set processed return true; the shuffle items, and the repeat items when there
		// is no playlist, return whatever the base class answers.
		boolean processed = false;
		final int id = item.getItemId();
		switch (id) {
		// The list position is saved before the playlist is re-expanded.
		case R.id.refresh: {
			processed = true;
			this.savePlaybackState();
			this.expandPlaylist();
			this.getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		case R.id.goto_current_track: {
			processed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
				break;
			}
			processed = false;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
				break;
			}
			processed = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
				break;
			}
			processed = false;
			break;
		}
		// The service's now-playing text is used unless it is empty or equals no_track, with the
		// current item's uri appended when shareable; with no track in the service the playlist's
		// current item is described, and otherwise the app label fills listening_to.
		case R.id.share: {
			processed = true;
			String shareText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				final String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, title);
				}
				final AudioItem item2 = this.audioService.getCurrentItem();
				if (item2 != null && item2.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item2.uri;
				}
			} else if (this.playlist != null
					&& this.playlist.getCurrentIndex() != -1) {
				shareText = this.describeItem(this.playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to,
						AppLabels.getLabel((Context) this, this.themeIndex));
			}
			final Intent bc = new Intent("android.intent.action.SEND");
			bc.setType("text/plain");
			bc.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(bc);
			break;
		}
		case R.id.stop: {
			processed = true;
			if (this.audioService != null) {
				final Intent stopIntent = new Intent(
						this.audioService
								.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(stopIntent);
				break;
			}
			break;
		}
		}
		return processed || super.onOptionsItemSelected(item);
	}

	private void playTrack(final int trackIndex) {
		// The row is marked current first; the method then stops if the adapter has no item there
		// or the service is unbound.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex)
				: null;
		if (item == null || this.audioService == null) {
			return;
		}
		// The list is pushed into the service, the play action is sent with the index, and the
		// cached title view is cleared so updateControls fetches the new now-playing text.
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startIndex = 0;
		this.audioService.setAutoPlay(false);
		final Intent intent = new Intent(this.audioService.getPlayAction(),
				null, this, this.audioService.getClass());
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.extra.TRACK_INDEX",
				trackIndex);
		this.startService(intent);
		this.trackTitleView = null;
		// When not yet bound, the same play intent is used to bind, and the controls update from
		// the connection callback instead.
		if (!this.serviceBound) {
			this.bindRequested = true;
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.updateControls();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can scroll back to it.
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// The info dialog is filled only while showingTrackInfo is set; each optional field
			// shows its heading, divider line and text when non-empty and hides all three
			// otherwise.
			if (!this.showingTrackInfo || this.infoView == null) {
				break;
			}
			// An empty or missing title shows track_has_no_title instead.
			TextView view = (TextView) this.infoView
					.findViewById(R.id.title_text);
			if (view != null) {
				view.setText(
						(CharSequence) ((this.trackInfoTitle != null && this.trackInfoTitle
								.length() > 0) ? this.trackInfoTitle
								: this.getString(R.string.track_has_no_title)));
			}
			View heading = this.infoView
					.findViewById(R.id.artist_heading);
			View line = this.infoView.findViewById(R.id.artist_line);
			view = (TextView) this.infoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null
					&& this.trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText((CharSequence) this.trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView.findViewById(R.id.album_heading);
			line = this.infoView.findViewById(R.id.album_line);
			view = (TextView) this.infoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null
					&& this.trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText((CharSequence) this.trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView.findViewById(R.id.year_heading);
			line = this.infoView.findViewById(R.id.year_line);
			view = (TextView) this.infoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null
					&& this.trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText((CharSequence) this.trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView
					.findViewById(R.id.shoutcast_heading);
			line = this.infoView.findViewById(R.id.shoutcast_line);
			view = (TextView) this.infoView
					.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null
					&& this.trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText((CharSequence) this.trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView
					.findViewById(R.id.description_heading);
			line = this.infoView.findViewById(R.id.description_line);
			view = (TextView) this.infoView
					.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null
					&& this.trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText((CharSequence) this.trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a runnable posted to the scroll view,
					// so it runs after the view has taken the new text.
					final ScrollView scrollView = (ScrollView) this.infoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0,
										Audio119715.this.infoScrollY);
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
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			// Dialog 3 picks a metadata source by item kind: live streams use TrackLoader unless
			// their uri last came back empty, assets use AssetMetadataTask on a file descriptor,
			// and other items use StreamInfoTask. Each path ends in showTrackInfo, which closes
			// this dialog and opens dialog 2.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (this.isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						final TrackLoader.Listener listener = new TrackLoader.Listener() {
							@Override
							public void onLoaded(final StreamMetadata data) {
									// A null or empty result records the uri in lastBadHtml, so
									// the next request for the same stream skips the fetch and
									// shows empty metadata straight away.
									if (data == null
											|| data == StreamMetadata.empty()) {
										Audio119715.this.lastBadHtml = item.uri;
									}
									Audio119715.this.showTrackInfo(item, data, null);
							}
						};
						final TrackLoader shoutcastTask = new TrackLoader(
								listener);
						this.infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						break;
					}
					this.showTrackInfo(item, StreamMetadata.empty(), null);
					break;
				} else {
					this.pendingItem = item;
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
								Audio119715.this.showTrackInfo(item,
										StreamMetadata.empty(), info);
						}
					};
					if (item.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(
								listener);
						this.infoTask = assetTask;
						try {
							final String uri = item.uri;
							// Asset paths get the playlist folder as prefix when one is set:
							// folder audio and uri a.mp3 give audio/a.mp3, while a null or empty
							// folder leaves a.mp3.
							final String folder = (this.playlist != null) ? this.playlist.folder
									: null;
							final String path = (folder != null && !"".equals(folder)) ? folder
									+ "/" + uri
									: uri;
							assetTask.execute(new AssetFileDescriptor[] { this
									.getAssets().openFd(path) });
						} catch (final IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio119715.this.showTrackInfo(item,
												StreamMetadata.empty(), null);
									}
								});
							}
						}
						break;
					}
					final StreamInfoTask streamTask = new StreamInfoTask(
							listener);
					this.infoTask = streamTask;
					streamTask.execute(new String[] { item.uri });
					break;
				}
			} else {
				// With no pending item there is nothing to fetch, so the dialog is removed in a
				// later handler message instead of during its own preparation.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Audio119715.this
									.removeDialog(3);
						}
					});
					break;
				}
				break;
			}
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the stored modes; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		final MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem modeItem = shuffleSubMenu
						.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu
				.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode playlistMode = this
						.getRepeatMode();
				final MenuItem modeItem = repeatSubMenu
						.findItem((playlistMode == Playlist.RepeatMode.ONE_TRACK) ? R.id.repeat_mode_single
								: ((playlistMode == Playlist.RepeatMode.ALL_TRACKS) ? R.id.repeat_mode_all
										: R.id.repeat_mode_off));
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] results) {
		// Result of the storage request from requestStoragePermissionAndSet: a first result of 0
		// runs setSoundAs with the code mapped to a sound type (3 becomes 4), and any other result
		// does nothing. Unknown codes go to the base class.
		switch (requestCode) {
		case 1: {
			if (results.length > 0 && results[0] == 0) {
				this.setSoundAs(this.pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if (results.length > 0 && results[0] == 0) {
				this.setSoundAs(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if (results.length > 0 && results[0] == 0) {
				this.setSoundAs(this.pendingTrackIndex, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}
		}
		// The pending pair is cleared whatever the outcome, so a later request starts from
		// scratch.
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: ads are refreshed, and the list is re-expanded when the
		// manager reports EXPANDED or reloaded with an 86400000 ms max age when it reports SAVED.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio119715_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Keys mirror those read in onCreate. The scroll offset is stored only while the info
		// dialog shows; otherwise TrackInfoScrollY is left out and onCreate reads 0.
		super.onSaveInstanceState(outState);
		final AudioItem item = this.pendingItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.infoView != null) {
			final View scrollView = this.infoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from PodcastPreferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound once per start with a START action and player type 0;
		// bindRequested blocks a second bind until onStop resets it.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent startIntent = new Intent(
					"com.melnetra.baltimore98rockapp.audio.action.START", null, this,
					AudioService.class);
			startIntent
					.putExtra(
							"com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE",
							0);
			this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
				Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered with the local broadcast manager only when
		// onStop has cleared it, so a start does not register a second copy.
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter(
					"com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter
					.addAction("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED");
			audioFilter
					.addAction("com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED");
			audioFilter
					.addAction("com.melnetra.baltimore98rockapp.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver,
						audioFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver,
						ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver,
						playlistFilter);
			}
		}
		// Refreshes the controls in case the service was already bound before this start.
		this.updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (this.playlistExpandable
				&& !Audio119715_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// Resetting bindRequested lets the next onStart bind again.
		if (this.serviceBound) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so updateControls and setTrackTitle look them up again on the
		// next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		// The blinker is restarted by the service connection on the next start if still paused.
		this.stopBlinking();
	}

	private void savePlaybackState() {
		// Stores the first fully visible row (0 when no row is fully visible) and, with a
		// playlist, its player state and current index in the activity's own preferences;
		// refreshList reads listIndex back to scroll.
		if (this.layoutManager == null) {
			return;
		}
		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		final SharedPreferences prefs = this.getPreferences(
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					editor.putString("playerState",
							this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		// Creates the adapter on the first call and later swaps its playlist, then starts a cache
		// sync and scrolls to the saved row.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					(PlaylistAdapter.ItemClickListener) this,
					(PlaylistAdapter.ContextMenuListener) this, this.playlist,
					R.layout.audio_list_row_audio119715));
		} else {
			PlaylistAdapter baa = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (baa != null) {
				baa.setPlaylist(this.playlist);
			}
		}
		this.startCacheSync();
		final SharedPreferences prefs = this
				.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both the playlist and the service; until then the flags stay for the
		// service connection to use.
		if (this.playlist == null || this.audioService == null) {
			return;
		}
		// A requested track plays only when the service is stopped, or paused on another list; the
		// request is dropped either way, so it runs once.
		if (this.autoPlayTrack >= 0) {
			final boolean isCurrentPlaylist = this.playlist
					.isSamePlaylist(this.audioService.getPlaylist());
			if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !isCurrentPlaylist)) {
				this.playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else {
			if (!this.autoPlayFirst) {
				return;
			}
			final boolean isCurrentPlaylist2 = this.playlist
					.isSamePlaylist(this.audioService.getPlaylist());
			if (this.audioService.isStopped()
					|| (this.audioService.isPaused() && !isCurrentPlaylist2)) {
				this.playTrack(0);
			}
		}
		this.autoPlayFirst = false;
	}

	// Brings the service's playlist in line with a freshly loaded one, keeping the current track.
	private void syncPlaylist(final Playlist newPlaylist) {
		// Callers assign the new list to this.playlist first, so the isEqualTo test compares the
		// service's list with the new one. A service list that is not isSamePlaylist with the new
		// list makes the method return with no setPlaylist call.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only while its item matches the
					// service's current item; otherwise the item is searched in the new list, by
					// item and then by uri. If index 2 no longer matches and the item sits at 5 in
					// the new list, 5 becomes current; a miss leaves the new list's index
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									this.audioService.getCurrentItem())) {
						final AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void stopBlinking() {
		// Stops only when the time view is known, and forces the label visible in case the last
		// tick hid it.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void resetProgress() {
		// Zeroes bar and elapsed label, looking the bar up again if onStop dropped it.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private boolean isCachedFile(final String filename) {
		// True only with the cache service bound, a non-empty name, and an existing file at the
		// path the service returns for that name.
		return this.audioCacheService != null && filename != null
				&& filename.length() > 0
				&& new File(this.audioCacheService.getItemPath(filename)).exists();
	}

	@Override
	protected void onToolbarSwatchReady(final int themeColor,
			final int colorPrimary) {
		// A themeColor of -1 leaves the control bar background alone; colorPrimary then becomes
		// the active tint through applyThemeColors.
		if (themeColor != -1) {
			this.toolbarColor = themeColor;
			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Builds audio_event from the lower-cased type name plus _event.
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	private void loadPlaylist(final long maxAge) {
		// Passes maxAge as MAX_AGE_MILLISECS; the reply comes back as PLAYLIST_LOADED or as
		// PLAYLIST_NOT_LOADED, which the receiver answers with an expand.
		final Intent intent = new Intent(
				"com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.action.LOAD",
				null, this, Audio119715_PlaylistManager.class);
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.FILENAME",
				"Audio119715_playlist.json");
		intent.putExtra(
				"com.melnetra.baltimore98rockapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
		// Task and pending item are cleared at once; the dialog swap, field fill and scroll reset
		// run through the main-thread handler, whatever thread the caller is on.
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio119715.this.removeDialog(3);
					populateTrackInfo(item, metadata, tags);
					Audio119715.this.infoScrollY = 0;
					Audio119715.this.showingTrackInfo = true;
					Audio119715.this.showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updatePlayPauseButtons(final boolean audioPlaying) {
		// Exactly one of play and pause is visible when both exist: pause only while this screen's
		// list is playing, so playback of another list shows play.
		final boolean currentTrackPlaying = audioPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this
					.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (currentTrackPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (currentTrackPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void populateTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
		// Without metadata the title is just the item title and the stream block is empty, which
		// hides it in dialog 2.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		} else {
			// With metadata the song title follows a blank line, so Radio and Tune give Radio, an
			// empty line, then Tune; the stream block lists status, current and unique listeners,
			// peak, maximum and bitrate, one per line.
			final String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = (item.title);
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = this.trackInfoTitle + lineSeparator
						+ lineSeparator + metadata.getSongTitle();
			}
			this.trackInfoShoutcast = (this
					.getString((metadata.online != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline));
			this.trackInfoShoutcast = this.trackInfoShoutcast
					+ lineSeparator
					+ this.getString(
							R.string.metadata_current_listeners,
							new Object[] { metadata.currentListeners, metadata.uniqueListeners });
			this.trackInfoShoutcast = this.trackInfoShoutcast
					+ lineSeparator
					+ this.getString(R.string.metadata_peak_listeners,
							new Object[] { metadata.peakListeners });
			this.trackInfoShoutcast = this.trackInfoShoutcast
					+ lineSeparator
					+ this.getString(R.string.metadata_max_listeners,
							new Object[] { metadata.maxListeners });
			this.trackInfoShoutcast = this.trackInfoShoutcast
					+ lineSeparator
					+ this.getString(R.string.metadata_bitrate,
							new Object[] { metadata.bitrate });
		}
		// Artist, album and year come from a file's tags; without tags they are cleared, so their
		// rows are hidden in the dialog.
		this.trackInfoArtist = tags != null ? tags.artist : "";
		this.trackInfoAlbum = tags != null ? tags.album : "";
		this.trackInfoYear = tags != null ? tags.year : "";
		// The description always comes from the item itself, whichever metadata source answered.
		this.trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(final String url) {
		// True for any non-null uri other than the last stream whose metadata came back empty.
		return url != null && !url.equals(this.lastBadHtml);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// The rows' cache records are checked once both the cache service and the playlist are there.
	private void startCacheSync() {
		// Each call starts a new task and replaces the stored reference; the cache connection and
		// refreshList call it, whichever finds the other dependency ready.
		if (this.audioCacheService != null && this.playlist != null) {
			this.syncTask = new CacheSyncTask();
			this.syncTask.activity = this;
			this.syncTask.execute();
		}
	}

	/**
	 * Reconciles each row's cache record with the file system, network and playback state off the
	 * main thread, and redraws the list when anything changed.
	 */
	final class CacheSyncTask extends PlaylistSnapshotTask {
		Audio119715 activity;

		@Override
		protected void onPreExecute() {
			// takeSnapshot runs on the main thread before doInBackground, and the background pass
			// reads the fields captured there: items, hasService, serviceSameList and the
			// service's item and state flags.
			takeSnapshot(activity.playlist, activity.audioService);
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean dataChanged = false;
			if ((items != null)
					&& (this.activity.audioCacheService != null)) {
				// wifiAvailable holds isCachingAllowed and governs whether cached files count;
				// mobileAvailable holds isAvailable and governs whether queued items start
				// downloading.
				final boolean wifiAvailable = NetworkUtils.isCachingAllowed();
				final boolean mobileAvailable = NetworkUtils.isAvailable();
				if (hasService) {
					final boolean currentTrackPlaying;
					currentTrackPlaying = serviceSameList;
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// row counts as current.
					final AudioItem currentItem = currentTrackPlaying ? serviceCurrentItem
							: AudioItem.empty();
					final int trackCount = items.length;
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						final AudioItem audioItem = items[i];
						if (audioItem != null) {
							final String itemUrlString = audioItem.uri;
							final boolean isCurrentTrack = audioItem
									.matches(currentItem);
							if (this.activity.audioCacheService
									.hasEntry(itemUrlString)) {
								final CacheItem cacheItem = this.activity.audioCacheService
										.getCacheItem(itemUrlString);
								// A flagged cached entry loses its flag when caching is not
								// allowed or its file is gone; an unflagged DOWNLOADED entry is
								// flagged when both hold, or reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!wifiAvailable || !this.activity
											.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService
												.setItemFlag(itemUrlString, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiAvailable
											&& this.activity
													.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService
												.setItemFlag(itemUrlString, true);
									} else {
										this.activity.audioCacheService
												.setStatus(itemUrlString,
														CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items start downloading when isAvailable allows, and only
								// if cacheable and not live, without marking dataChanged. A
								// PLAYING or STREAMING state on any row other than the current one
								// becomes STOPPED.
								if (mobileAvailable
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.source.isLive()) {
										this.activity.audioCacheService
												.downloadFile(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentTrackPlaying || !isCurrentTrack)) {
									this.activity.audioCacheService.setStatus(
											itemUrlString, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The current row gets STREAMING or PLAYING from the service flags, or
							// PAUSED; this applies even when the row has no cache entry.
							if (currentTrackPlaying && isCurrentTrack) {
								if (servicePlaying) {
									if (serviceStreaming) {
										this.activity.audioCacheService.setStatus(
												itemUrlString,
												CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(
												itemUrlString,
												CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								} else if (servicePaused) {
									this.activity.audioCacheService.setStatus(
											itemUrlString, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service snapshot only the cached-file checks run, and no playback
					// states are touched.
					final int trackCount = items.length;
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						final AudioItem audioItem = items[i];
						if (audioItem != null) {
							final String itemUrlString = audioItem.uri;
							if (this.activity.audioCacheService
									.hasEntry(itemUrlString)) {
								final CacheItem cacheItem = this.activity.audioCacheService
										.getCacheItem(itemUrlString);
								if (cacheItem.cached) {
									if (!wifiAvailable || !this.activity
											.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService
												.setItemFlag(itemUrlString, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiAvailable
											&& this.activity
													.isCachedFile(cacheItem.path)) {
										this.activity.audioCacheService
												.setItemFlag(itemUrlString, true);
									} else {
										this.activity.audioCacheService
												.setStatus(itemUrlString,
														CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			// Boxed into a Boolean for onPostExecute.
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// A cancelled task, as after onStop, skips the redraw.
			if (!this.isCancelled()) {
				final boolean dataChanged = (Boolean) result;
				if (dataChanged && this.activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = this.activity
							.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service takes the new list is decided before this.playlist is
				// replaced: true when the service has no list, or one that isSamePlaylist with the
				// old screen list.
				final boolean currentPlaylist = Audio119715.this.audioService != null
						&& (Audio119715.this.audioService.getPlaylist() == null || Audio119715.this.audioService
								.getPlaylist().isSamePlaylist(Audio119715.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio119715.this
						.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio119715.this
						.getShuffleMode();
				final Playlist theList = Audio119715_PlaylistManager
						.getCurrentPlaylist();
				// The loaded list gets the stored repeat and shuffle modes, overriding the modes
				// it carried, then it is synced with the service, shown, and saved back through
				// the manager.
				if (theList != null) {
					Audio119715.this.playlist = theList;
					Audio119715.this.playlist.repeatMode = repeatMode;
					Audio119715.this.playlist.shuffleMode = shuffleMode;
					Audio119715.this.syncPlaylist(Audio119715.this.playlist);
					Audio119715.this.refreshList();
					Audio119715.this.updateModeIcons();
					Audio119715.this.savePlaylist();
					if (currentPlaylist) {
						Audio119715.this.audioService
								.setPlaylist(Audio119715.this.playlist);
						Audio119715.this.audioService.startIndex = 0;
					}
					Audio119715.this.updateControls();
					// Blinking resumes when the service is paused on this list.
					if (Audio119715.this.audioService != null
							&& Audio119715.this.isPlayingCurrentPlaylist()
							&& Audio119715.this.audioService
									.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio119715.this.startBlinking();
					}
				}
			} else if ("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// PLAYLIST_NOT_LOADED is answered with a fresh expand from the resource arrays.
				Audio119715.this.expandPlaylist();
			} else if ("com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, except that nothing is saved here and the refresh animation
				// stops even when no list came back.
				final boolean currentPlaylist = Audio119715.this.audioService != null
						&& (Audio119715.this.audioService.getPlaylist() == null || Audio119715.this.audioService
								.getPlaylist().isSamePlaylist(Audio119715.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio119715.this
						.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio119715.this
						.getShuffleMode();
				final Playlist theList = Audio119715_PlaylistManager
						.getCurrentPlaylist();
				if (theList != null) {
					Audio119715.this.playlist = theList;
					Audio119715.this.playlist.repeatMode = repeatMode;
					Audio119715.this.playlist.shuffleMode = shuffleMode;
					Audio119715.this.syncPlaylist(Audio119715.this.playlist);
					Audio119715.this.refreshList();
					Audio119715.this.updateModeIcons();
					if (currentPlaylist) {
						Audio119715.this.audioService
								.setPlaylist(Audio119715.this.playlist);
						Audio119715.this.audioService.startIndex = 0;
					}
				}
				Audio119715.this.stopRefreshAnimation();
			} else if (!"com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.melnetra.baltimore98rockapp.Audio119715.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				final String status = intent
						.getStringExtra("com.melnetra.baltimore98rockapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						Audio119715.this.stopRefreshAnimation();
						break;
					}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this screen's list, so playback
			// of another list leaves these controls alone.
			if (!Audio119715.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.melnetra.baltimore98rockapp.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.melnetra.baltimore98rockapp.extra.STATE");
				intent.getIntExtra(
						"com.melnetra.baltimore98rockapp.extra.PLAYER_TYPE",
						0);
				// STATE carries a PlaybackState name; an unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Playing refreshes everything through updateControls, which restarts
				// progressUpdater, and ends the pause blink.
				case Playing: {
					Audio119715.this.updateControls();
					Audio119715.this.updatePlayPauseButtons(true);
					Audio119715.this.stopBlinking();
					break;
				}
				// Paused shows the play button and starts the elapsed-time blink.
				case Paused: {
					Audio119715.this.updatePlayPauseButtons(false);
					Audio119715.this.startBlinking();
					break;
				}
				// Preparing shows the service's now-playing text and the pause button, and zeroes
				// the progress.
				case Preparing: {
					if (Audio119715.this.audioService != null) {
						Audio119715.this.setTrackTitle(Audio119715.this.audioService
								.getNowPlayingText());
					}
					Audio119715.this.updatePlayPauseButtons(true);
					Audio119715.this.stopBlinking();
					if (Audio119715.this.seekBar != null) {
						Audio119715.this.seekBar.setProgress(0);
					}
					Audio119715.this.setCurrentTimeText("0:00");
					break;
				}
				// Stopped zeroes the progress and blanks the title unless it already shows the
				// no_track text.
				case Stopped: {
					Audio119715.this.resetProgress();
					Audio119715.this.updatePlayPauseButtons(false);
					Audio119715.this.stopBlinking();
					if (Audio119715.this.statusText != null
							&& !Audio119715.this.statusText
									.equals(Audio119715.this.getString(R.string.no_track))) {
						Audio119715.this.setTrackTitle("");
					}
					break;
				}
				default: {
					break;
				}
				}
				// Rows are redrawn after every state change so the adapter reflects the new state.
				final RecyclerView.Adapter adapter = Audio119715.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melnetra.baltimore98rockapp.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar and the elapsed label, whether playing or paused.
				if (Audio119715.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.melnetra.baltimore98rockapp.extra.SEEK_POSITION", 0);
					Audio119715.this.seekBar
							.setProgress(seekPosition);
					Audio119715.this.setCurrentTimeText(TimeFormatter
							.format(seekPosition));
				}
			} else if ("com.melnetra.baltimore98rockapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.melnetra.baltimore98rockapp.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text arriving while the service is
				// stopped, with a title other than no_track showing, blanks the title instead.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio119715.this.audioService != null
							&& Audio119715.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio119715.this.statusText != null
							&& !Audio119715.this.statusText
									.equals(Audio119715.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio119715.this.getString(R.string.no_track);
				}
				Audio119715.this.setTrackTitle(nowPlaying);
			} else if (!"com.melnetra.baltimore98rockapp.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.melnetra.baltimore98rockapp.broadcast.ERROR".equals(action)) {
					final String error = intent
							.getStringExtra("com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio119715.this.setTrackTitle(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.melnetra.baltimore98rockapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melnetra.baltimore98rockapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
