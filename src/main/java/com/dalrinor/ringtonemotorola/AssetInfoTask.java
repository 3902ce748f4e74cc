/*
 * Reads the artist, album and year tags of a bundled asset in doInBackground, and onPostExecute
 * hands the result to the InfoCallback. The result is null when the retriever cannot read the
 * data. readTags is static, so any retriever with a data source already set can reuse it.
 */
package com.dalrinor.ringtonemotorola;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset track, given its opened descriptor, and hands
 * them to the callback. The descriptor is closed when the tags have been read.
 */
public class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others passed to execute are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's bytes out of the file the descriptor
            // covers; without them the retriever would read from the start of that whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // A RuntimeException from setDataSource or from reading the tags makes the result
            // null, and that null still reaches the callback.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * @return the artist, album and year tags of the retriever's data source
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any of these three fields may be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
