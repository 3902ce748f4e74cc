/*
 * Derives every cache condition from a single check of the external storage state, so caching and
 * automatic downloads turn on and off together with the storage mount.
 */
package com.dalrinor.ringtonemotorola;

import android.os.Environment;

/**
 * The conditions for keeping downloaded tracks. The cache folder lies on external storage, so
 * caching, and the automatic start of queued downloads, depend on that storage being writable.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; read-only, unmounted and missing storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files are kept, and counted as present, only while the storage can be used.
     */
    public static boolean isCachingEnabled() {
        return isExternalStorageWritable();
    }

    /**
     * Queued downloads are started again whenever they can be kept.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCachingEnabled();
    }
}
