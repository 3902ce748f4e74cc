/*
 * IntentService worker that writes the in-memory map registered under the requested file name to
 * the app's private file of that name. Because it passes a non-zero notification id, it enters the
 * foreground whenever it is started.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered in {@link AudioCacheService} under a file name into the app's
 * file of that name, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected String handleRequest(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A stop wins over a missing map: CANCELLED is checked before the null map.
        if (cancelled) {
            return "CANCELLED";
        }
        if (map == null) {
            return "ERROR";
        }
        try {
            map.write(getFileStreamPath(filename));
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
