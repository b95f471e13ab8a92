/*
 * Tests AudioService by sending it its own action intents through onStartCommand and by calling
 * the service instance it hands back from onBind. setUp records every MediaPlayer shadow that gets
 * created and every local broadcast the service sends, then gives the service a three-track
 * playlist. After each step, time on the main looper has to be moved forward so that the shadow
 * players can prepare, play and complete. The tests then check the service's getters, the
 * playlist, the recorded players and the broadcasts. tearDown destroys the service and clears the
 * cache map registered under "audio_cache.dat", so that no test sees another test's cache.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService's jobs through its own intents and binder, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the action, extra and broadcast names used below.
     */
    private static final String P = "com.melnetra.baltimore98rockapp.";
    /**
     * Every shadow player reports this duration, so idling TRACK_MS + 100 ms carries a playing
     * track past its end.
     */
    private static final int TRACK_MS = 2000;

    /**
     * Broadcasts in the order they arrive; states() and lastError() scan it, and tests clear it to
     * look only at what comes after a given step.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One shadow per MediaPlayer, in creation order, so players.get(0) belongs to the first track
     * played and players.size() counts the players created so far.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every data source gets a 2000 ms duration and a 10 ms preparation delay, so a track
        // reaches Playing within the 50 ms that send() idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder holds a reference to the instance the controller created, so direct calls and
        // intents reach the same service.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(bind)).serviceReference.get();
        IntentFilter filter = new IntentFilter();
        // These five broadcasts are the ones the helpers and assertions read.
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // A filter rejects an intent that carries a category the filter lacks, so the default
        // category is added to keep broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Index 0 is the live stream, 1 the remote file and 2 the bundled tone, as the tests below
        // rely on.
        playlist = built("Audio119719/playlist_575876_580972_119719");
        service.setPlaylist(playlist);
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Unregisters the map that the download test installs, so later tests play without a
        // cache.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Stream, remote file, bundled tone. */
    private Playlist built(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = key;
        return builder.fromResources(context, R.array.Audio119719_track_files, R.array.Audio119719_track_titles,
                R.array.Audio119719_track_descriptions, R.array.Audio119719_track_types).build();
    }

    /**
     * Calls onStartCommand directly with start id 1, then runs 50 ms of main-looper time so that
     * preparation and the posted broadcasts complete before the caller asserts.
     */
    private void send(String action, Intent extras) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller.get().onStartCommand(intent, 0, 1);
        idle(50);
    }

    private void send(String action) {
        send(action, null);
    }

    private void play(int index) {
        // Uses player type 0, the same as the bind intent in setUp.
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private static void idle(long ms) {
        // The main looper is paused, so idleFor advances its clock and runs only the tasks due
        // within that window; completion and position updates happen only as time is advanced
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * STATE_CHANGED values in order; a track played fresh yields "[Preparing, Playing]".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(i.getAction())) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Later errors overwrite earlier ones, so this is the most recent message, or null if no ERROR
     * broadcast has arrived.
     */
    private String lastError() {
        String message = null;
        for (Intent i : received) {
            if ((P + "broadcast.ERROR").equals(i.getAction())) {
                message = i.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        return message;
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, playlist.getCurrentIndex());
        // assertSame requires the service's current item to be the very object held by the
        // playlist at that index, not an equal copy.
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playsTheTrackItIsGivenFromItsUrlOrFromTheAssets() {
        // Track 1 is the remote file, so its player gets the http URL and the service reports that
        // it is streaming.
        play(1);
        assertPlaying(1);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8098/files/audio119719.ogg"), players.get(0).getDataSource());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Episode 119719", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // A playing track puts the service in the foreground with a notification.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // Switching tracks ends the first player (state END), and the bundled tone does not count
        // as streaming.
        play(2);
        assertPlaying(2);
        assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.END);
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(0);
        idle(500);
        send("PAUSE");
        // The position is captured right after PAUSE and must not move during the next 1000 ms.
        int position = service.getPosition();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        idle(1000);
        assertEquals(position, service.getPosition());
        received.clear();
        // Playing the current index resumes it: only a Playing state is broadcast, with no
        // Preparing, and players.size() stays 1, so no new player is created.
        play(playlist.getCurrentIndex());
        assertPlaying(0);
        assertEquals("[Playing]", states().toString());
        assertEquals(1, players.size());
    }

    @Test
    public void stopEndsPlaybackAndTheForegroundNotification() {
        play(1);
        send("STOP");
        // STOP clears the current item, resets the now-playing text to the no_track string, ends
        // the player and leaves the foreground.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAlsoShuffled() {
        play(0);
        send("NEXT");
        assertPlaying(1);
        send("PREVIOUS");
        assertPlaying(0);

        // Shuffle on while track 1 plays: it stays current, and NEXT twice plays the other two.
        send("NEXT");
        AudioItem playing = service.getCurrentItem();
        // Shuffle is switched on directly on the playlist, while track 1 is still playing.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertSame(playing, playlist.getCurrentItem());
        Set<String> heard = new HashSet<>();
        heard.add(playing.uri);
        send("NEXT");
        heard.add(service.getCurrentItem().uri);
        send("NEXT");
        heard.add(service.getCurrentItem().uri);
        // Three distinct URIs means that the two NEXTs reached the other two tracks without
        // repeating one.
        assertEquals(3, heard.size());
    }

    @Test
    public void eachRepeatModeAtTheEndsOfTheList() {
        // OFF: no wrap either way; the last track's end stops.
        play(0);
        // With repeat OFF, PREVIOUS at index 0 and NEXT at the last index both leave the current
        // track unchanged.
        send("PREVIOUS");
        assertPlaying(0);
        play(2);
        send("NEXT");
        assertPlaying(2);
        // Running past the last track's end leaves the service stopped rather than wrapping to
        // index 0.
        idle(TRACK_MS + 100);
        assertTrue(service.isStopped());

        // ALL_TRACKS: both ends wrap, and the last track's end plays the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        send("NEXT");
        assertPlaying(0);
        send("PREVIOUS");
        assertPlaying(2);
        idle(TRACK_MS + 100);
        assertPlaying(0);

        // ONE_TRACK: a track's end plays it again; NEXT still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // Counts the players so far; replaying the track on completion must create exactly one
        // more.
        int started = players.size();
        idle(TRACK_MS + 100);
        assertPlaying(2);
        assertEquals(started + 1, players.size());
        send("NEXT");
        assertPlaying(2);
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreens() {
        play(1);
        received.clear();
        service.seekTo(1500);
        // idle(0) runs the tasks that are already due without moving the clock, which delivers the
        // seek broadcast.
        idle(0);
        assertEquals(1500, service.getPosition());
        // The first broadcast after the clear carries the seek target in SEEK_POSITION.
        assertEquals(1500, received.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void playOfAnotherPlaylistHasItsManagerLoadItFirst() throws Exception {
        // Builds the same three tracks under a different key and writes them to the file that this
        // manager loads.
        Playlist saved = built("Audio119407/playlist_575876_580972_119407");
        new Playlist.PlaylistLoader(saved).save(context, "Audio119407_playlist.json");
        Intent load = Audio119407_PlaylistManager.createLoadIntent(context, "Audio119407_playlist.json");
        // A PLAY for a playlist the service does not hold starts nothing; the service fires the
        // PendingIntent, which Robolectric records as a started service.
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio119407_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "Tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        assertTrue(service.isStopped());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Runs the manager by hand on the recorded intent; its worker loads the file, and the loop
        // polls for up to about 500 rounds, idling the main looper so the loaded broadcast reaches
        // the service.
        ServiceController<Audio119407_PlaylistManager> manager = Robolectric.buildService(Audio119407_PlaylistManager.class).create();
        manager.get().onStartCommand(started, 0, 1);
        for (int i = 0; i < 500 && service.isStopped(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertEquals(saved.id, service.getPlaylist().id);
        // Index 2 of the loaded playlist is the tone, so TRACK_INDEX was kept across the load.
        assertEquals("tone.ogg", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // A playlist its manager cannot load is reported, and nothing plays.
        send("STOP");
        // With the file deleted and a different playlist id, this load cannot succeed.
        context.deleteFile("Audio119407_playlist.json");
        send("PLAY", new Intent().putExtra(P + "extra.PLAYLIST_ID", "Audio119407/other")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio119407_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "Tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 2, load, 0)));
        manager.get().onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        for (int i = 0; i < 500 && lastError() == null; i++) {
            Thread.sleep(10);
            idle(50);
        }
        // The error message is built from the TITLE extra.
        assertEquals("Unable to play Tone", lastError());
        assertTrue(service.isStopped());
        manager.destroy();
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCopyAndTheCacheIndexKeepsItsPlace() throws IOException {
        String url = "http://127.0.0.1:8098/files/audio119719.ogg";
        File copy = new File(context.getCacheDir(), "copy.ogg");
        // A one-byte file at the cached path is enough for the player to be handed that path.
        Files.write(copy.toPath(), new byte[] {1});
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, copy.getPath());
        cache.setCached(url, true);
        // 700 ms of saved progress means playback must start at or past that point.
        cache.setProgress(url, 700);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        play(1);
        assertEquals(DataSource.toDataSource(copy.getPath()), players.get(0).getDataSource());
        assertFalse(service.isStreaming());
        assertTrue(service.getPosition() >= 700);
        // The cache entry follows playback: PLAYING, then PAUSED with progress equal to the
        // service position, then STOPPED.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(url));
        idle(300);
        send("PAUSE");
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(url));
        assertEquals(service.getPosition(), cache.getItem(url).progress);
        send("STOP");
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(url));

        // Without the copy it streams from its URL; a finished track starts from the top next time.
        cache.setCached(url, false);
        play(1);
        assertEquals(DataSource.toDataSource(url), players.get(1).getDataSource());
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(url));
        // Playing the whole 2000 ms track resets the saved progress to 0.
        idle(TRACK_MS);
        assertEquals(0, cache.getItem(url).progress);
    }

    @Test
    public void anInvalidIndexOrAnUnplayableTrackLeavesItStopped() {
        // Index 7 is past the three tracks, so the no_track error is sent and no player is
        // created.
        play(7);
        assertEquals(context.getString(R.string.no_track), lastError());
        assertTrue(service.isStopped());
        assertTrue(players.isEmpty());

        // setDataSource on the stream's URL will throw this IOException, so track 0 ("Live radio")
        // fails to start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8098/stream"), new IOException("refused"));
        play(0);
        assertEquals("Unable to play Live radio", lastError());
        assertTrue(service.isStopped());
    }
}
