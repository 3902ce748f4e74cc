package com.dalrinor.ringtonemotorola;

import android.os.AsyncTask;

/**
 * A background load of a track's metadata for the track-info dialog. The screens keep the running
 * load under this type so that cancelling the progress dialog can cancel it, whichever it is:
 * {@link ItemCallbacks} (a live stream's status page), {@link AssetInfoTask} (an asset's tags) or
 * {@link LocalInfoTask} (a file's tags). A cancelled load reports nothing.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
