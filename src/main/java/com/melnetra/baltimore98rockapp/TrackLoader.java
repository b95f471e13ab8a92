package com.melnetra.baltimore98rockapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live SHOUTcast stream's status page, 7.html on the stream's server, whose body holds
 * seven comma-separated values: current listeners, stream status (1 = online), peak listeners,
 * max listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 * Calls back with StreamMetadata.empty() on any failure.
 */
public class TrackLoader extends TrackInfoTask<String> {
    /**
     * Applies separately to connecting and to each read, so a slow page can take longer overall.
     */
    private static final int TIMEOUT_MS = 15000;
    /** The page is a few hundred bytes; a server answering with its audio stream is cut off here. */
    private static final int MAX_BYTES = 8192;

    public interface Listener {
        void onLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public TrackLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    Object load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast serves the page only to browsers; any other client gets the audio stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops once MAX_BYTES are held. A single read adds up to 1024 bytes, so the body can
            // run to 9215 bytes.
            while (body.size() < MAX_BYTES && (n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** The seven values inside the page's body, or null when the page does not hold them. */
    private static StreamMetadata parse(String page) {
        // The tags are searched case-insensitively, and the text is then cut from the original
        // page.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Skips the 6 characters of "<body>". With no closing tag the rest of the page is taken,
        // and with no <body> the whole page.
        String text = start >= 0 ? page.substring(start + 6, end > start ? end : page.length()) : page;
        // Limit 7 keeps commas in the title within the last value. Example:
        // "3,1,10,100,5,128,Artist, Song" gives the title "Artist, Song".
        String[] values = text.trim().split(",", 7);
        // Fewer than seven values means this is not a status page. deliver turns the null into
        // empty().
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            // A value that is not a number throws NumberFormatException, and doInBackground
            // reports that as a null result.
            numbers[i] = Integer.parseInt(values[i].trim());
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }

    @Override
    void deliver(Object result) {
        // The listener never gets null. Failures arrive as the shared empty() instance.
        listener.onLoaded(result != null ? (StreamMetadata) result : StreamMetadata.empty());
    }
}
