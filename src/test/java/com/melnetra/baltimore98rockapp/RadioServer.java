package com.melnetra.baltimore98rockapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves the feeds the playlist arrays name on 127.0.0.1:8098: an RSS podcast feed with two
 * episodes, a .pls and a .m3u list. A test may hold the feed back (gate) or make it fail. The port
 * is the one the arrays name, so a server of another test run may hold it for a while: wait.
 */
final class RadioServer {
    /**
     * The third item has no enclosure, so only two items carry audio.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>First</title><description>One</description>"
            + "<enclosure url=\"http://127.0.0.1:8098/files/first.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Second</title><enclosure url=\"http://127.0.0.1:8098/files/second.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    private final HttpServer server;
    /**
     * Volatile because the test thread sets these and the server's handler threads read them.
     */
    volatile int status = 200;
    volatile CountDownLatch gate;
    /**
     * Opens on the first request to any path, so a test can wait until a fetch has started.
     */
    final CountDownLatch requested = new CountDownLatch(1);

    RadioServer() throws IOException, InterruptedException {
        server = HttpServer.create();
        // Retries every 100 ms, 600 times (about 60 s), then rethrows the BindException.
        for (int i = 0; ; i++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 8098), 0);
                break;
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        serve("/podcast.xml", RSS);
        serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1:8098/one\nTitle1=Station one\nNumberOfEntries=1\n");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Station two\nhttp://127.0.0.1:8098/two\n");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            requested.countDown();
            try {
                if (gate != null) {
                    // The wait is bounded: if the gate never opens, the answer still goes out
                    // after 10 s.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the response is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no body, so a failing status sends headers
            // only.
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(bytes);
                }
            }
        });
    }

    void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
