/*
 * Checks the background tasks that fetch track information: TrackLoader reads a live stream's
 * status page, AssetMetadataTask reads the tags of a bundled asset, and StreamInfoTask reads the
 * tags of a remote file. Each task gets record as its callback, and finish pumps the main looper
 * until the task is FINISHED so that the callback can arrive. record asserts that the callback
 * runs on the main thread and collects what arrives, so tests can check that exactly one callback,
 * or none after a cancel, was made. A per-test HttpServer on a free port answers every path alike
 * and logs the paths requested.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * The paths requested from the server, in order.
     */
    private final List<String> requested = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the same answer to every request on 127.0.0.1; returns the server's base URL. */
    private String serve(int status, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so whatever the task asks for gets this one answer.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length is sent even for error statuses, so the body still goes out with a
            // 404.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records a callback, and that it came on the main thread. */
    private void record(Object result) {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        results.add(result);
    }

    /** Runs the main looper until the task is done (bounded), then once more for late callbacks. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The 10 s bound stops the loop if the task hangs. The extra idle after it delivers
        // callbacks posted as the task finished, and the final assertion fails on a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private StreamMetadata loadStream(String url) throws InterruptedException {
        results.clear();
        TrackLoader loader = new TrackLoader(this::record);
        loader.execute(url);
        finish(loader);
        // Exactly one callback is allowed per load.
        assertEquals(1, results.size());
        return (StreamMetadata) results.get(0);
    }

    @Test
    public void liveStreamMetadataComesFromTheServersStatusPage() throws Exception {
        // The status page holds comma-separated fields in its body; the song title is everything
        // after the sixth comma.
        String base = serve(200, "<html><head></head><body>12,1,40,500,9,128,Band - Song, Part 2</body></html>");

        StreamMetadata metadata = loadStream(base + "/live/stream.mp3");

        // The loader asks only for /7.html at the server root, never the stream path itself.
        assertEquals("[/7.html]", requested.toString());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // The title keeps its own comma: "Band - Song, Part 2" is not cut at ", Part 2".
        assertEquals("Band - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio119407/tone.ogg");
        // The shadow retriever answers for a matching data source, so this one is built from the
        // same descriptor, offset and length the task is given.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Plain tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        AssetMetadataTask task = new AssetMetadataTask(this::record);
        task.execute(fd);
        finish(task);

        assertEquals(1, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        // Album was never set and comes back as an empty string; a null would have printed as
        // "null" in the joined string.
        assertEquals("Plain tone|Test tones||2024", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
    }

    @Test
    public void serverDownOrNoStatusPageGivesEmptyMetadataOnce() throws Exception {
        String base = serve(404, "<html><body>Not found</body></html>");
        // A 404 gives the shared empty instance, the very same object, not a copy.
        assertSame(StreamMetadata.empty(), loadStream(base + "/live"));
        server.stop(0);
        server = null;
        // With the server stopped, the connection fails and the same empty instance comes back.
        assertSame(StreamMetadata.empty(), loadStream(base + "/live"));

        serve(200, "<html><body>This is not a status page</body></html>");
        // The new server has a new port, so the URL is rebuilt from it.
        assertSame(StreamMetadata.empty(), loadStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live"));
    }

    @Test
    public void unreadableFileGivesNoTagsOnce() throws Exception {
        String url = serve(200, "<html>not audio</html>") + "/page.mp3";
        // The platform's retriever throws on a source it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));

        StreamInfoTask task = new StreamInfoTask(this::record);
        task.execute(url);
        finish(task);

        assertEquals(1, results.size());
        // The single callback carries null when the file's tags cannot be read.
        assertNull(results.get(0));
    }

    @Test
    public void cancelledTaskNeverCallsBack() throws Exception {
        // A valid status page, so a callback would follow if the task were not cancelled.
        String base = serve(200, "<body>1,1,1,1,1,64,Song</body>");
        TrackLoader loader = new TrackLoader(this::record);
        loader.execute(base);
        // Cancelled right after execute; finish still waits, because a cancelled task also reaches
        // FINISHED.
        loader.cancel(true);
        finish(loader);
        // No callback at all arrives for a cancelled task.
        assertTrue(results.isEmpty());
    }
}
