/*
 * Runs once for each of the 14 screen numbers, loading that screen's Audio<n>_PlaylistManager
 * class by name and recording the local broadcasts it sends under its own prefix. Jobs go in by
 * calling onStartCommand directly on a created service. run() then waits for the IntentService
 * worker to call stopSelf with that start id and idles the main looper to deliver the broadcasts.
 * The status and the current playlist are read through the manager's static getters, which are
 * found by reflection from their return types. A RadioServer answers the feed requests made by
 * EXPAND, and its gate and status fields hold or fail a response.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each of the 14 playlist managers, through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names are shared by all managers, while actions and broadcasts use the per-screen
     * prefix().
     */
    private static final String EXTRA = "com.melnetra.baltimore98rockapp.PlaylistManager.extra.";
    /**
     * One day in milliseconds; the tests below show that a playlist two days old is stale under
     * the default max age and that three days is accepted when asked for.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}_PlaylistManager")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each number becomes one run of every test, named Audio<n>_PlaylistManager.
        for (String n : "119407 119442 119715 119719 119721 119723 119727 119729 119881 119886 119887 119889 120252 256291".split(" ")) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final String screen;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service made by start(), destroyed in tearDown.
     */
    private final List<ServiceController<? extends IntentService>> controllers = new ArrayList<>();
    private Class<? extends IntentService> manager;
    private Context context;
    private RadioServer server;
    /**
     * Grows across all services in a test, so each job has a larger id than the last and
     * getStopSelfId can be compared against it.
     */
    private int startId;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + ".Audio" + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String b : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // Default category added so broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only the expansion tests create a server.
        if (server != null) {
            server.stop();
        }
        for (ServiceController<? extends IntentService> c : controllers) {
            c.destroy();
        }
    }

    private String prefix() {
        return "com.melnetra.baltimore98rockapp.Audio" + screen + ".PlaylistManager.";
    }

    private String file() {
        return "Audio" + screen + "_playlist.json";
    }

    private IntentService start() {
        ServiceController<? extends IntentService> c = Robolectric.buildService(manager).create();
        controllers.add(c);
        return c.get();
    }

    private Intent intent(String action) {
        // Every job names this screen's playlist file.
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", file());
    }

    private Intent expandIntent() {
        // Whatever the screen, expansion reads the 119407 arrays and asks to save afterwards, so a
        // successful run broadcasts PLAYLIST_EXPANDED first and PLAYLIST_SAVED last.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio119407_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio119407_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio119407_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio119407_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Queues the intent on the service like startService does; returns its start id. */
    private int send(IntentService service, Intent intent) {
        // Cleared so that only() and last() see only this job's broadcasts.
        received.clear();
        // On an IntentService this queues the intent for the worker thread and returns at once.
        service.onStartCommand(intent, 0, ++startId);
        return startId;
    }

    /** Runs a job to its end on the worker thread, then delivers its broadcasts. */
    private void run(IntentService service, Intent intent) throws InterruptedException {
        int id = send(service, intent);
        // IntentService calls stopSelf with each intent's start id after handling it, so reaching
        // this id means the job is done; the loop waits up to 1000 × 10 ms.
        for (int i = 0; i < 1000 && shadowOf(service).getStopSelfId() < id; i++) {
            Thread.sleep(10);
        }
        assertEquals(id, shadowOf(service).getStopSelfId());
        // The job's broadcasts are posted to the main looper and are delivered only by this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent only(String broadcast) {
        // Exactly one broadcast, of the given action.
        assertEquals(1, received.size());
        assertEquals(prefix() + "broadcast." + broadcast, received.get(0).getAction());
        return received.get(0);
    }

    private Intent last(String broadcast) {
        assertFalse(received.isEmpty());
        Intent intent = received.get(received.size() - 1);
        assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private Method statics(Class<?> returns) {
        for (Method m : manager.getDeclaredMethods()) {
            // Picks the first declared static method returning the given type that takes no
            // parameter or one parameter other than an Intent; setAccessible also allows private
            // getters.
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && m.getParameterCount() <= 1
                    && (m.getParameterCount() == 0 || m.getParameterTypes()[0] != Intent.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static " + returns.getSimpleName() + " getter");
    }

    /** The status as the manager's own static getter reads it from its preferences. */
    private PlaylistStatus status() throws Exception {
        // The status getter is called with a single argument, a ContextWrapper around the
        // application.
        return (PlaylistStatus) statics(PlaylistStatus.class).invoke(null, new ContextWrapper(context));
    }

    private Playlist current() throws Exception {
        // The playlist getter takes no argument.
        return (Playlist) statics(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // A private static setter, reached by reflection to install a placeholder before EXPAND.
        Method m = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        m.setAccessible(true);
        m.invoke(null, playlist);
    }

    private Playlist built(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio" + screen + "/playlist_" + screen;
        builder.ownerClassName = "com.melnetra.baltimore98rockapp.Audio" + screen;
        // Without tracks the playlist keeps only its key and owner, which is the placeholder that
        // EXPAND fills in.
        if (withTracks) {
            builder.fromResources(context, R.array.Audio119719_track_files, R.array.Audio119719_track_titles,
                    R.array.Audio119719_track_descriptions, R.array.Audio119719_track_types);
        }
        return builder.build();
    }

    private Playlist saved(long age) throws Exception {
        Playlist playlist = built(true);
        // The timestamp is set age milliseconds in the past; a negative age puts it in the future.
        playlist.timestamp = System.currentTimeMillis() - age;
        // Index 1 is saved with the playlist, and LOAD must restore it.
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, file());
        return playlist;
    }

    @Test
    public void loadsTheSavedPlaylist() throws Exception {
        // One minute old is fresh under the default max age.
        Playlist saved = saved(60000);
        run(start(), intent("LOAD"));
        assertEquals(saved.id, only("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current().isEqualTo(saved));
        assertEquals(1, current().getCurrentIndex());
        assertEquals(saved.timestamp, current().timestamp);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandsThePlaylistFromItsArraysAndSavesIt() throws Exception {
        Playlist placeholder = built(false);
        setCurrent(placeholder);
        server = new RadioServer();
        run(start(), expandIntent());
        // The first broadcast is the expansion and the last is the save.
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        last("PLAYLIST_SAVED");
        Playlist expanded = current();
        assertEquals(placeholder.id, expanded.id);
        // The notification opens the screen that owns the playlist.
        assertEquals(placeholder.ownerClassName, expanded.ownerClassName);
        // Stream, file and asset stay; the feed becomes its two episodes with an enclosure.
        assertEquals(5, expanded.size());
        // Indices 3 and 4 are the feed's two episodes, following the three fixed tracks.
        assertEquals("http://127.0.0.1:8098/files/first.ogg", expanded.getUri(3));
        assertEquals("Second", expanded.getItem(4).title);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(4).source);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file());
        // Reading the file back gives a playlist equal to the one held in memory.
        assertTrue(loader.getPlaylist(context).isEqualTo(expanded));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Playlist placeholder = built(false);
        setCurrent(placeholder);
        server = new RadioServer();
        // The gate holds the server's response until it is counted down, and requested signals
        // that the expansion has reached the server, so CANCEL arrives while the job is running.
        server.gate = new CountDownLatch(1);
        IntentService service = start();
        int expandId = send(service, expandIntent());
        assertTrue(server.requested.await(5, TimeUnit.SECONDS));
        // CANCEL is sent with its own id without clearing received, so any broadcast from the
        // expansion stays visible.
        service.onStartCommand(intent("CANCEL"), 0, ++startId);
        server.gate.countDown();
        // Waits only for the expansion's id to reach stopSelf.
        for (int i = 0; i < 1000 && shadowOf(service).getStopSelfId() < expandId; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The current playlist is still the same placeholder object, and no file was written.
        assertSame(placeholder, current());
        assertFalse(context.getFileStreamPath(file()).exists());
    }

    @Test
    public void aSavedPlaylistOlderThanTheMaxAgeIsStaleAndMaxAgeZeroTakesAnyAge() throws Exception {
        IntentService service = start();
        // Two days old exceeds the default max age, so LOAD reports STALE; a three-day
        // MAX_AGE_MILLISECS then accepts the same file.
        saved(2 * DAY);
        run(service, intent("LOAD"));
        assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        run(service, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY));
        only("PLAYLIST_LOADED");
        // A timestamp in the future is stale too.
        saved(-DAY);
        run(service, intent("LOAD"));
        assertEquals(PlaylistStatus.STALE, status());
        // A max age of 0 accepts the future timestamp as well.
        run(service, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        only("PLAYLIST_LOADED");
        // With the file gone, LOAD reports NOT_FOUND.
        assertTrue(context.deleteFile(file()));
        run(service, intent("LOAD"));
        assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFailedOrCancelledJobEndsWithItsOwnStatus() throws Exception {
        try (FileOutputStream out = context.openFileOutput(file(), Context.MODE_PRIVATE)) {
            // Malformed JSON makes LOAD report ERROR_LOADING rather than NOT_FOUND.
            out.write("{not json".getBytes());
        }
        IntentService service = start();
        run(service, intent("LOAD"));
        assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        setCurrent(built(false));
        server = new RadioServer();
        // A 404 from the feed makes the expansion fail with ERROR_EXPANDING.
        server.status = 404;
        run(service, expandIntent());
        assertEquals("ERROR_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));

        // Cancelled before it starts: reported once, as cancelled.
        IntentService cancelled = start();
        // CANCEL is queued on a fresh service before the expansion, so the expansion is reported
        // once, as CANCELLED_EXPANDING.
        send(cancelled, intent("CANCEL"));
        run(cancelled, expandIntent());
        assertEquals("CANCELLED_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // A busy status left behind by an ended process does not outlive a new start.
        context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        assertEquals(PlaylistStatus.LOADING, status());
        assertNotNull(start());
        // Creating a new service resets the left-over LOADING status to UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }
}
