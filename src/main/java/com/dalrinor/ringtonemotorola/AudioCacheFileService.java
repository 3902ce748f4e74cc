/*
 * Base for IntentServices that work on cache files off the main thread. IntentService queues each
 * start request and runs onHandleIntent for them one at a time on its worker thread. A subclass's
 * handleRequest returns a result word that becomes the last part of a local broadcast action. The
 * cancelled flag, set in onDestroy, lets a request still running on that thread notice that the
 * service was stopped.
 */
package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write the cache's files: each request is handled on the worker
 * thread, and its result is broadcast as "com.dalrinor.ringtonemotorola.NAME.broadcast.RESULT" with the
 * request's extras, NAME being the service's name.
 */
abstract class AudioCacheFileService extends IntentService {

    /**
     * Set when the service is stopped while a request waits or runs.
     */
    protected volatile boolean cancelled;

    private final String name;
    /** Id of the foreground notification; 0 for a service that does not enter the foreground. */
    private final int notificationId;

    AudioCacheFileService(String name, int notificationId) {
        super(name);
        this.name = name;
        this.notificationId = notificationId;
    }

    /**
     * A service started through startForegroundService enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-zero id, as the saver and updater pass, puts the service in the foreground on
        // every start request; the loader passes 0 and stays in the background.
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // E.g. the saver returning SAVED broadcasts
        // com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("com.dalrinor.ringtonemotorola." + name + ".broadcast." + handleRequest(intent));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @return the result to broadcast, e.g. "SAVED", "CANCELLED" or "ERROR"
     */
    protected abstract String handleRequest(Intent intent);
}
