package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file of the requested name, registers the map in
 * {@link AudioCacheService} under that name, and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED or
 * ERROR. The broadcast carries the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped while a request waits or runs.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String action = "com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.ERROR";
        if (!file.exists()) {
            action = "com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                if (cancelled) {
                    action = "com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    action = "com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.LOADED";
                }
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
