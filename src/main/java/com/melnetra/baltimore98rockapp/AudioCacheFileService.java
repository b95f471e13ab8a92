package com.melnetra.baltimore98rockapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write cache index files: one request at a time on a worker
 * thread, the result reported by local broadcast. Given a notification id, it runs in the
 * foreground, as a service started with startForegroundService must.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.melnetra.baltimore98rockapp.extra.FILENAME";

    private final int notificationId;

    AudioCacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 0 means no foreground notification, so such a service must be started with startService.
        if (notificationId != 0) {
            // The channel is the one the cache service creates before it starts these services.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Sends the action with every extra of the request. */
    void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers that filter on CATEGORY_DEFAULT match only with this category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, let receivers tell requests apart.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
