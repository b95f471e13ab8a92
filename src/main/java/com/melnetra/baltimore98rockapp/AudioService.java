package com.melnetra.baltimore98rockapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service the screens bind to and send their PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents: plays the tracks of the playlist it is handed through MediaPlayer (a downloaded copy
 * when the shared cache index has one), in the foreground with a notification while playing, and
 * reports state, track, text and position by local broadcasts, and to the cache index what a
 * downloadable track does and where it was left.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.melnetra.baltimore98rockapp.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "playback";
    /**
     * The same id on every start, so the notification is replaced rather than added.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static callbacks. */
    private static volatile AudioService instance;

    /** A one-shot track index for a PLAY without one; 0 = none. */
    public int startIndex;

    /**
     * Main looper: the ticker and the playlist managers' callbacks are posted here, so they run on
     * the same thread as the intents and the player's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * Set when the held copy was expanded by its manager; the next PLAY for that playlist reloads
     * it.
     */
    private boolean playlistOutdated;
    private boolean autoPlay;
    /**
     * Used while no playlist is held; setRepeatMode also passes it to the held playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText;
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver loadFailedReceiver;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops by itself once playback leaves Playing.
            if (state == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy, so the static callbacks do nothing once the service is gone.
        instance = this;
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a restart, has no action and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // A killed service is not restarted, as its playlist was held only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Drops the ticker and any posted playlist callbacks that have not run yet.
        handler.removeCallbacksAndMessages(null);
        clearPendingPlay();
        releasePlayer();
        super.onDestroy();
    }

    /** Called on a playlist manager's worker thread once it has loaded a saved playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY still waits for is taken; a late or cleared load is
                    // ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        // Cleared before play, so the failure receiver is unregistered.
                        service.clearPendingPlay();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with the playlist as it was before expanding:
     * a copy of it held here is out of date, so a PLAY for it reloads the saved playlist.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (original.isSamePlaylist(service.playlist)) {
                        service.playlistOutdated = true;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistOutdated = false;
        // With autoPlay on, handing a playlist to an idle service starts it.
        if (autoPlay && isStopped() && playlist != null) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Idle: nothing is preparing, playing or paused. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network (a live stream or a file not in the cache). */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && cachedPath(currentItem) == null;
    }

    /** A track is prepared: its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a playlist is held, its own mode takes precedence.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PLAY naming another playlist than the one held here first has that playlist loaded by
     * its manager (the load PendingIntent); onPlaylistLoaded then plays the track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A different id, or an out-of-date copy, needs a reload; a PLAY without an id plays from
        // the held playlist.
        if (id != null && (playlistOutdated || playlist == null || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String name = title != null ? title : id;
            // Drops any earlier wait, so only the newest PLAY is answered.
            clearPendingPlay();
            if (load != null) {
                // The wait is set up before the load is sent, so an answer arriving at any time
                // finds it.
                waitForPlaylist(id, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), name);
                try {
                    load.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent ends the wait and falls through to the error.
                    clearPendingPlay();
                }
            }
            sendError(getString(R.string.unable_to_play, name));
            return;
        }
        play(index);
    }

    /** Until the playlist manager loads the playlist, or reports that it could not. */
    private void waitForPlaylist(String id, int index, String managerPrefix, final String name) {
        pendingPlaylistId = id;
        pendingIndex = index;
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPendingPlay();
                    sendError(getString(R.string.unable_to_play, name));
                }
            };
            // Either broadcast from that manager ends the wait with an error.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(loadFailedReceiver, filter);
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        if (loadFailedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /** Plays track index (−1: the current one), or resumes it when it is paused. */
    private void play(int index) {
        // startIndex counts only for a PLAY without an index and only above 0, so track 0 cannot
        // be preset; it is cleared on every call.
        if (index < 0 && startIndex > 0) {
            index = startIndex;
        }
        startIndex = 0;
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.no_track));
            return;
        }
        if (index < 0) {
            // Example: with no current track (-1), track 0 plays.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.no_track));
        } else if (item == currentItem && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (item != currentItem || isStopped()) {
            playlist.setCurrentIndex(index);
            start(item);
        }
    }

    private void start(AudioItem item) {
        // The track being left keeps its position in the cache index.
        if (hasTrack()) {
            report(CacheItem.CacheState.STOPPED, getPosition());
        }
        releasePlayer();
        currentItem = item;
        // An empty or missing title shows the uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder; an empty folder means the
                // asset root.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own copy of the descriptor, so this one may be closed.
                fd.close();
            } else {
                String cached = cachedPath(item);
                player.setDataSource(cached != null ? cached : item.uri);
            }
            // Asynchronous, so a network source does not block the main thread; onPrepared starts
            // playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through the same path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            // onError has already stopped playback, so the state must not become Preparing.
            return;
        }
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        send(new Intent(BROADCAST_TRACK_CHANGED));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a released player, or one that arrives after a stop, is ignored.
        if (mp == player && state == PlaybackState.Preparing) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            // Only downloadable tracks resume where they were left.
            int resume = cache != null && currentItem.isCacheable() ? cache.getItem(currentItem.uri).progress : 0;
            // A saved place at or past the end starts from the beginning, e.g. 300000 ms of a
            // 250000 ms track.
            if (resume > 0 && resume < mp.getDuration()) {
                mp.seekTo(resume);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The end of a track: the next one as the repeat mode says, or stop at the list's end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Position 0: a finished track starts from the beginning next time.
        report(CacheItem.CacheState.STOPPED, 0);
        // Cleared before start(), so start() does not overwrite the 0 just stored with the end
        // position.
        currentItem = null;
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        // A repeat mode plays on even when the index did not move, e.g. a single track on repeat.
        if (playlist.getCurrentIndex() != before || playlist.repeatMode != Playlist.RepeatMode.OFF) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Kept before stop() replaces the text with no_track.
        String title = nowPlayingText;
        // stop() then reports -1, so the stored position stays as it was.
        state = PlaybackState.Stopped; // a failed player has no position left to keep
        stop();
        sendError(getString(R.string.unable_to_play, title));
        // true marks the error as handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // -1 when no track is prepared, which keeps the stored place.
        report(CacheItem.CacheState.STOPPED, hasTrack() ? getPosition() : -1);
        releasePlayer();
        currentItem = null;
        nowPlayingText = getString(R.string.no_track);
        setState(PlaybackState.Stopped);
        // The service ends once playback stops, unless clients are still bound.
        stopSelf();
    }

    /** NEXT or PREVIOUS: a stopped service only moves the current track. */
    private void skip(boolean next) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int before = playlist.getCurrentIndex();
        if (next) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // When the index does not move, nothing is played and nothing is sent.
        if (playlist.getCurrentIndex() == before) {
            return;
        }
        if (isStopped()) {
            // Stopped: the new current track is announced but not played.
            send(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            start(playlist.getCurrentItem());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The downloaded copy of a track, or null to play it from its uri. */
    private String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // The entry must say cached and the file must still exist; otherwise the track plays from
        // its uri.
        File file = cache != null && item.isCacheable() && cache.isCached(item.uri) ? new File(cache.getPath(item.uri)) : null;
        return file != null && file.isFile() ? file.getPath() : null;
    }

    /** Tells the cache index what the current downloadable track does and, unless −1, its place. */
    private void report(CacheItem.CacheState cacheState, int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && currentItem != null && currentItem.isCacheable()) {
            if (position >= 0) {
                cache.setProgress(currentItem.uri, position);
            }
            cache.setStatus(currentItem.uri, cacheState);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing) {
            // A track from the network reports STREAMING, one from the cache PLAYING.
            report(isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
        } else if (newState == PlaybackState.Paused) {
            report(CacheItem.CacheState.PAUSED, getPosition());
        }
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        // Removed first, so at most one ticker runs.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification; when paused, it stays, but the service may then
            // be stopped.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            // Preparing and Playing run in the foreground.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Tapping it opens the screen that owns the playlist (or the app). */
    private android.app.Notification buildNotification() {
        // Channels exist from API 26; creating one that already exists only updates it.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // Read by the screen that the notification opens.
            open.putExtra("AutoPlayTrack", -1).putExtra("fromNotification", true);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT: a single PendingIntent whose extras are
        // replaced each time.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(open == null ? null : PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void sendPosition(int ms) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Receivers that filter on CATEGORY_DEFAULT match only with this category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
