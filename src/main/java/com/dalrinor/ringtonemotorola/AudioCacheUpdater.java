/*
 * IntentService worker that marks one track as downloaded in a named cache file. It prefers the
 * map registered in memory under that name, so the registered map and the file end up agreeing;
 * otherwise it reads the file, or starts an empty map when there is none.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED: the
 * file name, the KEY and the PATH of the downloaded file): in that file's map if it is in memory,
 * else in a map read from the file, and then in the file. Broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected String handleRequest(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY);
        String path = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.PATH");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file gives an empty map, so the first download recorded for a name
                // creates its file.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                return "CANCELLED";
            }
            // Only the last path part is kept, e.g. /x/audio/1f_song.mp3 stores 1f_song.mp3, as
            // getPath joins names onto the cache folder.
            map.setCacheName(key, new File(path).getName());
            map.setCompleted(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
