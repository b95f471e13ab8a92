/*
 * Runs on the IntentService worker thread, so the disk and network work in register blocks only
 * that thread. onHandleIntent reads the item, sound type and asset folder from extras. register
 * maps the type to a public folder and a MediaStore flag, opens the source and copies it: on
 * Android 10 and later it goes through a pending MediaStore entry, and on older versions into a
 * file that is then inserted. The result broadcast is always sent, and it is RINGTONE_SET only
 * when register and setting the default both return normally.
 */
package com.melnetra.baltimore98rockapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (a bundled asset, the
 * downloaded copy or the URL itself) into the matching public folder, registers the copy in
 * MediaStore, sets it as the default of that type and broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melnetra.baltimore98rockapp.SetRingtoneService.";
    /**
     * Used as both the connect timeout and the read timeout when the track is fetched from its
     * URL.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // The default 0 matches none of the three types register handles, so a missing extra ends
        // in the ERROR broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        // Stays ERROR unless both register and setActualDefaultRingtoneUri complete.
        String result = PREFIX + "ERROR";
        try {
            Uri uri = register(item, type, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent in every case, so a listening screen always hears exactly one of the two actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Copies the track into the type's folder and returns its new MediaStore entry. */
    private Uri register(AudioItem item, int type, String assetFolder) throws IOException {
        String folder;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                folder = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }
        // The last path segment becomes the file name, so "a/b/song.mp3" gives "song.mp3". A null
        // item also ends in the IOException below.
        String name = item != null ? Uri.parse(item.uri).getLastPathSegment() : null;
        if (name == null) {
            throw new IOException("No file name in " + (item != null ? item.uri : null));
        }
        // Opened before any MediaStore entry or file exists, so a missing source fails with
        // nothing to clean up.
        InputStream in = open(item, assetFolder);
        // The MIME type comes from the name's extension, and falls back to audio/mpeg when the
        // extension is unknown.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 MediaStore places the file in the folder and the app writes it
            // through the new entry, which stays hidden until it is complete.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // The entry is inserted first to get a uri to write to; if the copy fails, the entry
            // is deleted so no hidden half-written entry remains.
            Uri uri = insert(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try {
                copy(in, resolver.openOutputStream(uri));
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            // Clearing IS_PENDING makes the finished file visible, so it can serve as the default.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // Creates the folder if it is absent; the result is ignored, because a failure surfaces as
        // an exception from FileOutputStream.
        file.getParentFile().mkdirs();
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // Removes the partial file before rethrowing.
            file.delete();
            throw e;
        }
        // Older MediaStore versions locate the file through DATA, and getContentUriForPath picks
        // the table from the path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return insert(resolver, MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri uri = resolver.insert(table, values);
        // A null insert result is turned into an IOException, so onHandleIntent's catch reports
        // ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values);
        }
        return uri;
    }

    /**
     * The track's bytes: the bundled asset (folder/uri), the downloaded copy in the shared cache,
     * or the remote file from its URL.
     */
    private InputStream open(AudioItem item, String assetFolder) throws IOException {
        if (item.isAsset()) {
            boolean inFolder = assetFolder != null && !assetFolder.isEmpty();
            // With folder "sounds" and uri "bell.mp3" this opens "sounds/bell.mp3"; a null or
            // empty folder uses the uri alone.
            return getAssets().open(inFolder ? assetFolder + "/" + item.uri : item.uri);
        }
        if (item.isCacheable()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // The cached copy is used only when the map marks the uri cached and the path is an
            // existing regular file; otherwise the track is downloaded from its URL.
            File cached = cache != null && cache.isCached(item.uri) ? new File(cache.getPath(item.uri)) : null;
            if (cached != null && cached.isFile()) {
                return new FileInputStream(cached);
            }
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        throw new IOException("No file to copy for " + item.uri + " (" + item.source + ")");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even on failure, so copy takes ownership of the
        // streams it is given.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                // read may fill only part of the buffer, so only n bytes are written; it returns
                // -1 at the end of the stream.
                target.write(buffer, 0, n);
            }
        }
    }
}
