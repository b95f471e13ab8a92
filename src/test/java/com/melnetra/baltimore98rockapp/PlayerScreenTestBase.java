/*
 * Drives one player screen through its everyday jobs in Robolectric, reaching it the way a person
 * would: from its dashboard tile, then by taps, long-presses and menu choices. openScreen prepares
 * storage, the MediaPlayer shadow, a local HTTP server and service binders, and only then opens
 * the screen, so the screen finds its binders waiting; closeScreen undoes all of it because static
 * state outlives a test. The services are real instances that the test feeds by hand: idle() hands
 * each started intent to its service and then runs the main looper, and waitFor repeats that until
 * a condition holds. The server's replies are steered by volatile fields that server threads read
 * and the tests set.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of a player screen, each run as a person would from the screen's dashboard tile: taps
 * on rows and controls, options-menu and context-menu choices. The services run for real (started
 * intents are handed to them, binds get their binders); playback runs on Robolectric's MediaPlayer
 * shadow (every track lasts 1:30); streams, 7.html, feeds and files come from a JDK HttpServer on
 * 127.0.0.1 at the port the screen's playlist arrays name.
 *
 * A screen's test extends this and names its activity class in screen(). The base reads the rest
 * from the screen's resources: R.array.{Screen}_track_files, _titles, _descriptions, _types (a
 * stream, a file and an asset track, a track after the stream and one before the asset; a feed
 * track makes the list expandable), R.string.{Screen}_activity_title, and its rows' ids row_title
 * and row_state. Override rowTitle(type) where the rows differ from the arrays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTestBase {
    /**
     * Duration of every track, handed to the MediaPlayer shadow: 90,000 ms shows as "1:30", and
     * half of it, 45,000 ms, as "0:45".
     */
    private static final int DURATION_MS = 90_000;
    /**
     * Song title served at the end of the status page; the live-stream info test looks for it in
     * the title text.
     */
    private static final String SONG = "Test Song, live";
    /**
     * Title prefix for feed and playlist entries; serve appends feedRevision, so revision 1 gives
     * "Feed track r1" and revision 2 gives "Feed track r2".
     */
    private static final String FEED_TITLE = "Feed track r";

    /** The player screen under test. */
    protected abstract Class<? extends Activity> screen();

    protected Application app;
    /**
     * Replaced by each open() and by recreate in the screen-turn test, so helpers always read the
     * screen that is current.
     */
    protected Activity activity;
    /**
     * Kept so reopen and closeScreen can pause, stop and destroy the screen, and so the turn test
     * can recreate it; it stays null if open fails before building the screen.
     */
    private ActivityController<? extends Activity> controller;
    private HttpServer server;
    /**
     * Services keyed by class name; service() creates each one once per test, and closeScreen
     * calls onDestroy on every entry.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so the first start a service receives has id 1.
     */
    private int startId;
    /**
     * Intents registered by bind(); deliverStartedServices skips any started intent that
     * filterEquals one of these, because Robolectric also lists binds among started services.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * While set, serve sends the first 1024 bytes of audio and then waits on it for up to 10 s,
     * which keeps a download running. It is volatile because server threads read it.
     */
    private volatile CountDownLatch heldDownloads;
    /**
     * Suffix for feed and playlist titles and for the episode file name; the refresh test raises
     * it to 2 before it fetches again.
     */
    private volatile int feedRevision = 1;
    /**
     * HTTP status returned for 7.html only; the no-status-page test sets 404.
     */
    private volatile int pageStatus = 200;
    /**
     * Incremented by server threads for each 7.html request and read by the test, which expects a
     * failed page to be asked for only once.
     */
    private volatile int pageRequests;

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // The server listens on the port of the screen's stream URL, because the playlist arrays
        // fix the addresses the screen will request.
        server = startServer(new URL(arrayEntry("files", "stream")).getPort());
        // The binders are registered before open(), so the screen's bindService calls already have
        // an answer when it starts.
        bind(AudioService.class, new Intent("com.melnetra.baltimore98rockapp.audio.action.START"));
        bind(AudioCacheService.class, new Intent());
        open();
    }

    /** Static state outlives a test under Robolectric: the screen and services are ended here. */
    @After
    public void closeScreen() {
        // Releases any server thread held mid-download, so its await returns before the server
        // stops instead of waiting out its 10 s.
        if (heldDownloads != null) {
            heldDownloads.countDown();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Clears the cache map registered under PlaylistAdapter.CACHE_FILE, so the next test does
        // not see this test's downloads or positions.
        AudioCacheService.registerCacheMap(PlaylistAdapter.CACHE_FILE, null);
        // Drops the file-descriptor transform and metadata set by trackInfoOfAnAsset.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- the jobs ----

    @Test
    public void showsThePlaylist() {
        String[] titles = app.getResources().getStringArray(arrayId("titles"));
        String[] types = app.getResources().getStringArray(arrayId("types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // A feed row shows the title fetched from the server, which is revision 1 on first
            // load, and not the title in the array.
            expected.add("feed".equals(types[i]) ? FEED_TITLE + 1 : titles[i]);
        }
        assertEquals(expected, rowTitles());
        // Looks the title up by name: a screen class Audio119889 reads the string
        // Audio119889_activity_title.
        int title = app.getResources().getIdentifier(screen().getSimpleName() + "_activity_title", "string", app.getPackageName());
        assertEquals(app.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void tapOnARowPlaysIt() {
        play(rowTitle("file"));
        assertEquals(rowTitle("file"), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The playing row's state icon switches to the platform play drawable.
        assertEquals(android.R.drawable.ic_media_play, iconOf(row(rowTitle("file")).findViewById(R.id.row_state)));
    }

    @Test
    public void pauseAndResume() {
        play(rowTitle("file"));
        click(R.id.pause);
        // The pause tap is complete only when both the service reports paused and the play button
        // is shown again.
        waitFor("paused", () -> audio().isPaused() && activity.findViewById(R.id.play).isShown());
        click(R.id.play);
        waitFor("playing again", () -> audio().isPlaying() && activity.findViewById(R.id.pause).isShown());
        assertEquals(rowTitle("file"), audio().getCurrentItem().title);
    }

    @Test
    public void stop() {
        play(rowTitle("file"));
        // Stop is chosen from the options menu, and the elapsed time must fall back to "0:00".
        menu(R.id.stop);
        waitFor("stopped", () -> audio().isStopped() && activity.findViewById(R.id.play).isShown());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void next() {
        play(rowTitle("stream"));
        // The arrays place a track after the stream, so current index + 1 is a valid playlist
        // entry.
        String following = audio().getPlaylist().getItem(audio().getPlaylist().getCurrentIndex() + 1).title;
        click(R.id.next);
        waitFor("next track playing", () -> audio().isPlaying() && following.equals(audio().getCurrentItem().title));
        assertEquals(following, text(R.id.track_title));
    }

    @Test
    public void previous() {
        play(rowTitle("asset"));
        // The arrays place a track before the asset, so current index − 1 is a valid playlist
        // entry.
        String before = audio().getPlaylist().getItem(audio().getPlaylist().getCurrentIndex() - 1).title;
        click(R.id.prev);
        waitFor("previous track playing", () -> audio().isPlaying() && before.equals(audio().getCurrentItem().title));
        assertEquals(before, text(R.id.track_title));
    }

    @Test
    public void seekShowsElapsedAndTotalTime() {
        play(rowTitle("file"));
        assertEquals("1:30", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.requestFocus();
        // A SeekBar's default key step is a twentieth of its range, so ten D-pad presses land
        // halfway: about 45,000 of 90,000 ms, checked within 1,000 ms.
        for (int i = 0; i < 10; i++) {
            seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        idle();
        assertEquals(45_000, audio().getPosition(), 1000);
        assertEquals("0:45", text(R.id.time_current));
        // Advances the main looper's clock by 3 s, so the timer should move the display from
        // "0:45" to "0:48".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("elapsed time", () -> "0:48".equals(text(R.id.time_current)));
    }

    @Test
    public void shuffleFromTheMenuIsShownToldAndKept() throws Exception {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        // With shuffle off, the indicator is tinted differently from the play button; turning
        // shuffle on gives it the play button's tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // A fresh screen must read the kept setting: the menu item is checked and the indicator is
        // still tinted.
        reopen();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        // Tapping the indicator turns shuffle off, shows a toast and removes the tint.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void repeatFromTheMenuIsShownToldAndKept() throws Exception {
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        reopen();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        // Tapping the indicator steps from repeat-one to repeat-all: the toast, the icon and the
        // tint all change.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
        // Repeat off removes the tint that matches the play button.
        menu(R.id.repeat_mode_off);
        assertNotEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void goToTheCurrentTrack() {
        // Nothing has been played yet, so the screen answers with a toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** An expandable playlist (one with a feed track) is fetched again; any other has no refresh. */
    @Test
    public void refreshAnExpandablePlaylist() {
        // Only a screen with a feed track offers refresh; any other screen's menu has no refresh
        // item.
        if (!java.util.Arrays.asList(app.getResources().getStringArray(arrayId("types"))).contains("feed")) {
            assertNull(optionsMenu().findItem(R.id.refresh));
            return;
        }
        assertNotNull(row(FEED_TITLE + 1));
        // Set before refreshing so the next feed fetch returns "Feed track r2" and a new episode
        // file.
        feedRevision = 2;
        menu(R.id.refresh);
        waitFor("refreshed rows", () -> rowTitles().contains(FEED_TITLE + 2));
        assertFalse(rowTitles().contains(FEED_TITLE + 1));
        // Once the refresh ends, its action view must be collapsed.
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfALiveStream() {
        // The served status page carries 128 and SONG, and the dialog must show the song, the
        // online status and the formatted bitrate 128.
        contextItem(rowTitle("stream"), R.string.audio_context_menu_track_info);
        View info = waitForTrackInfo();
        assertTrue(textIn(info, R.id.title_text).contains(SONG));
        assertTrue(textIn(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
        assertTrue(textIn(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    /** A stream whose status page fails shows its title only, and is not asked again. */
    @Test
    public void trackInfoOfAStreamWithoutStatusPage() {
        pageStatus = 404;
        // Runs twice: each time the title alone is shown, and pageRequests staying at 1 proves the
        // second lookup skipped the page.
        for (int i = 0; i < 2; i++) {
            contextItem(rowTitle("stream"), R.string.audio_context_menu_track_info);
            View info = waitForTrackInfo();
            assertEquals(rowTitle("stream"), textIn(info, R.id.title_text));
            assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
            // Dismissing the dialog means the next waitForTrackInfo only passes once a new dialog
            // is showing.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, pageRequests);
    }

    /** An asset's artist tag shows with its own title and description. */
    @Test
    public void trackInfoOfAnAsset() throws IOException {
        // Robolectric's retriever knows no tags unless told.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Assets sit in a folder named after the screen, for example Audio119889/ followed by the
        // asset's file name.
        AssetFileDescriptor fd = app.getAssets().openFd(screen().getSimpleName() + "/" + arrayEntry("files", "asset"));
        // The transform keys a source by its start offset, so when the screen opens the same asset
        // region, the retriever finds this artist tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
            fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test tones");
        fd.close();
        assertEquals("Test tones", textIn(assetTrackInfo(), R.id.artist_text));
    }

    /** Opens an asset's track info: its title and description, and no stream status. */
    protected View assetTrackInfo() {
        // Shared with subclasses, which may add their own checks on the view it returns.
        contextItem(rowTitle("asset"), R.string.audio_context_menu_track_info);
        View info = waitForTrackInfo();
        assertEquals(rowTitle("asset"), textIn(info, R.id.title_text));
        assertEquals(arrayEntry("descriptions", "asset"), textIn(info, R.id.description_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        return info;
    }

    /**
     * The screen turns while an asset's tags are read, before its playlist is loaded again: the
     * turned screen ends the lookup. The framework shows the managed progress dialog again on the
     * turned screen; Robolectric keeps no managed dialogs, so the test shows it as the framework
     * would.
     */
    @Test
    public void trackInfoOfAnAssetWhileTheScreenTurns() {
        // choose and not contextItem: the looper is not idled, so the tag lookup and its progress
        // dialog are still running.
        choose(rowTitle("asset"), R.string.audio_context_menu_track_info);
        int progress = 0;
        // Finds the progress dialog's id by counting up from 0; this relies on the lookup having
        // registered one.
        while (!(shadowOf(activity).getDialogById(progress) instanceof ProgressDialog)) {
            progress++;
        }
        // Recreation gives a new activity, and every helper works on it from here on.
        activity = controller.recreate().get();
        activity.showDialog(progress);
        final int id = progress;
        // The lookup counts as ended once the new activity no longer holds a dialog with that id;
        // the final copy lets the lambda capture it.
        waitFor("lookup ended", () -> shadowOf(activity).getDialogById(id) == null);
    }

    @Test
    public void setAsRingtoneNotificationSoundAndAlarm() {
        // Each menu entry at index i must set the default sound of the matching RingtoneManager
        // type at the same index.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            final int type = types[i];
            contextItem(rowTitle("asset"), entries[i]);
            waitFor("sound set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    @Test
    public void aLiveStreamIsNoRingtone() {
        // The stream cannot be used as a sound: the toast's text is built with the word for
        // ringtone.
        contextItem(rowTitle("stream"), R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
    }

    /** A row's track from its context menu; the playing track from the options menu. */
    @Test
    public void share() {
        contextItem(rowTitle("file"), R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A row share formats listening_to with "title url" as a single argument.
        assertEquals(app.getString(R.string.listening_to, rowTitle("file") + " " + arrayEntry("files", "file")),
            sent.getStringExtra(Intent.EXTRA_TEXT));
        play(rowTitle("stream"));
        menu(R.id.share);
        // The options-menu share formats listening_to with the title only and appends the URL
        // after it, unlike the row share.
        assertEquals(app.getString(R.string.listening_to, rowTitle("stream")) + " " + arrayEntry("files", "stream"),
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void download() {
        contextItem(rowTitle("file"), R.string.audio_context_menu_download);
        waitForDownload();
        // A plain download must not start playback; the row shows the download-done icon.
        assertFalse(audio().isPlaying());
        assertEquals(android.R.drawable.stat_sys_download_done, iconOf(row(rowTitle("file")).findViewById(R.id.row_state)));
    }

    @Test
    public void downloadAndPlay() {
        contextItem(rowTitle("file"), R.string.audio_context_menu_download_and_play);
        waitForDownload();
        waitFor("playing the download", () -> audio().isPlaying() && rowTitle("file").equals(audio().getCurrentItem().title));
        // The downloaded track must play from the cached file rather than stream.
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelADownload() {
        // Set before the download starts, so the server holds the transfer after 1 KB and the
        // download is still running when the cancel is chosen.
        heldDownloads = new CountDownLatch(1);
        contextItem(rowTitle("file"), R.string.audio_context_menu_download);
        // While the download runs, the row's context menu offers cancel in place of download.
        waitFor("download running", () -> contextEntries(rowTitle("file")).contains(
            app.getString(R.string.audio_context_menu_cancel_download)));
        contextItem(rowTitle("file"), R.string.audio_context_menu_cancel_download);
        // Lets the held server thread finish or fail once the client has gone.
        heldDownloads.countDown();
        waitFor("download cancelled", () -> contextEntries(rowTitle("file")).contains(
            app.getString(R.string.audio_context_menu_download)));
        assertFalse(cacheItem().cached);
        // A cancelled download leaves either no path or no file at that path.
        assertTrue(cacheItem().path == null || !new File(cacheItem().path).exists());
    }

    @Test
    public void deleteADownload() {
        contextItem(rowTitle("file"), R.string.audio_context_menu_download);
        File file = waitForDownload();
        contextItem(rowTitle("file"), R.string.audio_context_menu_delete_download);
        waitFor("download deleted", () -> !file.exists() && !cacheItem().cached);
        assertTrue(contextEntries(rowTitle("file")).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void resetTheStoredPosition() {
        play(rowTitle("file"));
        // Five seconds of playback on the shadow clock; stopping then stores a position of at
        // least 5,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        menu(R.id.stop);
        waitFor("position stored", () -> cacheItem().progress >= 5000);
        // Restart sets the stored position to 0, so the next play starts within the first second.
        contextItem(rowTitle("file"), R.string.audio_context_menu_restart);
        assertEquals(0, cacheItem().progress);
        play(rowTitle("file"));
        assertTrue(audio().getPosition() < 1000);
    }

    /** The screen's cache check on opening: a download whose file is gone is offered again. */
    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgain() {
        contextItem(rowTitle("file"), R.string.audio_context_menu_download);
        // The file is removed behind the cache's back; on reopening, the screen must notice it and
        // offer download again.
        assertTrue(waitForDownload().delete());
        reopen();
        waitFor("download offered again", () -> contextEntries(rowTitle("file"))
            .contains(app.getString(R.string.audio_context_menu_download)));
    }

    // ---- per-screen data (override where a screen differs) ----

    /** The title of the screen's first track of a type (stream, file, asset), as its row shows it. */
    protected String rowTitle(String type) {
        // By default a row shows its array title; screens whose rows differ override this.
        return arrayEntry("titles", type);
    }

    /** The entry of R.array.{Screen}_track_{kind} for the screen's first track of a type. */
    protected String arrayEntry(String kind, String type) {
        String[] types = app.getResources().getStringArray(arrayId("types"));
        // Uses the first index whose type matches: with types {stream, file, asset}, kind "files"
        // and type "file" return files[1].
        for (int i = 0; i < types.length; i++) {
            if (type.equals(types[i])) {
                return app.getResources().getStringArray(arrayId(kind))[i];
            }
        }
        // A screen that lacks a required track type fails here with a readable message.
        throw new AssertionError(screen().getSimpleName() + " has no " + type + " track");
    }

    private int arrayId(String kind) {
        // Builds the resource name from the class name, for example Audio119889_track_titles;
        // getIdentifier returns 0 when the name is absent.
        return app.getResources().getIdentifier(screen().getSimpleName() + "_track_" + kind, "array", app.getPackageName());
    }

    // ---- the server ----

    /**
     * 7.html: a SHOUTcast status page; *.xml: an RSS feed of one episode; *.pls, *.m3u: a list of
     * one stream (their titles end in the feed's revision); anything else: audio bytes, held back
     * after the first KB while heldDownloads is set.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = null;
        if (path.endsWith("/7.html")) {
            pageRequests++;
            // A comma-separated status body ending in SONG; 128 is the value the live-stream test
            // expects as the bitrate.
            text = "<html><body>12,1,40,500,9,128," + SONG + "</body></html>";
        } else if (path.endsWith(".xml")) {
            text = "<rss><channel><item><title>" + FEED_TITLE + feedRevision + "</title><description>From the feed</description>"
                + "<enclosure url=\"" + base + "/files/episode" + feedRevision + ".ogg\" type=\"audio/ogg\"/></item></channel></rss>";
        } else if (path.endsWith(".pls")) {
            text = "[playlist]\nFile1=" + base + "/feedstream\nTitle1=" + FEED_TITLE + feedRevision + "\nNumberOfEntries=1\n";
        } else if (path.endsWith(".m3u")) {
            text = "#EXTM3U\n#EXTINF:-1," + FEED_TITLE + feedRevision + "\n" + base + "/feedstream\n";
        }
        // Anything that is not a page, feed or list gets 64 KB of zero bytes, labelled audio/ogg.
        byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[64 * 1024];
        exchange.getResponseHeaders().set("Content-Type", text != null ? "text/html" : "audio/ogg");
        // Only the status page uses pageStatus; every other path answers 200 with the exact body
        // length.
        exchange.sendResponseHeaders(path.endsWith("/7.html") ? pageStatus : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only audio replies are held: the first 1024 bytes are sent and flushed, then the
            // thread waits; afterwards the rest follows from offset head, that is 65,536 − 1,024 =
            // 64,512 bytes.
            CountDownLatch held = text == null ? heldDownloads : null;
            int head = held != null ? 1024 : 0;
            if (held != null) {
                out.write(body, 0, head);
                out.flush();
                held.await(10, TimeUnit.SECONDS);
            }
            out.write(body, head, body.length - head);
        } catch (IOException | InterruptedException e) {
            // the client went away (a cancelled download)
        }
    }

    /** The port is fixed by the arrays: another test run on this machine may hold it a while. */
    private HttpServer startServer(int port) throws Exception {
        // Retries the bind every 200 ms for up to 60 s while the port is taken, then rethrows the
        // BindException; other exceptions propagate at once.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try {
                HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                started.createContext("/", this::serve);
                // A cached pool lets other requests, such as pages and feeds, be served while one
                // thread waits on a held download.
                started.setExecutor(Executors.newCachedThreadPool());
                started.start();
                return started;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    // ---- the screen, as a person uses it ----

    /** Taps the screen's tile on the dashboard and starts what it opens; waits for the playlist. */
    protected void open() {
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        List<String> classes = java.util.Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The tile's position is the index of the screen's class name in activity_000_classes.
        int tile = classes.indexOf(screen().getName());
        tiles.scrollToPosition(tile);
        // Scrolling and idling first make sure the tile's view holder exists before it is clicked.
        idle();
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen().getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the dashboard started, so it receives whatever
        // extras the tile put there.
        controller = Robolectric.buildActivity(screen(), intent).setup();
        activity = controller.get();
        // Waits until the playlist has rows, the seek bar exists and the bound service has a
        // playlist.
        waitFor("playlist shown and player bound", () -> recycler().getAdapter() != null
            && recycler().getAdapter().getItemCount() > 0 && ((SeekBar) activity.findViewById(R.id.seekbar)) != null
            && audio().getPlaylist() != null);
    }

    protected void reopen() {
        // The old screen is torn down and the looper idled before a new one opens from the
        // dashboard.
        controller.pause().stop().destroy();
        idle();
        open();
    }

    protected RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row that shows a title. */
    protected View row(String title) {
        int i = rowTitles().indexOf(title);
        assertTrue("no row " + title, i >= 0);
        // Scrolls to the row and idles so its view holder is laid out before it is fetched.
        recycler().scrollToPosition(i);
        idle();
        return recycler().findViewHolderForAdapterPosition(i).itemView;
    }

    /** The titles the rows show, scrolling through the list. */
    protected List<String> rowTitles() {
        RecyclerView recycler = recycler();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            // lays the rows out now rather than on the next frame
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
            recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            titles.add(textIn(holder.itemView, R.id.row_title));
        }
        return titles;
    }

    protected void play(String title) {
        row(title).performClick();
        // A tap counts only once the service plays that title and the pause button is shown.
        waitFor(title + " playing", () -> audio().isPlaying() && title.equals(audio().getCurrentItem().title)
            && activity.findViewById(R.id.pause).isShown());
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    protected void menu(int itemId) {
        assertNotNull(optionsMenu().findItem(itemId));
        // Runs the item's action as if it had been chosen from the toolbar menu.
        optionsMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Long-presses a row and returns the titles of its context menu, then closes the menu. */
    protected List<String> contextEntries(String title) {
        ListView list = openContextMenu(title);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // Closes the context menu so that later long-presses open a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return entries;
    }

    /** Long-presses a row and chooses an entry of its context menu. */
    protected void contextItem(String title, int entry) {
        choose(title, entry);
        idle();
    }

    /** Chooses a context menu entry, leaving what it starts to run. */
    private void choose(String title, int entry) {
        ListView list = openContextMenu(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the entry by its resolved title and clicks it with position and id both
            // equal to i.
            if (app.getString(entry).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no entry " + app.getString(entry) + " for " + title);
    }

    private ListView openContextMenu(String title) {
        // The long-press must be handled, and the context menu then becomes the latest dialog.
        assertTrue(row(title).performLongClick());
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private View waitForTrackInfo() {
        // The info dialog is the support-library AlertDialog, so the platform context-menu dialog,
        // even while it is still the latest, does not satisfy the wait.
        waitFor("track info shown", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
            && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info fields sit inside the dialog's scrollview, which the tests search with textIn.
        return dialog.findViewById(R.id.scrollview);
    }

    private File waitForDownload() {
        // Done only when the cache marks the item cached and its file exists; the row must then
        // offer delete.
        waitFor("downloaded", () -> cacheItem().cached && new File(cacheItem().path).exists());
        assertTrue(contextEntries(rowTitle("file")).contains(app.getString(R.string.audio_context_menu_delete_download)));
        return new File(cacheItem().path);
    }

    private CacheItem cacheItem() {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The item is looked up by the file track's URL; when no map is registered yet, an empty
        // item is returned instead of null.
        return map != null ? map.getItem(arrayEntry("files", "file")) : CacheItem.createEmpty();
    }

    private int iconOf(int viewId) {
        return iconOf(activity.findViewById(viewId));
    }

    private static int iconOf(View image) {
        // Reads the resource id the shadow drawable was created from, so an icon can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    protected String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static String textIn(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    // ---- services and waiting ----

    protected AudioService audio() {
        return (AudioService) service(AudioService.class.getName());
    }

    private Service service(String className) {
        // Created and given onCreate once per class on first use, and then reused for every later
        // call.
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Binds to a service answer with its own binder. */
    private void bind(Class<? extends Service> type, Intent intent) {
        intent.setClass(app, type);
        bindIntents.add(intent);
        // Robolectric answers bindService for this intent with the service's own binder from
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
            service(type.getName()).onBind(intent));
    }

    /** Hands every started intent to its service (Robolectric lists the binds there too). */
    private void deliverStartedServices() {
        Intent intent;
        // Drains the started-service queue: binds are skipped, and each other intent goes to
        // onStartCommand with flags 0 and the next start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Intent started = intent;
            if (bindIntents.stream().anyMatch(started::filterEquals)) {
                continue;
            }
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    protected void idle() {
        // Runs twice because a service may post work to the looper and a looper task may start a
        // service.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services and the main looper until a condition holds, for at most 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 10 s wall-clock limit; the 5 ms sleeps give server and worker threads time, and fail
        // ends the wait with an AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
