package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED: the
 * file name, the KEY and the PATH of the downloaded file): in that file's map if it is in memory,
 * else in a map read from the file, and then in the file. Broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set when the service is stopped while a request waits or runs.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started through startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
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
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY);
        String path = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.PATH");
        String action = "com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                action = "com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.setCacheName(key, new File(path).getName());
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(file);
                action = "com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
