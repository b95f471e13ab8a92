/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. A started download sends DOWNLOADING, then PROGRESS at intervals, then
 * either DOWNLOADED or CANCELLED, or ERROR on an IOException. Cancel requests are handled at once
 * in onStartCommand on the main thread and are matched against the running download through
 * volatile fields and the listener's flag. Every broadcast first copies the request's extras, then
 * sets its own keys over them.
 */
package com.melnetra.baltimore98rockapp;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService that can be used to download files.
 * <p/>
 * Use the Intent actions in the {@link com.melnetra.baltimore98rockapp.FileDownloader} class to control the downloader.
 * <p/>
 * To receive the Intent messages from the IntentService you should use local BroadcastReceivers and register them using
 * {@link android.support.v4.content.LocalBroadcastManager#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter)}.
 */
public class FileDownloader extends IntentService {

    // Action
    public static final String ACTION_CANCEL = "com.melnetra.baltimore98rockapp.FileDownloader.action.CANCEL";

    // Broadcast Actions
    public static final String BROADCAST_DOWNLOADING = "com.melnetra.baltimore98rockapp.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.melnetra.baltimore98rockapp.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.melnetra.baltimore98rockapp.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.melnetra.baltimore98rockapp.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.melnetra.baltimore98rockapp.FileDownloader.broadcast.ERROR";

    // Extras
    public static final String EXTRA_FROM_URI = "com.melnetra.baltimore98rockapp.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.melnetra.baltimore98rockapp.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.melnetra.baltimore98rockapp.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melnetra.baltimore98rockapp.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.melnetra.baltimore98rockapp.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.melnetra.baltimore98rockapp.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.melnetra.baltimore98rockapp.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.melnetra.baltimore98rockapp.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.melnetra.baltimore98rockapp.extra.TIMESTAMP";

    /**
     * Obtained in onCreate, which runs before any intent is delivered, so the broadcast helpers
     * can rely on it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download so that a cancel can reach the callback that is in use, through
     * its cancelled flag.
     */
    ProgressListener listener;
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // With a running download whose timestamp is 1000, a cancel carrying 900 is
                // rejected, while 1000 or 1200 is accepted. A zero on either side skips the check.
                boolean validTimestamp = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);

                // A cancel with no URI cancels whatever is running. An empty URI never matches.
                // Any other URI must equal the current fromUri and pass the timestamp check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it passes through the queue only so the service
        // stops once idle.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset before each download, so a cancel that arrived earlier for a previous request does
        // not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing target file is overwritten by default.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // fromUri may be null here, and the error broadcast then carries a null URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled partway through reports CANCELLED
        // even when downloadFile returned a file. A null file without a cancel means downloadFile
        // has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    // Returns the target file if it already exists or was downloaded, otherwise null
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {
        if (fromUri == null || toPath == null)
            return null;

        String targetName = null;
        File targetFile = new File(toPath);
        // A directory target gets a name guessed from the URI. For example, "/data/dl" with a URI
        // ending in "song.mp3" becomes "/data/dl/song.mp3". The IllegalArgumentException below is
        // not caught in this class.
        if (targetFile.isDirectory()) {
            targetName = URLUtil.guessFileName(fromUri, null, null);
            if (targetName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            targetFile = new File(targetFile, targetName);
        }
        if (!overwrite && targetFile.exists())
            return targetFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The lock keeps Wi-Fi fully on during the transfer. It is set non-reference-counted, so
        // the single release in finally frees it.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // A device that refuses the lock is tolerated, and the download continues
                    // without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                    // ignore, just don't acquire the wifiLock
                }
            }

            // Broadcast a message to the UI to provide feedback that download is starting
            broadcastDownloading(fromUri, targetFile.getAbsolutePath(), extras);

            // new Intent(extras) copies the request, so every progress broadcast carries the
            // request's extras.
            listener = new ProgressListener(fromUri, new Intent(extras));
            DownloadHelper.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), extras);
            return null;
        } finally {
            // Released only when held, which covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return targetFile;
    }

    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        private Intent extrasIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent extrasIntent) {
            this.fromUri = fromUri;
            this.extrasIntent = extrasIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getNotifyThreshold() {
            // Returns the larger of 5% of the total and 2,097,152 bytes. A total of 100,000,000
            // gives 5,000,000. A total of 10,000,000 gives 500,000, so 2,097,152 is returned. An
            // unset total of 0 also gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public boolean onProgress(long currentBytes) {
            // Once cancelled, no further progress is broadcast, and true is returned to the
            // helper.
            if (!cancelled) {
                broadcastProgress(fromUri, currentBytes, totalBytes, extrasIntent);
            }
            return cancelled;
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long currentBytes, long totalBytes, Intent inExtras) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PROGRESS);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inExtras != null)
            outIntent.putExtras(inExtras.getExtras());

        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        outIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent inExtras) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_DOWNLOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inExtras != null)
            outIntent.putExtras(inExtras.getExtras());

        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastCancelled(String fromUri, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }
}
