/*
 * Holds the mutable cache record for one URI: a CacheStatus, the cached file's name, whether that
 * file is still kept, and a saved position.
 */
package com.dalrinor.ringtonemotorola;

/**
 * One entry of an {@link AudioCacheMap}: what is known about one remote track, keyed by its URI.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    /**
     * True while the downloaded file is kept in the cache folder.
     */
    public boolean downloaded;
    /**
     * The name of the file in the cache folder, or null before a download was started.
     */
    public String fileName;
    /**
     * The playback position kept for the track.
     */
    public int progress;

    /**
     * A fresh record: status NONE, no file name, not downloaded, and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
