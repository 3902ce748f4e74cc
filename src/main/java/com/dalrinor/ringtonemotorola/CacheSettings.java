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
    public static boolean כלי_שיש_לו_גישה_לאחסון_חיצוני() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files are kept, and counted as present, only while the storage can be used.
     */
    public static boolean isCachingEnabled() {
        return כלי_שיש_לו_גישה_לאחסון_חיצוני();
    }

    /**
     * Queued downloads are started again whenever they can be kept.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCachingEnabled();
    }
}
