/*
 * Reads the tags of a file or remote track with MediaMetadataRetriever on a worker thread and
 * hands them, or null, to the callback on the main thread. AssetInfoTask.readTags does the tag
 * extraction shared with assets.
 */
package com.dalrinor.ringtonemotorola;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track that is not an asset: a file, given by its path
 * or a file:// uri, or a remote track, given by its web address.
 */
public class LocalInfoTask extends MetadataLoadTask<String, TrackInfo> {

    private final InfoCallback callback;

    public LocalInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A file: uri becomes a plain path; other uris with a scheme use the overload that
            // takes request headers, and anything else is passed as a path.
            if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // Only runtime failures are caught here, so any tag a retriever cannot read is left to
            // readTags.
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A missing file or one the retriever cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
