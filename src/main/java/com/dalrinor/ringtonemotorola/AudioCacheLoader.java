/*
 * IntentService worker that turns a cache file on disk into a registered in-memory AudioCacheMap.
 * The file name comes from the request and the file is looked up in the app's private files
 * folder; nothing is registered unless the whole read succeeds and the service was not stopped
 * meanwhile.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file of the requested name, registers the map in
 * {@link AudioCacheService} under that name, and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED or
 * ERROR. The broadcast carries the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected String handleRequest(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return "FILE_NOT_FOUND";
        }
        try {
            AudioCacheMap map = AudioCacheMap.read(file);
            // A map read after the service was stopped is dropped, not registered.
            if (cancelled) {
                return "CANCELLED";
            }
            AudioCacheService.registerCache(filename, map);
            return "LOADED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
