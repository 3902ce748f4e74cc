package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered in {@link AudioCacheService} under a file name into the app's
 * file of that name, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is stopped while a request waits or runs.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = "com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
