/*
 * A callback for one item's status change, identified by the item's cache key.
 */
package com.dalrinor.ringtonemotorola;

/**
 * Told by an {@link AudioCacheMap} when the status of one of its items changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
