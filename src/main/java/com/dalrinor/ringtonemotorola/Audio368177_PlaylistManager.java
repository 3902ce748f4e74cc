/*
 * Runs as a queued background service that loads a playlist file, expands the current playlist
 * from string-array resources, and saves it, handling one intent at a time on a worker thread. A
 * loaded or expanded result is published in a static field shared across service instances, and
 * each outcome is announced through local broadcasts. Every step records its status both in a
 * field and in shared preferences, so other components can poll it through the static helpers.
 * Cancellation arrives on the main thread in onStartCommand and flags the running loader or
 * expander, which the worker checks after each step.
 */
package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368177_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance while the process lives; LOAD, EXPAND and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy and onStartCommand read and write these fields on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only ever set to true in this class, so once a CANCEL reaches an instance, later LOAD or
     * EXPAND intents handled by that instance are reported as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate; every broadcast in this class relies on that having run first.
     */
    private LocalBroadcastManager broadcastManager = null;


    public Audio368177_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio368177_PlaylistManager");
    }


    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.LOAD", null, context, Audio368177_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check in loadPlaylist, so intents built here accept a
        // playlist file of any age.
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME");
                // The fallback of 86400000 ms (24 hours) applies only when the extra is absent,
                // which never happens for intents from createLoadIntent.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation may come from the flag, the loader, or an expander left from an
                    // earlier EXPAND, and it overrides whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            if (playlist != null) {
                                // broadcast "playlist loaded" message
                                Intent brIntent = new Intent();
                                brIntent.setAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist sees the new one.
                                Audio368177_PlaylistManager.currentPlaylist = playlist;
                                brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
                                brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(brIntent);
                            }

                        } else {
                            // The playlist is null without cancellation here; the status says why.
                            Intent brIntent = new Intent();
                            // By this point loadPlaylist has set the status, for example STALE
                            // when the file was older than the allowed age or NOT_FOUND when the
                            // file was missing.
                            brIntent.setAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // add status so the receiver knows why the playlist was not loaded
                            brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS", status.name());
                            // return the filename
                            brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(brIntent);
                        }
                    }

                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever the static field holds, so a LOAD or setCurrentPlaylist
                // call must come first.
                final Playlist playlist = Audio368177_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Each id defaults to 0, which is not a valid resource id, so callers must supply
                // all four arrays.
                final int filesResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME");

                // For example, a null filename passes the empty-string test, so with the flag set
                // a save is still attempted and savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expandedPlaylist = null;

                // The cancel flag is checked before any expander is created, so nothing is built
                // after a CANCEL.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    final Resources res = getResources();
                    if (res != null) {

                        // Stored in the field rather than a local so that onStartCommand and
                        // onDestroy can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {

                            final String[] expFiles = res.getStringArray(filesResId);
                            final String[] expTitles = res.getStringArray(titlesResId);
                            final String[] expDescrs = res.getStringArray(descrResId);
                            final String[] trackTypes = res.getStringArray(trackTypeId);

                            // The id and name go through the constructor; the remaining metadata
                            // is copied here so the expanded playlist keeps the source's folder,
                            // url, description and version.
                            expander.folder = playlist.folder;
                            expander.url = playlist.url;
                            expander.description = playlist.description;
                            expander.version = playlist.version;

                            expandedPlaylist = expander.expand(expFiles, expTitles, expDescrs, trackTypes).build();

                        }

                    }

                }
                // A cancel during expansion wins over any result, so a built playlist is discarded
                // if the expander was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // let AudioService know about the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent brIntent = new Intent();
                            brIntent.setAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist with the expanded one before receivers
                            // are told.
                            Audio368177_PlaylistManager.currentPlaylist = expandedPlaylist;
                            brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // broadcast "playlist expanded" message
                            broadcastManager.sendBroadcast(brIntent);
                        }
                        // Saving runs after the broadcast and moves the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }


            } else if ("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
                final Playlist playlist = Audio368177_PlaylistManager.currentPlaylist;

                final String filename = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }

        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // interrupt any playlist loading
        // (except while saving, in which case the saving
        // is allowed to complete in the background)
        if (status != PlaylistStatus.SAVING) {

            // The loader field also holds the saving loader, so the SAVING check above is what
            // stops an in-progress save from being marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

        }

        // interrupt any playlist expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Expansion is interrupted whatever the status is.
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would only see the intent after the running work finishes.
            if ("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // pending or running loader and expander.
                stopSelf();
            }

        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file.
     * Returns null if it is too old, cancelled or could not be read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        // A new loader replaces the previous one, so the cancel paths always act on the most
        // recent load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel without failure leaves the status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled: the caller sets the status; error loading: ERROR_LOADING
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {

                    // check max age
                    long playlistAge = now - loader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // the age is 90000000, which exceeds the limit and gives STALE; a timestamp
                    // after now gives a negative age, which is also STALE; a max age of 0 or less
                    // skips the check.
                    if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                        // too old or age couldn't be determined,
                        // do not use
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent publishes and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }

            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }


    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none was ever stored; valueOf
     * throws if the stored text is not an enum constant name.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {

            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reflects only the last persisted status, so it can also read true after the service has died
     * mid-expansion.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Treats LOADING and EXPANDING alike, for callers that must wait for any read or expansion to
     * finish.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The same text, plus a trailing dot, as the shared-preferences file name used by setStatus
     * and loadStatus.
     */
    static public String getPrefix() {
        return "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.";
    }

    /**
     * Covers the two states in which the current playlist is being built or written out.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Lets other components provide the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio368177_PlaylistManager.currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return Audio368177_PlaylistManager.currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving; onDestroy leaves it alone only because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast "playlist saved" message
                    final Intent brIntent = new Intent();
                    brIntent.setAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(brIntent);

                    // Returning here keeps the error status and error broadcast below for failures
                    // only.
                    return;

                } catch (IOException ex) {
                    // After a write failure, control falls through to the error path.
                    ex.printStackTrace();
                }

            }
        }

        // error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Writes with commit, which is synchronous, so a loadStatus call right after this returns
     * already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        // persist it in the shared preferences so that other components can read the status at any time
        final SharedPreferences prefs = getSharedPreferences("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {

            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }

        }

    }


    /**
     * The broadcast carries the current status so receivers can tell which step failed; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent brIntent = new Intent();

        brIntent.setAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.ERROR");
        brIntent.addCategory(Intent.CATEGORY_DEFAULT);

        brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            brIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(brIntent);
    }

}
