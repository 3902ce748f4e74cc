package com.dalrinor.ringtonemotorola;

/**
 * Receives, on the main thread, the tags that {@link AssetInfoTask} or {@link LocalInfoTask} read.
 */
public interface InfoCallback {

    /**
     * @param trackInfo the track's tags, or null when the track could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
