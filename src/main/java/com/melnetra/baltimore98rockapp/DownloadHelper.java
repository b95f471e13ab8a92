package com.melnetra.baltimore98rockapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file by HTTP GET. The data goes to a ".part" file beside the target that is
 * renamed only once complete, so the target never holds a partial download.
 */
public final class DownloadHelper {
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getNotifyThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long currentBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Throws IOException for a status outside 2xx, a Content-Type on the unacceptable list or a
     * failed transfer. Progress is reported every threshold bytes and once at the end; a stop
     * leaves no file.
     */
    public static void download(String fromUri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Written beside the target so the final renameTo stays within one directory.
        File part = new File(target.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Redirects HttpURLConnection does not follow arrive here as 3xx and count as errors.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters are dropped and the case is folded: "Text/HTML; charset=UTF-8" becomes
            // "text/html"; a missing header gives "".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // The callback receives -1 when the server sends no Content-Length.
            cb.setTotalBytes(connection.getContentLengthLong());
            long threshold = cb.getNotifyThreshold();
            long current = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // stopped is tested before each read, so nothing more is read after a stop.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    // E.g. with a threshold of 65536 and full 8192-byte reads, onProgress fires
                    // every 8 reads; a threshold of 0 or less fires on every read.
                    if (current - reported >= threshold) {
                        reported = current;
                        stopped = cb.onProgress(current);
                    }
                }
            }
            // The final report always runs unless already stopped; a stop there also discards the
            // file. The rename runs only when neither report stopped.
            if (!stopped && !cb.onProgress(current) && !part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            // After a successful rename this finds nothing; otherwise it removes the partial file.
            part.delete();
            connection.disconnect();
        }
    }
}
