/*
 * Tests AudioCacheService through its binder and start intents against a local HttpServer that
 * serves three paths: a full track, a slow copy that stalls after 1000 bytes until released, and a
 * short HTML page. Robolectric only records the services a context starts, so runStartedServices
 * builds and starts the cache's own services itself, and await keeps doing that and idling the
 * main looper until a condition holds or 10 s pass. A receiver records every local broadcast, and
 * received filters them by action and extra. tearDown unregisters, destroys every service,
 * releases the slow handler, stops the server and resets the index registry.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs through AudioCacheService's binder and intents, with FileDownloader and the index
 * services run as Android would, against bytes served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the actions, extras and service class names, which are all qualified by the
     * package.
     */
    private static final String P = "com.melnetra.baltimore98rockapp.";
    /**
     * Refilled in setUp with (byte) i, so the content wraps every 256 bytes: index 300 holds
     * (byte) 300 = 44.
     */
    private static final byte[] TRACK = new byte[3000];
    /**
     * The only started services that runStartedServices runs; every other started intent is kept
     * in otherServices.
     */
    private static final List<String> CACHE_SERVICES = Arrays.asList(P + "FileDownloader", P + "AudioCacheSaver",
            P + "AudioCacheLoader", P + "AudioCacheUpdater");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast the recorder saw, in arrival order; received reads them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * One controller per service class name, so later starts of the same class reach the same
     * instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Counted down by the slow handler once its first 1000 bytes are flushed, so a test can act
     * mid-transfer.
     */
    private final CountDownLatch slowHalfSent = new CountDownLatch(1);
    /**
     * Lets the slow handler send the rest; counted down by a test or by tearDown, and the handler
     * gives up waiting after 10 s anyway.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written by the server's handler thread while the test thread reads it, hence a thread-safe
     * list.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * The download notification as it stood at the last PROGRESS broadcast; read later because the
     * notification is gone once the download ends.
     */
    private Notification progressNotification;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before each startCommand, so every start request gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The header announces all 3000 bytes, although only 1000 follow before the handler
            // blocks.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                slowHalfSent.countDown();
                // If nothing releases it within 10 s, await returns false and the rest is still
                // written.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Five bytes are announced and sent; the text/html content type is what the
            // refused-type test expects to be reported.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p>x</p>".getBytes(), 0, 5);
            }
        });
        server.start();
        // Robolectric's external storage starts out removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // Added so that broadcasts carrying the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        startCacheService();
        // Registered after the cache service's own receivers, so a PROGRESS broadcast finds the
        // notification that the service has just updated.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // LocalBroadcastManager outlives a test: tearDown takes this and the services' receivers off it.
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                // Read at this moment, because by the time a test checks, the finished download
                // has removed the notification.
                progressNotification = shadowOf(notificationManager()).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The cache service goes first, then every service that runStartedServices created.
        controller.destroy();
        for (ServiceController<?> started : running.values()) {
            started.destroy();
        }
        // Frees a slow handler thread still blocked on the latch, so it does not outlive the test
        // by up to 10 s.
        slowRelease.countDown();
        server.stop(0);
        // Resets the static index registry for each file name used here, so one test's index does
        // not reach the next.
        for (String file : new String[]{"", "audio_cache.dat", "Audio119407_cache.dat"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
    }

    private void startCacheService() {
        // create() runs onCreate only; start requests are sent later through withIntent and
        // startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Through the binder, as the screens and the player reach the service.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // The binder's reference gives the same instance the controller holds, so calls here and
        // intents sent to the controller act on one service.
        service = binder.serviceReference.get();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Robolectric only records the services started from a context: run the cache's own ones here,
     * one instance per class as Android does, and keep the other intents (the autoplay target).
     */
    private void runStartedServices() throws ReflectiveOperationException {
        // getNextStartedService removes each intent it returns, so the loop drains everything
        // started so far.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!CACHE_SERVICES.contains(name)) {
                otherServices.add(intent);
                continue;
            }
            ServiceController<?> started = running.get(name);
            if (started == null) {
                // A class is built with the first intent it is started with; later intents only go
                // through withIntent.
                started = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                running.put(name, started);
            }
            started.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Services are run both before and after idling, since a service's start can post work
            // to the main looper and that work can start further services.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the HTTP server and background threads time to move on between
            // checks.
            Thread.sleep(5);
        }
    }

    /** The given extra (by default STATUS, else FROM_URI) of each local broadcast of action. */
    private List<String> received(String action, String... extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                // Broadcasts without the requested extra fall back to FROM_URI, which is why the
                // FileDownloader actions below compare against lists of URLs.
                String status = intent.getStringExtra(P + (extra.length > 0 ? extra[0] : "extra.STATUS"));
                values.add(status != null ? status : intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }
        return values;
    }

    private void awaitStatus(String url, CacheItem.CacheState state) throws Exception {
        await(() -> service.getCacheItem(url).state == state);
    }

    private String download(String path) throws Exception {
        String url = url(path);
        // download() returns only once the entry's state has become DOWNLOADED, or fails after 10
        // s.
        assertTrue(service.downloadFile(url));
        awaitStatus(url, CacheItem.CacheState.DOWNLOADED);
        return url;
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndAutoplay() throws Exception {
        String url = url("/track.mp3");
        // The service starts this intent once the download is done, so it shows up among
        // otherServices rather than being run.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("play").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url, false, true, play));
        await(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        assertEquals(Arrays.asList(url), received("FileDownloader.broadcast.DOWNLOADING"));
        assertEquals(Arrays.asList(url), received("FileDownloader.broadcast.PROGRESS"));
        assertEquals(Arrays.asList(url), received("FileDownloader.broadcast.DOWNLOADED"));
        // The status broadcasts arrive in this order, exactly once each.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("AudioCache.broadcast.STATUS_CHANGE"));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        String path = service.getItemPath(url);
        assertTrue(service.hasFile(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // The last progress snapshot names the cached file and shows all 3000 of 3000 bytes.
        assertEquals(new File(path).getName(), progressNotification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TRACK.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", otherServices.get(0).getAction());
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));

        // Asked again, the cached file is reported without a new download or notification.
        assertTrue(service.startDownload(url, false, true, play));
        // Idling the main looper is enough here, as no service needs starting for a file that is
        // already cached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(url), received("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // Nothing was queued for a service, so no new download started.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelsTheRunningDownloadAndGoesOnWithTheQueuedOne() throws Exception {
        String slow = url("/slow.mp3");
        String next = url("/track.mp3");
        assertTrue(service.downloadFile(slow));
        assertTrue(service.downloadFile(next));
        // Waiting for the first 1000 bytes makes the cancel hit a transfer in progress, not a
        // queued one.
        await(() -> slowHalfSent.getCount() == 0);
        service.cancelDownload(slow);
        // Delivers the cancel to the downloader before the server is released, so the stalled read
        // ends as a cancellation rather than a completed download.
        runStartedServices();
        slowRelease.countDown();
        awaitStatus(next, CacheItem.CacheState.DOWNLOADED);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertEquals(Arrays.asList(slow), received("FileDownloader.broadcast.CANCELLED"));
        assertEquals(Arrays.asList(next), received("FileDownloader.broadcast.DOWNLOADED"));
        assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
        assertFalse(service.hasFile(slow));
        // Both files belong in one directory; the listing holds only the next track, so the
        // partial slow file was removed.
        assertEquals(Arrays.asList(new File(service.getItemPath(next)).getName()),
                Arrays.asList(new File(service.getItemPath(slow)).getParentFile().list()));
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = download("/track.mp3");
        File file = new File(service.getItemPath(url));
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());

        assertEquals(Arrays.asList(url), received("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
        // After a delete the entry stays known, with its state reset to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void deletingWhatIsNotThereOnlyResetsTheEntry() throws Exception {
        // A URL the service has never seen gives false.
        assertFalse(service.deleteCachedFile(url("/never.mp3")));
        String url = download("/track.mp3");
        // Removes the file behind the service's back; the delete call below still succeeds but
        // sends neither DELETED nor ERROR.
        assertTrue(new File(service.getItemPath(url)).delete());

        assertTrue(service.deleteCachedFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasFile(url));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(received("AudioCache.broadcast.DELETED").isEmpty());
        assertTrue(received("AudioCache.broadcast.ERROR").isEmpty());
    }

    @Test
    public void selectsTheSharedIndexAndMergesAScreensOwnIntoIt() throws Exception {
        String shared = url("/shared.mp3");
        String own = url("/own.mp3");
        AudioCacheMap sharedMap = new AudioCacheMap(null);
        sharedMap.setPath(shared, "/music/shared.mp3");
        sharedMap.setCached(shared, true);
        // The index files are written to app storage beforehand, so the service has to read them
        // from disk.
        sharedMap.save(app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap ownMap = new AudioCacheMap(null);
        ownMap.setProgress(own, 5000);
        File ownFile = app.getFileStreamPath("Audio119407_cache.dat");
        ownMap.save(ownFile);

        service.selectFile("audio_cache.dat");
        service.loadAndMerge("Audio119407_cache.dat");
        // The screen's own file disappearing shows that its entries were merged into the shared
        // index.
        await(() -> received("AudioCache.broadcast.LOADED").size() == 2 && !ownFile.exists());

        assertEquals(Arrays.asList("audio_cache.dat", "Audio119407_cache.dat"),
                received("AudioCache.broadcast.LOADED", "extra.FILENAME"));
        assertTrue(service.hasFile(shared));
        assertEquals("/music/shared.mp3", service.getItemPath(shared));
        // The screen's stored position of 5000 now lives in the shared map.
        assertEquals(5000, AudioCacheService.getCacheMap("audio_cache.dat").getItem(own).progress);
        // A screen's index, once merged, is not read again.
        service.loadAndMerge("Audio119407_cache.dat");
        // No service was started for the second merge request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A position recorded before the shared index is first selected is kept once it is loaded. */
    @Test
    public void keepsWhatWasRecordedBeforeTheIndexIsSelected() throws Exception {
        String shared = url("/shared.mp3");
        String early = url("/track.mp3");
        AudioCacheMap sharedMap = new AudioCacheMap(null);
        sharedMap.setProgress(shared, 4000);
        sharedMap.save(app.getFileStreamPath("audio_cache.dat"));
        // Recorded before any index is selected; the load below must keep it next to the 4000 read
        // from disk.
        service.setProgress(early, 3000);

        service.selectFile("audio_cache.dat");
        await(() -> !received("AudioCache.broadcast.LOADED").isEmpty());

        assertEquals(4000, service.getCacheItem(shared).progress);
        assertEquals(3000, service.getCacheItem(early).progress);
    }

    @Test
    public void savesTheIndexAndLoadsItBack() throws Exception {
        String url = url("/track.mp3");
        service.selectFile("audio_cache.dat");
        service.setItemFlag(url, true);
        service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setProgress(url, 7000);
        // The save is requested by intent, as the other components send it.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        await(() -> !received("AudioCache.broadcast.SAVED").isEmpty());

        controller.destroy();
        // With the registry cleared and the service rebuilt, the entry can only come back from the
        // saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        startCacheService();
        service.selectFile("audio_cache.dat");
        // hasEntry turns true once the selected index has been read back.
        await(() -> service.hasEntry(url));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(7000, item.progress);
    }

    @Test
    public void setsAStoredPositionInTheSharedIndex() {
        String url = url("/track.mp3");
        service.selectFile("audio_cache.dat");
        service.setProgress(url, 61000);
        // Read straight after the call with no waiting, so setProgress updates the shared map
        // synchronously.
        assertEquals(61000, AudioCacheService.getCacheMap("audio_cache.dat").getItem(url).progress);
    }

    @Test
    public void anErrorStatusOrARefusedTypeIsReportedAndLeavesNoFile() throws Exception {
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        assertTrue(service.downloadFile(missing));
        assertTrue(service.downloadFile(page));
        // Waiting for the second download is enough; the messages are read in queue order, the 404
        // first, then the refused page.
        awaitStatus(page, CacheItem.CacheState.ERROR);

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        List<String> messages = received("AudioCache.broadcast.ERROR", "extra.ERROR_MESSAGE");
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        // Neither failed download left a file behind.
        assertArrayEquals(new String[0], new File(service.getItemPath(page)).getParentFile().list());
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadStoppedMidWayLeavesNoFile() throws Exception {
        File target = new File(app.getCacheDir(), "slow.mp3");
        List<Long> reports = new ArrayList<>();
        // The slow handler is not released in this test, so the server holds the connection after
        // 1000 bytes; with a 500-byte threshold exactly one report below 3000 arrives.
        DownloadHelper.download(url("/slow.mp3"), target, null, null, new DownloadHelper.ProgressCallback() {
            @Override
            public void setTotalBytes(long totalBytes) {
            }

            @Override
            public int getNotifyThreshold() {
                return 500;
            }

            @Override
            public boolean onProgress(long currentBytes) {
                reports.add(currentBytes);
                return true;
            }
        });
        assertEquals(1, reports.size());
        assertTrue(reports.get(0) < TRACK.length);
        // The partly written target is gone, leaving the cache directory empty.
        assertArrayEquals(new String[0], app.getCacheDir().list());
    }
}
