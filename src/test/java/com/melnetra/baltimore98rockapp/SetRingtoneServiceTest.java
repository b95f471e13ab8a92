/*
 * Runs SetRingtoneService synchronously on one intent at a time. It checks the outcome three ways:
 * the local broadcasts the service sends, recorded as action suffixes in arrival order; the
 * default sound RingtoneManager then reports for the type; and the MediaStore row and bytes behind
 * that default. The sources are a bundled asset, a file served by a local HttpServer, a file
 * already in the download cache, a live stream, and a download cut off halfway. The receiver is
 * registered before each test, and the per-test server is stopped after it.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions all share this prefix, and the receiver strips it off.
     */
    private static final String PREFIX = "com.melnetra.baltimore98rockapp.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        // The filter also names CATEGORY_DEFAULT; a broadcast that carries categories matches only
        // if the filter names each of them.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, PREFIX + "ERROR" is recorded as "ERROR", so a whole run can be
                // compared as one string such as "[ERROR, ERROR]".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Only the n bytes actually read are copied, until read returns -1 at the end of the
        // stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private byte[] tone() throws IOException {
        try (InputStream in = context.getAssets().open("Audio119407/tone.ogg")) {
            return readAll(in);
        }
    }

    /** Serves the tone on 127.0.0.1 at /files/tone.ogg, cut off halfway at /files/cut.ogg; returns its URL. */
    private String serveTone() throws IOException {
        byte[] bytes = tone();
        // Port 0 picks a free port, so the URL is built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            boolean cut = exchange.getRequestURI().getPath().endsWith("/cut.ogg");
            // The cut path declares length 0, which means chunked transfer, then sends half the
            // bytes and throws. The client therefore sees a body that ends without its end marker:
            // a broken download, not a short but complete file.
            exchange.sendResponseHeaders(200, cut ? 0 : bytes.length);
            exchange.getResponseBody().write(bytes, 0, cut ? bytes.length / 2 : bytes.length);
            if (cut) {
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped"); // the server closes it mid-body
            }
            // The exchange is closed only on the full path; the cut path ends in the exception
            // instead.
            exchange.close();
        });
        server.start();
        // The URL always names tone.ogg; callers replace the name to reach the cut variant.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/tone.ogg";
    }

    /** Runs the service for one track and type; returns the default sound of that type after. */
    private Uri setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, and idling the main looper then
        // delivers the broadcasts the service posted.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // This stays null when the service set no default, as in the error test.
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /** Sets the item as the type's sound: the default is a new MediaStore entry in the type's folder, holding the tone. */
    private void assertSetsAs(int type, AudioItem item, String directory, String flag) throws IOException {
        // The folder is the asset directory that holds tone.ogg.
        Uri defaultUri = setSound(item, "Audio119407", type);
        // Exactly one broadcast, RINGTONE_SET, with no ERROR before or after it.
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.TITLE, flag, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor row = context.getContentResolver().query(defaultUri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // For a ringtone the expected string is "tone.ogg|Ringtones|Tone|1|0". The trailing
            // slash of RELATIVE_PATH is stripped, the type flag must be 1, and IS_PENDING must be
            // 0, meaning the entry is finished.
            assertEquals("tone.ogg|" + directory + "|Tone|1|0", row.getString(0) + "|" + row.getString(1).replaceAll("/$", "")
                    + "|" + row.getString(2) + "|" + row.getInt(3) + "|" + row.getInt(4));
        }
        try (InputStream in = context.getContentResolver().openInputStream(defaultUri)) {
            // The stored sound must equal the asset byte for byte.
            assertArrayEquals(tone(), readAll(in));
        }
    }

    @Test
    public void setsAnAssetAsRingtone() throws Exception {
        // For an ASSET item, the file name is relative to the folder passed in the intent.
        AudioItem item = new AudioItem("tone.ogg", "Tone", "", AudioItem.TrackType.ASSET);
        assertSetsAs(RingtoneManager.TYPE_RINGTONE, item, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void setsARemoteFileAsNotificationSound() throws Exception {
        AudioItem item = new AudioItem(serveTone(), "Tone", "", AudioItem.TrackType.FILE);
        assertSetsAs(RingtoneManager.TYPE_NOTIFICATION, item, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void setsADownloadedFileAsAlarm() throws Exception {
        // No server runs at this URL: the copy comes from the file the cache index names.
        String url = "http://127.0.0.1:1/files/tone.ogg";
        // The cached copy has a different name from the URL's last segment; the expected display
        // name tone.ogg therefore comes from the URL.
        File download = new File(context.getCacheDir(), "download-1.ogg");
        Files.write(download.toPath(), tone());
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, download.getAbsolutePath());
        cache.setCached(url, true);
        // The map is registered under the cache index name, so the service finds the download
        // through it.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            AudioItem item = new AudioItem(url, "Tone", "", AudioItem.TrackType.FILE);
            assertSetsAs(RingtoneManager.TYPE_ALARM, item, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        } finally {
            // Clearing the registration in finally keeps this cache from leaking into other tests.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void unknownSourceOrBrokenDownloadGivesError() throws Exception {
        AudioItem stream = new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM);
        // A STREAM item has no file to copy, so no default is set.
        assertNull(setSound(stream, "Audio119407", RingtoneManager.TYPE_RINGTONE));

        // The cut variant of the served tone ends mid-body.
        String cut = serveTone().replace("tone.ogg", "cut.ogg");
        AudioItem file = new AudioItem(cut, "Cut", "", AudioItem.TrackType.FILE);
        assertNull(setSound(file, "Audio119407", RingtoneManager.TYPE_ALARM));
        // The entry made for the broken download is gone again.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // No audio rows remain at all, from either failed attempt.
            assertEquals(0, rows.getCount());
        }
        // One ERROR per failed attempt, and no RINGTONE_SET.
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
    }
}
