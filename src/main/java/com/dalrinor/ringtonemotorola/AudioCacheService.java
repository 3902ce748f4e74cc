/*
 * Runs a background service that keeps an in-memory map of downloaded audio files, keyed by source
 * URI, and coordinates separate downloader, saver, loader and updater services through local
 * broadcasts. Callers either send action intents to onStartCommand or bind and use the
 * AudioCacheApi methods. Each request starts a worker service, and the matching inner receiver
 * applies the worker's result to the current map and then rebroadcasts a status of its own. A
 * static registry holds maps by cache file name so that worker services and later selections can
 * reach them. Change and save timestamps decide when the map must be written, and a download
 * counter keeps the service in the foreground until it drops to zero.
 */
package com.dalrinor.ringtonemotorola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Actions accepted by onStartCommand; START is handled as a no-op, so sending it only brings
     * the service up.
     */
    public static final String ACTION_AUDIO_CACHE_START = "com.dalrinor.ringtonemotorola.AudioCache.action.START";
    public static final String ACTION_AUDIO_CACHE_SAVE_CACHE = "com.dalrinor.ringtonemotorola.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_AUDIO_CACHE_LOAD_CACHE = "com.dalrinor.ringtonemotorola.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_AUDIO_CACHE_SET_ITEM = "com.dalrinor.ringtonemotorola.AudioCache.action.SET_ITEM";
    public static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD";
    public static final String ACTION_AUDIO_CACHE_DELETE = "com.dalrinor.ringtonemotorola.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends; every helper below adds CATEGORY_DEFAULT
     * and puts the URI, path or file-name extras defined further down.
     */
    public static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_AUDIO_CACHE_ERROR = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_AUDIO_CACHE_DELETED = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_AUDIO_CACHE_SAVED = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_AUDIO_CACHE_LOADED = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.dalrinor.ringtonemotorola.AudioCache.broadcast.CANCELLED";


    /**
     * Extra keys shared by incoming commands, outgoing broadcasts and the intents passed to the
     * worker services, so both sides must use these same strings.
     */
    public static final String EXTRA_AUDIO_CACHE_EXTRA_FILENAME = "com.dalrinor.ringtonemotorola.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED = "com.dalrinor.ringtonemotorola.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_TIMESTAMP = "com.dalrinor.ringtonemotorola.extra.TIMESTAMP";

    public static final String EXTRA_AUDIO_CACHE_EXTRA_STATUS = "com.dalrinor.ringtonemotorola.extra.STATUS";

    public static final String EXTRA_AUDIO_CACHE_EXTRA_FROM_URI = "com.dalrinor.ringtonemotorola.extra.FROM_URI";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_TO_PATH = "com.dalrinor.ringtonemotorola.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_OVERWRITE = "com.dalrinor.ringtonemotorola.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_FILE = "com.dalrinor.ringtonemotorola.extra.FILE";

    public static final String EXTRA_AUDIO_CACHE_EXTRA_ERROR_MESSAGE = "com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE";

    public static final String EXTRA_AUDIO_CACHE_EXTRA_ACCEPT_HEADER = "com.dalrinor.ringtonemotorola.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY = "com.dalrinor.ringtonemotorola.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.dalrinor.ringtonemotorola.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME = "com.dalrinor.ringtonemotorola.extra.AUDIO_CACHE_FILENAME";

    /**
     * Carries the cache item key, which is the source URI, in updater intents and in the updater's
     * result broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY = "com.dalrinor.ringtonemotorola.extra.KEY";

    // In-memory cache maps, keyed by cache file name.
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Publishes a map under a cache file name in the static registry, which outlives any single
     * service instance; an empty or null name is ignored, a null map removes the entry, and the
     * concurrent map is created lazily on first use.
     */
    public static void registerCache(String name, AudioCacheMap map)
    {
        if (name == null || name.length() <= 0)
        {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null)
        {
            if (map != null)
            {
                cacheMaps.put(name, map);
            }
            else
            {
                cacheMaps.remove(name);
            }
        }
    }
    /**
     * Looks up a registered map by file name; returns null for a null or empty name, before
     * anything was registered, or when nothing is stored under that name.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0 && cacheMaps != null)
        {
            map = cacheMaps.get(name);
        }

        return map;
    }

    private NotificationManager notificationManager;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and nulls the field, so one instance never registers twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets every map status change right after the local STATUS_CHANGE broadcast, but only when it
     * has been set.
     */
    private CacheStatusListener clientListener;

    /**
     * Name of the cache file that the current map belongs to; it stays empty until selectFile or a
     * load sets it. Downloads carry it in their intents so that their results can be matched back
     * to this map.
     */
    private String currentFile = "";
    /**
     * Compared with lastSaveTime by hasChangedSinceSave. For example, a change at 2000 ms after a
     * save started at 1500 ms means the cache needs saving, while a change at 1000 ms does not.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when the saver confirms a save; it starts at 0, so any recorded
     * change makes a save due.
     */
    private long lastSaveTime;
    /**
     * Time when the running save was started; it is copied to lastSaveTime once that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * File whose save is in flight, or empty; startSave refuses a second save of the same name,
     * and saver broadcasts are acted on only when they name it.
     */
    private String savingFile;
    /**
     * File whose load is in flight, or empty; loadFile skips a repeat request for it, and the
     * loader receiver clears it when the load ends for any reason.
     */
    private String loadingFile;
    /**
     * File waiting to load; it is loaded only after the running save reports saved, cancelled or
     * error, and loadFile clears it when it loads that name directly.
     */
    private String pendingFile = "";

    LocalBroadcastManager broadcastManager;

    /**
     * Source URIs of downloads that were started here or seen starting and have not finished yet.
     * It is set back to null rather than left empty once the last URI leaves, and it is used to
     * drop duplicate start requests.
     */
    private Set<String> pendingDownloads;

    /**
     * Called by the map with the outcome of a delete it performed: success sends a DELETED
     * broadcast with the key and path, and failure sends an ERROR broadcast with a formatted
     * message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                sendErrorForFile(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current file. It is replaced when another file is selected or a loaded map takes
     * over, and it is null after onDestroy, which every public accessor checks.
     */
    AudioCacheMap cache
            = new AudioCacheMap(deleteListener);

    /**
     * Count of downloads that still hold the foreground notification. For example, starting two
     * downloads gives 2; the first DOWNLOADED brings it to 1 and keeps the notification, and the
     * second brings it to 0, which triggers a save check and stopForeground.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so that the foreground notification and later progress updates share
     * one builder and its settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to whichever map is current, so every status change in that map flows through here.
     */
    private CacheStatusListener mapStatusListener
            = new CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // Every status change counts as an unsaved change, so hasChangedSinceSave stays true
            // until a save that started after this moment completes.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcast);

            if (clientListener != null)
            {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService()
    {
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance, through which clients reach
     * the AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a map exists with the status listener attached,
     * and registers one receiver for each worker service's result broadcasts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager
                = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the id used in getNotificationBuilder, and the channel is kept quiet: low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // A fresh map replaces a missing one or the shared EMPTY instance, so that later setters
        // never write into the shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes would neither broadcast nor mark the cache as
        // changed.
        cache.statusListener = mapStatusListener;

        // Listens for the downloader's downloading, downloaded, progress, cancelled and error
        // results.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.ERROR");
            // A filter that lists CATEGORY_DEFAULT also matches intents that carry that category,
            // and every filter registered here adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Listens for the saver's results; savingFile is reset so that no stale name blocks the
        // first save.
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        // Listens for the loader's results, including file-not-found; loadingFile is reset for the
        // same reason.
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        // Listens for the updater, which records downloads that belong to a cache file other than
        // the current one.
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters all receivers, starts a final save if needed, then detaches the listeners and
     * drops the map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged call below start even if a save of
            // the current file was still marked as running.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is nulled, because startSave needs the live map to register and save
        // it.
        saveIfChanged();

        if (cache != null)
        {
            // Detaching the listeners means a map that stays in the static registry no longer
            // calls back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Starts a save of the current file only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSave(currentFile, cache);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Routes each action intent to its handler. File names and URIs come from the extras defined
     * above.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_AUDIO_CACHE_START))
        {
            // do nothing
        }
        else if (action.equals(ACTION_AUDIO_CACHE_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
            // A missing or empty file name falls back to the current file; when that is also
            // empty, saveCache receives the empty value and does nothing.
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // confirmed save; without it, the save always starts, subject to startSave's own
            // checks.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_AUDIO_CACHE_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }
            // loadFile ignores an empty name and the name of a load already in flight.
            loadFile(filename);
        }
        else if (action.equals(ACTION_AUDIO_CACHE_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_AUDIO_CACHE_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_EXTRA_OVERWRITE, false);
            boolean play = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY, false);
            // The optional PendingIntent is passed along to the downloader and fired when the
            // download completes with autoplay set.
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);

            startDownload(fromUri, overwrite, play, playIntent);
        }
        else if (action.equals(ACTION_AUDIO_CACHE_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);

            deleteFile(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // further start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Sends an ERROR broadcast whose file extra is empty and which has no message.
     */
    final void sendError()
    {
        sendErrorForFile("");
    }


    /**
     * Sends an ERROR broadcast for one file without a message extra, so receivers see only which
     * file failed.
     */
    void sendErrorForFile(String file)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendErrorForFile(String file, String message)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again while the
     * service is still alive.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * This setter and the two that follow forward to the current map, whose status listener then
     * broadcasts the change; they do nothing after onDestroy has nulled cache.
     */
    @Override
    public final void setProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setCompleted(String key, boolean completed)
    {
        if (cache != null)
        {
            cache.setCompleted(key, completed);
        }
    }

    /**
     * Switches the service to another cache file. With no current file yet, the existing map is
     * merged into a registered map for the new name. Otherwise the old map is registered and saved
     * under its own name before the switch.
     */
    @Override
    public final void selectFile(String name)
    {
        // An empty name is ignored; a null name would throw here.
        if (name.length() <= 0)
        {
            return;
        }
        // Without a map there is nothing to keep, so the file is selected directly with no merge.
        if (cache == null)
        {
            setCurrentFile(name, false);
        }
        else if (name.equals(currentFile))
        {
            // ignore
        }
        else
        {
            // The unnamed map may already hold items, so deleteAfter=true makes setCurrentFile
            // merge it into a map already registered for the name.
            if (currentFile == null || currentFile.length() <= 0)
            {
                // Not previously set cache
                setCurrentFile(name, true);
            }
            else
            {
                // Registering first keeps the old map reachable by name after cache is replaced,
                // and saving writes it out before the switch.
                registerCache(currentFile, cache);
                saveCache(currentFile);
                setCurrentFile(name, false);
            }
        }
    }

    // Loads another cache file so that it is merged into the current cache and then deleted.
    public final void requestLoad(String file)
    {
        // Empty names, files already found missing, and the current file are skipped; loading the
        // current file this way would merge it with itself.
        if (file.length() <= 0)
        {
            return;
        }
        if (isMarkedNotFound(file) || file.equals(currentFile))
        {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, file);
        // This flag makes the loader's result go down the merge-and-delete branches in
        // AudioCacheLoaderReceiver rather than replacing the current map.
        loadIntent.putExtra("com.dalrinor.ringtonemotorola.extra.MERGE_AND_DELETE", true);

        startService(loadIntent);
    }

    /**
     * Reads the per-file flag that markNotFound stores in this service's private preferences,
     * under "notfound_" plus the file name; for example, "old.cache" is stored as
     * "notfound_old.cache".
     */
    private boolean isMarkedNotFound(String file)
    {
        if (file == null || file.length() <= 0)
        {
            return false;
        }
        boolean markedNotFound = false;

        SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null)
        {
            markedNotFound = settings.getBoolean("notfound_" + file, false);
        }

        return markedNotFound;
    }

    /**
     * Static, with an explicit context, so that the receivers can call it with
     * AudioCacheService.this; apply writes the flag in the background, without blocking.
     */
    private static void markNotFound(Context context, String file)
    {
        if (file == null || file.length() <= 0)
        {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + file, true);
                editor.apply();
            }
        }
    }

    /**
     * Makes file the current cache file. When no map is registered under that name, a fresh empty
     * map is registered and a load from disk is started, and its LOADED result comes back through
     * the loader receiver. When a map is registered, it becomes current with this service's
     * listeners attached.
     */
    private void setCurrentFile(String file, boolean deleteAfter)
    {
        AudioCacheMap registered = getCache(file);
        if (registered == null)
        {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = mapStatusListener;
            registerCache(file, cache);
            loadFile(file);
        }
        else
        {
            registered.deleteListener = deleteListener;
            registered.statusListener = mapStatusListener;
            // Merging happens only when the caller asks for it and there is a separate old map to
            // fold in; merge is called on the registered map with the old map as its argument.
            if (deleteAfter && cache != null && registered != cache)
            {
                registered.merge(cache);
            }
            cache = registered;
        }
        currentFile = file;
    }

    /**
     * Tells listeners that a cache file finished loading; both the plain load path and the
     * merge-and-delete path send it.
     */
    final void broadcastLoaded(String file)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, file);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a finished download with its source URI and destination path; both the downloader
     * path and the updater path send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a cancelled load or save for the named file.
     */
    final void broadcastCancelled(String file)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, file);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a removed cached file with its source URI and former path; it is sent only after a
     * successful delete.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    // True when the cache changed after the last completed save.
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under filename; startSave ignores an empty name.
     */
    private void saveCache(String filename)
    {
        startSave(filename, cache);
    }

    /**
     * Starts the saver for a file unless the name is empty, there is no map, or a save of that
     * same name is already running.
     */
    private void startSave(String file, AudioCacheMap saving)
    {
        if (file != null && file.length() > 0 && saving != null
                && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The intent carries only the file name, so the map itself is published under that
            // name in the static registry.
            registerCache(file, saving);

            saveIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, file);

            // Records which save is in flight and when it started; the saver receiver uses both to
            // confirm it.
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on Android O and later, so the saver
            // itself must call startForeground.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts the loader for a file unless the name is empty or that file is already loading.
     */
    final void loadFile(String file)
    {
        if (file == null || file.length() <= 0 || file.equals(loadingFile))
        {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, file);
        loadingFile = file;

        startService(loadIntent);
        // A direct load of the waiting file means it no longer needs to wait for a save to finish.
        if (file.equals(pendingFile))
        {
            pendingFile = "";
        }
    }

    /**
     * Reports that a download has begun, with its source URI and destination path.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public final CacheItem getCacheItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String key)
    {
        if (cache != null)
        {
            return cache.hasItem(key);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean isInCache(String fromUri)
    {
        if (cache != null)
        {
            return cache.isInCache(fromUri);
        }
        else
        {
            return false;
        }
    }

    /**
     * Joins the map's directory with the file name; for example, directory "/data/cache" and
     * "a.mp3" give "/data/cache/a.mp3". Returns an empty string when there is no map.
     */
    @Override
    public final String getCachePath(String fileName)
    {
        if (cache != null)
        {
            return new File(cache.getDirectory(), fileName).getPath();
        }
        else
        {
            return "";
        }
    }

    /**
     * Deletes the cached copy of a source URI and resets the item to READY and not completed.
     * Returns false when there is no map, the URI is empty, external storage is not writable, or
     * the URI is not cached; otherwise returns true, even when deletion continues in the
     * background.
     */
    @Override
    public final boolean deleteFile(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        if (!(CacheSettings.isExternalStorageWritable()))
        {
            return false;
        }

        if (!cache.isInCache(fromUri))
        {
            // File is not in cache.
            return false;
        }

        // Capturing the map lets the delete callback update the map that held the item even if
        // cache is replaced before the delete ends.
        final String path = cache.getPath(fromUri);
        final AudioCacheMap deletingCache = cache;
        if (path != null && path.length() > 0)
        {
            if (new File(path).exists())
            {
                // FileDeleteTask deletes off the calling thread; on success the callback resets
                // the item and broadcasts DELETED, and on failure it sends an ERROR with the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean success) {
                        if (success)
                        {
                            deletingCache.setCompleted(fromUri, false);
                            deletingCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                        {
                            sendErrorForFile(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return true;
            }
            // The file is already gone, so the item is reset at once and no DELETED broadcast is
            // sent.
            cache.setCompleted(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }

        // An item without a recorded path is left unchanged, but the call still reports true.
        return true;
    }


    /**
     * Asks the downloader to cancel, and only while the item is QUEUED or DOWNLOADING; the outcome
     * comes back later as the downloader's CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return;
        }

        CacheItem.CacheStatus currentStatus = cache.getStatus(fromUri);
        if (currentStatus == CacheItem.CacheStatus.QUEUED
                || currentStatus == CacheItem.CacheStatus.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("com.dalrinor.ringtonemotorola.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
            // The timestamp and current file name travel with the request, like they do on
            // download intents, so the result can be matched back to this cache file.
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay, no play intent.
     */
    public final boolean startDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * new download was started. Returns false when there is no map, the URI is empty, or external
     * storage is not writable.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent) {
        // A repeat request for a running download returns true without starting another one or
        // counting it twice.
        if (isPending(fromUri))
        {
            // ignore duplicate requests
            return true;
        }


        if (!(cache == null || fromUri == null || fromUri.length() <= 0)) {
            // Without overwrite, a cached item whose file still exists is reported as
            // ALREADY_IN_CACHE and set to READY, and the download counter is not touched.
            if (!overwrite && cache.isInCache(fromUri))
            {
                final String path = cache.getPath(fromUri);

                File file = new File(path);
                if (file.exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH, path);

                    broadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }

            // A download starts only when external storage is writable; when it is not, nothing is
            // queued and the method returns false.
            if (CacheSettings.isExternalStorageWritable())
            {
                // QUEUED marks the item as eligible for cancelDownload from here on.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);


                final File destinationDir = new File(cache.getDirectory());
                // mkdirs creates any missing parent folders and does nothing when the directory
                // already exists.
                destinationDir.mkdirs();


                // Storing the cache name before getPath is called below means that the destination
                // path passed to the downloader is derived from that name.
                final String cacheName = cache.getCacheName(fromUri);

                cache.setCacheName(fromUri, cacheName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH, cache.getPath(fromUri));
                // Asks the server for an audio type through the Accept header.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY, play);
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_OVERWRITE, overwrite);

                // The downloader receives text/html as an unacceptable MIME type, so an HTML
                // response is not accepted as the audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dalrinor.ringtonemotorola.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The foreground notification starts with the download, and the download's end
                // leaves it. Progress updates later reuse the same notification id.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count goes up before startForeground and the download start, so every
                // started download is matched by one decrement in a receiver.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // The notification is shown before the downloader starts, so the service is
                // already in the foreground while the download runs.
                startService(downloadIntent);

                // Marking the URI pending is what lets the isPending check at the top drop later
                // duplicate requests.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and when no downloads are pending.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    /**
     * The builder shows an ongoing download notification on channel "audio_cache", alerting only
     * once so that progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")

                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)

                    .setShowWhen(false);

        }

        return notificationBuilder;
    }

    /**
     * Applies downloader results to the current map. A result is handled when it was started under
     * the current file or when the current map already holds its URI. Finished, cancelled and
     * failed downloads then release their share of activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String forThisFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
            // Downloads record currentFile when they start, so after selectFile switches files,
            // results for downloads started earlier no longer count as applicable.
            boolean applicable = forThisFile != null && forThisFile.equals(currentFile);
            if ("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (applicable || cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    // Also marks downloads started elsewhere as pending, so that their end is
                    // counted and repeat starts are dropped.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Marks the item completed and DOWNLOADED, optionally plays it, releases its pending
            // entry and count, and forwards results for other cache files to the updater.
            if ("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                if (applicable || cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH);
                    cache.setCompleted(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // Autoplay fires the caller's PendingIntent; a PendingIntent that was
                    // cancelled is ignored.
                    boolean play = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                    if (play) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cancelException) {
                            }
                        }
                    }

                    // A download is counted down only when it was started under the current file
                    // or is still pending here, which matches the increment in startDownload.
                    boolean counted = applicable;
                    if (!counted && isPending(fromUri))
                    {
                        counted = true;
                    }
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (counted)
                    {
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Saving before stopForeground writes the finished downloads' statuses
                            // while the service is still in the foreground.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                if (!applicable)
                {
                    // The download belongs to another cache file: let the updater record it there.

                    String toPath = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH);
                    // The updater is started only when the result names a cache file and has a
                    // source URI and a path. When the current map also held the URI, the pending
                    // entry was already removed above, so the updater's SAVED result only
                    // rebroadcasts and does not count down again.
                    if (forThisFile != null && forThisFile.length() > 0) {
                        if (fromUri != null && fromUri.length() > 0) {
                            if (toPath != null && toPath.length() > 0) {
                                Intent updateIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // The downloader's extras, including the autoplay flag and
                                    // intent, are copied along so the updater can pass them back
                                    // in its SAVED broadcast.
                                    updateIntent.putExtras(intent.getExtras());
                                }
                                updateIntent.putExtra(EXTRA_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, forThisFile);
                                updateIntent.putExtra(EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY, fromUri);
                                updateIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PATH", toPath);

                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);
                // Updates the shared foreground notification with the file name and the byte
                // progress of this download.
                if (fromUri != null && fromUri.length() > 0 && (applicable || cache.hasItem(fromUri))) {
                    long itemCompletedSize = intent.getLongExtra("com.dalrinor.ringtonemotorola.extra.PROGRESS_BYTES",
                            0);
                    long itemContentSize = intent.getLongExtra("com.dalrinor.ringtonemotorola.extra.TOTAL_BYTES",
                            0);
                    String toPath = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH);
                    // Keeps only the part after the last separator: "/sdcard/cache/tone.mp3" gives
                    // "tone.mp3", and the backslash is tried only when no forward slash exists. A
                    // null path gives an empty name.
                    String fileName;
                    if (toPath == null) {
                        fileName = "";
                    } else {
                        fileName = toPath;
                        int lastIndexOf = fileName.lastIndexOf('/');
                        if (lastIndexOf < 0) {
                            lastIndexOf = fileName.lastIndexOf('\\');
                        }
                        if (lastIndexOf >= 0) {
                            fileName = fileName.substring(lastIndexOf + 1);
                        }
                    }

                    // setProgress takes (max, progress, indeterminate); for example, 1,000,000
                    // total bytes with 250,000 received shows a bar one quarter full.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) itemContentSize, (int) itemCompletedSize, false)
                            .build();
                    // Reusing the foreground notification's id replaces its content rather than
                    // adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (applicable || cache.hasItem(fromUri))) {
                    // Marks the item CANCELLED, then releases its count just like a finished
                    // download, including the save and stopForeground when the count reaches zero.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    if (applicable || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (applicable || cache.hasItem(fromUri))) {
                    // Marks the item ERROR and rebroadcasts the downloader's message when there is
                    // one; otherwise it sends a bare error with an empty file name.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        sendErrorForFile(fromUri, message);
                    } else {
                        sendError();
                    }


                    if (applicable || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load of the current file makes the loaded map current. A
     * merge-and-delete load folds maps together, deletes the loaded file and marks it as not
     * found. Cancellations and failures clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.ringtonemotorola.extra.MERGE_AND_DELETE", false);
                    // Plain loads matter only while their file is still the current one; a result
                    // for a file that is no longer selected is ignored.
                    if (!mergeAndDelete)
                    {
                        if (filename.equals(currentFile))
                        {
                            // With deleteAfter=true, a registered map distinct from the current
                            // one absorbs the current map through merge.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFile))
                            {
                                pendingFile = "";
                            }
                            // The freshly loaded state counts as a change, so the next
                            // saveIfChanged writes it back out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                    else if (filename == null || filename.length() <= 0 || filename.equals(currentFile))
                    {
                        // ignore
                    }
                    else
                    {
                        // Merge the current cache into the loaded one, then delete the loaded file.
                        AudioCacheMap existingCache = getCache(filename);
                        // When no map is registered under the loaded name, nothing is merged,
                        // deleted or broadcast.
                        if (!(existingCache == null))
                        {
                            if (!(existingCache == null))
                            {
                                existingCache.deleteListener = deleteListener;
                                existingCache.statusListener = mapStatusListener;
                                if (existingCache != cache)
                                {
                                    if (cache != null)
                                    {
                                        existingCache.merge(cache);
                                    }
                                }
                                cache = existingCache;

                                // The merged map is registered under the current file's name, so
                                // that name now leads to the combined contents.
                                registerCache(currentFile, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded cache file is deleted in the background.
                            final File file = getFileStreamPath(filename);
                            final String deletePath = file.getAbsolutePath();
                            if (file.exists())
                            {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public final void onDeleteComplete(boolean success)
                                    {
                                    }
                                });
                                task.execute(deletePath);
                            }

                            // Marking the file as not found stops requestLoad from asking for it
                            // again after it has been deleted.
                            markNotFound(AudioCacheService.this, filename);

                            if (!(filename == null || filename.length() <= 0))
                            {
                                if (cacheMaps != null)
                                {
                                    // Dropping the registry entry means getCache no longer returns
                                    // a map for the deleted file.
                                    cacheMaps.remove(filename);
                                }
                            }

                            // The merge changed the current map, so it is stamped as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                // Only a cancellation for the load in flight is reported on, and only that one
                // clears loadingFile.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.ringtonemotorola.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge request is only marked, so requestLoad skips it later;
                // a missing file in a plain load of the file in flight becomes an error broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    sendError();
                    loadingFile = "";
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.ringtonemotorola.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete load reports nothing and is not marked, so a later
                // requestLoad may try that file again.
                if (mergeAndDelete)
                {
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight only. Each outcome clears savingFile and then
     * starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                // Broadcasts naming another file, or arriving when no save is in flight, are
                // ignored.
                if (filename != null && filename.equals(savingFile))
                {
                    // The save counts from when it started, so a change made while it ran is
                    // still unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_AUDIO_CACHE_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // savingFile is cleared before the waiting load starts, and pendingFile is
                    // emptied afterwards so that the same file does not load twice.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                    // tries again.
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records finished downloads for cache files other
     * than the current one. Downloads still pending here release their share of activeDownloads,
     * with the same save and stopForeground at zero as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Results without a key are dropped, because nothing can be matched to them.
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY);
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                String pathToPlay = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.PATH");
                // The autoplay flag and PendingIntent are the downloader's extras that were copied
                // into the updater intent, so autoplay still works for downloads recorded in
                // another file.
                boolean play = intent.getBooleanExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                if (play) {
                    PendingIntent playIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException cancelException) {
                        }
                    }
                }

                // A key still pending here was not counted down by the downloader receiver, so it
                // is released here.
                if (isPending(key)) {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, pathToPlay);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else
                {
                    // The downloader receiver already released this key, so only the DOWNLOADED
                    // broadcast is sent.
                    broadcastDownloaded(key, pathToPlay);
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY);
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                // A cancelled update releases the pending entry and count but broadcasts nothing.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.dalrinor.ringtonemotorola.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // A failed update is treated like a cancelled one: it releases the count without
                // sending an error broadcast.
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_SAVER_EXTRA_KEY);
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
