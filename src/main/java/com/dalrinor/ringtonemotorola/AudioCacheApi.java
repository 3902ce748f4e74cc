/*
 * Interface the audio screens use to reach the cache that AudioCacheService keeps. Per-track
 * methods take the track URI as key; selectFile switches which named cache file is current, and
 * startDownload, cancelDownload and deleteFile act on a track's cached file.
 */
package com.dalrinor.ringtonemotorola;

import android.app.PendingIntent;

/**
 * What the audio screens can ask of the bound {@link AudioCacheService}. Keys are track URIs.
 */
public interface AudioCacheApi {

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setCompleted(String key, boolean completed);

    /**
     * Makes the named cache file the current one, loading it if it is not in memory.
     */
    void selectFile(String name);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    /**
     * True when the URI's file has been downloaded into the cache.
     */
    boolean isInCache(String fromUri);

    /**
     * The full path of a file name of the cache folder.
     */
    String getCachePath(String fileName);

    boolean deleteFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent);
}
