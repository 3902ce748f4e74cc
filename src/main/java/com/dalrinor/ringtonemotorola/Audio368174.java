/*
 * Shows a fixed list of sound tracks, plays them through a bound audio service, and lets the user
 * set a track as ringtone, notification sound or alarm sound, share it, or view its details. The
 * playlist is either built directly from resource arrays in onCreate or, when it is expandable,
 * loaded and expanded by a playlist manager service that reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the player service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them again. Setting a sound
 * first checks the write-settings right, then storage permission, then starts SetRingtoneService,
 * with pendingMediaType and pendingTrackIndex carrying the request across dialogs and system
 * callbacks. Playback is stopped when the user leaves the screen, except when the activity is only
 * being recreated for a rotation or other configuration change.
 */
package com.dalrinor.ringtonemotorola;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both the item click and context menu
 * listener for PlaylistAdapter; refreshList passes this same object to the adapter in all those
 * roles.
 */
public class Audio368174 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned in onCreate; playTrack, the receivers and onServiceConnected call getAdapter on it
     * directly, so it must exist before the service can connect or broadcasts arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance; used by isParentReachable to ask whether the "material" theme is
     * available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static boolean initialized = true;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils, and the share actions use its
     * category name as fallback text.
     */
    int categoryId = -1;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStart binds only when
     * this and serviceStarted are both false.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService has been called, before any connection arrives, so onStop still
     * unbinds a binding that has not connected yet and onStart does not bind a second time.
     */
    private boolean serviceStarted;
    /**
     * Non-null exactly while registered: onStart creates and registers it when null, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background reconcile of cache statuses; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and survives
     * recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart, unregistered and
     * cleared in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The refresh action, kept only while needRefreshAction is true; startRefreshProgress swaps
     * its icon for a progress view and stopRefreshProgress restores it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps or removes the refresh item; set when the
     * playlist is expandable and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Request to play the first track once both the playlist and the service are available;
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Track to auto-play from the "AutoPlayTrack" intent extra, -1 when none; it is consumed by
     * whichever of onServiceConnected or refreshList first runs with both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Last status or error message shown in the title view, saved and restored with the instance
     * state so it reappears after recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The list this screen shows; it is handed to the service on play and replaced whenever the
     * playlist manager reports a loaded or expanded list.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Created lazily by setRepeatMode and then reused, so a quick series of repeat changes updates
     * one toast's text instead of creating a new toast each time.
     */
    private Toast toast = null;
    private boolean shareActionEnabled = true;
    private int toolbarSwatchColor;
    private int customColorPrimary = -536870913;
    private int customColorSecondary = -536870913;
    /**
     * These four flags gate both which context menu entries are added and whether the matching
     * action runs when one is selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean contextShareAllowed = true;
    /**
     * Created in onCreate; all three receivers are registered with it, so they get only broadcasts
     * sent in-process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility to apply on the next blink tick; it is inverted after each tick so successive
     * ticks alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking elapsed-time label while playback is paused; AudioServiceReceiver starts
     * it on a PAUSED state and stops it on any other state, and onStop stops it too.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible false the first tick hides the label and sets the flag to true, so
            // the next tick shows it again, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Playback progress updater
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label and reposts itself every
        // 1000 ms while the service reports it is playing, so the loop ends by itself once
        // playback stops or pauses.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the seek bar then gets -1 and the
                // label is reset to "0:00" instead of being formatted.
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    // Update the current position text view
                    if (currentTimeView == null) {
                        // The time label is looked up lazily the first time it is needed and then
                        // kept in the field.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    seekBar.setProgress(pos);

                    // Update the current position text view
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Checked after the update, so the final position is still written once when
                // playback has just stopped.
                if (audioService.isPlaying()) {
                    // Repost after one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Get important strings for item.
     * @param item the item
     * @return pre-formatted string
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts that are present, appends the
        // URI when the item has a URL, falls back to the URI alone when there is no title, and
        // wraps the result in the listening_to string.
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String titleString = item.title;
                String albumString = item.album;
                String artistString = item.artist;
                String yearString = item.year;

                boolean haveAlbum = albumString != null && albumString.length() > 0;
                boolean haveArtist = artistString != null && artistString.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; for example title "Bell", no album, artist "Ann" and year "1999" give
                // "Bell (Ann, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    String s = titleString;
                    s += " (";
                    if (haveAlbum) {
                        s += albumString;
                        if (haveArtist) {
                            s += ", " + artistString;
                        }
                        if (haveYear) {
                            s += ", " + yearString;
                        }
                    } else if (haveArtist) {
                        s += artistString;
                        if (haveYear) {
                            s += ", " + yearString;
                        }
                    } else if (haveYear) {
                        s += yearString;
                    }
                    s += ")";
                    titleString = s;
                }

                // For an item with a URL the URI follows after one space, for example "Bell (Ann)
                // " plus the URI.
                if (item.hasUrl()) {
                    if (titleString.length() > 0) {
                        titleString += " ";
                    }
                    titleString += item.uri;
                }

                result = titleString;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        // The format string is applied even when result is empty, so the returned text contains at
        // least the listening_to wording.
        String postLabel = getString(R.string.listening_to, result);
        return postLabel;
    }

    /**
     * Service is now bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; any other binder type makes this cast fail.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Both the playlist and the service are required; when the playlist is still being
            // loaded, refreshList later handles auto-play instead.
            if (playlist != null && audioService != null) {
                // See if an expanded playlist had been set on the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list for this same playlist, the
                // activity adopts the service's object so it shares its current index and state;
                // otherwise the activity pushes its own list to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update to list
                        playlist = servicePlaylist;
                        // Player type 1 is the value this activity sets each time it hands a
                        // playlist to the service, and auto-play is switched off so the service
                        // waits for an explicit play request.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set placeholder playlist on service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Start any pending auto-play track
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean configChanging;

    private AudioCacheApi cacheApi;

    /**
     * Handlers for cache service binding/unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Keeps the cache service reference, then selects the shared cache file and asks for this
        // activity's own cache file to be loaded.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio368174_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache service as no longer bound and drops the API handle.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Saved scroll offset of the track info dialog, so the description scrolls back to the same
     * place after recreation.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog (id 2) shows; showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown; onPrepareDialog reads
     * it to start the fetch, and it is saved in the instance state so a fetch can resume after
     * recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running details fetch, if any; cancelling the progress dialog, onDestroy and
     * showTrackInfo clear it.
     */
    MetadataLoadTask pendingTask;
    /**
     * Declared volatile, so a write made on any thread is seen by the UI thread's next read; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Pending sound request across permission dialogs and system callbacks: media type 1 ringtone,
     * 2 notification, 3 alarm, and the track index; -1 in either means no request.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;


    /**
     * See if the page URL differs from the last bad page.
     *
     * @param pageUrl   the page URL for the given item
     * @return          true if the URL is set and differs from the last bad page, false otherwise
     */
    private boolean differsFromLastBadPage(String pageUrl) {
        // A null URL gives false; any other URL gives true unless it equals the last bad page, for
        // example "a" against a last bad page of "b" gives true.
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it, and
     * onCreate uses it to choose the playlist staleness limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receive broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receive broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's playback does not move this screen's seek bar, labels or icons.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.STATE");
                int playerType = intent.getIntExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 0);
                // The time blinks while paused.
                if ("PAUSED".equals(state)) {
                    blinker.start();
                } else {
                    blinker.stop();
                    blinkVisible = false;
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }

                // Refresh icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalrinor.ringtonemotorola.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on each position update, so
                    // the seek bar range follows the track now playing.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(pos);

                    // Update the current position text view
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                }
            } else if ("com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalrinor.ringtonemotorola.broadcast.ERROR".equals(action)) {
                // Only non-null error messages replace the status text shown in the title view.
                String errorMessage = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Update the cache based on track state.
     */
    final class CacheSyncTask extends AsyncTask {

        // Activity object
        Audio368174 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needCommit = false;
            // Without both a playlist and the cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Check preferences
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback statuses apply only when the service holds this same playlist;
                    // otherwise AudioItem.empty() is used as the current item.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    // isCancelled is tested on each pass, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String currentId = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // If audio is cached or downloading, check status
                        if (activity.audioCacheService.hasItem(currentId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(currentId);

                            // Check to see if local file no longer exists.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.localFileExists(cacheItem.fileName))) {
                                    // Local file does not exist; clear status
                                    activity.audioCacheService.setCompleted(currentId, false);
                                    needCommit = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cachingEnabled && activity.localFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(currentId, true);
                                } else {
                                    // Local file does not exist; clear status
                                    activity.audioCacheService.setStatus(currentId, CacheItem.CacheStatus.NONE);
                                }
                                needCommit = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // With auto-download on, a QUEUED item starts downloading if it is
                            // downloadable and not live; a PLAYING or STREAMING record that is not
                            // the service's current track is set to STOPPED.
                            if (autoDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                    || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!playing || !isCurrent)) {
                                activity.audioCacheService.setStatus(currentId, CacheItem.CacheStatus.STOPPED);
                                needCommit = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, untouched otherwise.
                        if (playing && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(currentId, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(currentId, CacheItem.CacheStatus.PLAYING);
                                }
                                needCommit = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(currentId, CacheItem.CacheStatus.PAUSED);
                                needCommit = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the file checks run, and no playback
                    // status is changed.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String currentId = item.uri;

                        if (activity.audioCacheService.hasItem(currentId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(currentId);

                            // Check to see if local file no longer exists.
                            if (cacheItem.downloaded) {
                                // A downloaded record whose file is present is skipped before
                                // needCommit is set, so it does not force a redraw.
                                if (cachingEnabled && activity.localFileExists(cacheItem.fileName)) {
                                    // Local file exists; continue
                                    continue;
                                }
                                // Local file does not exist; clear status
                                activity.audioCacheService.setCompleted(currentId, false);
                            } else {
                                // Records neither flagged downloaded nor in DOWNLOADED status have
                                // nothing to reconcile here.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.localFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(currentId, true);
                                } else {
                                    // Local file does not exist; clear status
                                    activity.audioCacheService.setStatus(currentId, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needCommit = true;
                        }
                    }
                }
            }
            return needCommit;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {

                // The Boolean returned by doInBackground is unboxed here; it is false when nothing
                // changed.
                Boolean needCommit = (Boolean) result;
                if (needCommit && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Listens for PlaylistManager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist also counts as a match.
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes are taken from the current settings and copied onto
                // the new list, so a reload keeps the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio368174_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the new list take over the service's current track before
                    // the list is redrawn.
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();
                    // A freshly loaded list is saved back through the manager; the expanded branch
                    // below skips this because the expand request already asks for saving.
                    savePlaylist();

                    if (matchesService && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the expanded list ...
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio368174_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Progress stops whether or not a new list was available.
                stopRefreshProgress();
            } else if ("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Put the new playlist on the service, keeping the service's current track where the playlists are
     * compatible.
     * @param newList   the new playlist
     */
    private void syncServicePlaylist(Playlist newList) {
        // Puts newList on the service, carrying the service's current track across; if the
        // service's list does not match and is not the same playlist as newList, the service is
        // left unchanged.
        final AudioService service = audioService;
        if (service != null && newList != null) {
            Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.clearCache();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        // If we can't find a compatible playlist, abandon the sync.
                        return;
                    }

                    // Find the current track in the new playlist.
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    // The index is recomputed when the service has no current index or the item at
                    // that index is not the service's current item; the item is searched by
                    // identity first, then by URI, so a track that moved from index 3 to 5 ends up
                    // current at 5.
                    if (serviceTrackIndex == -1
                            || !AudioItem.isSame(serviceList.getItem(serviceTrackIndex), service.getCurrentItem())) {
                        // Fix up track index.
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = newList.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // newList's own current index as it was.
                    if (newList.isValidIndex(serviceTrackIndex)) {
                        newList.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The list scroll index is copied from the service whenever the service already
                // had a playlist.
                newList.listIndex = service.getListIndex();
            }
            // The service gets newList even when it had no playlist before.
            service.setPlaylist(newList);
            service.playerType = 1;
        }
    }

    /**
     * @return true iff the cache service exists and the given local file is present
     */
    private boolean localFileExists(String localFile) {
        // Requires the cache service and a non-empty name; the name is resolved through the
        // service's cache path, so a name whose file is absent from that directory gives false.
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getCachePath(localFile)).exists();
    }

    /**
     * Get the current repeat mode from the preferences/Playlist/Service.
     * @return the stored mode, or the mode from the playlist or the service
     */
    private Playlist.RepeatMode getRepeatMode() {

        // This preferences file is the one setRepeatMode writes, under the same "REPEAT_MODE" key.
        SharedPreferences preferences = getSharedPreferences("com.dalrinor.ringtonemotorola.SoundBoardActivity",
                Context.MODE_PRIVATE);

        Playlist.RepeatMode result = null;

        // Try to load from preferences
        if (preferences != null) {
            // With no stored value the default is OFF; a stored name that is not a RepeatMode
            // constant makes valueOf throw IllegalArgumentException.
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        // The playlist, then the service, then OFF are consulted only when the preferences object
        // is unavailable.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Get the current shuffle mode.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Returns the SEQUENTIAL value it starts with; unlike the repeat mode, shuffle has no
        // stored preference here.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Set the repeat state.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // The mode is applied to the service and the playlist and then persisted with a
        // synchronous commit, so a later getRepeatMode reads the new value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save state in preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalrinor.ringtonemotorola.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the repeat button passes a
        // message that is shown in the shared toast.
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Check WRITE_SETTINGS rights.
     * @return true if granted or if the SDK version is less than 23.
     */
    private boolean canWriteSettings() {
        // Before API 23 the write-settings right is granted at install time, so only newer systems
        // need the runtime check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return true iff telephony functionality is available (i.e. not Wi-Fi only).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; only a reported phone type
        // of NONE counts as a device without it.
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request storage permission before setting the track as a ringtone, notification or alarm sound.
     * @param mediaType   1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex  the track index
     */
    private void ensureStoragePermission(int mediaType, final int trackIndex) {
        // The request is stored before any check so the dialog, the permission callback and
        // onActivityResult can finish it later.
        pendingMediaType = mediaType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for an explanation a confirm dialog is shown first; otherwise
            // the permission is requested at once, and when it is already granted the sound is set
            // immediately.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio368174.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                                        break;
                                    // Cancel, any other button and dismissal all drop the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear pending request to set file.
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Clear pending request to set file.
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending request to set file.
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mediaType);
            }
        } else {
            // Permission already granted; set ringtone.
            switch (mediaType) {
                // Media types 1, 2 and 3 map to ringtone, notification and alarm; any other value
                // sets nothing but still clears the pending request.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request to set file.
            pendingMediaType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Create a Playlist Manager intent to load the playlist.
     * @param maxStaleMillisecs the maximum stale time in millisecs
     */
    private void loadPlaylistIfStale(long maxStaleMillisecs) {
        // Asks the playlist manager to load the saved playlist file, passing the maximum age the
        // caller accepts; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver.
        String playlistFilename = "Audio368174_playlist.json";
        Intent serviceIntent = new Intent("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.action.LOAD",
                null, this, Audio368174_PlaylistManager.class);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxStaleMillisecs);
        startService(serviceIntent);
    }

    /**
     * Request WRITE_SETTINGS rights.
     * @param mediaType   1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex  the track index
     */
    private void requestWriteSettingsPermission(int mediaType, final int trackIndex) {
        // The pending request is stored before the dialog is shown, so onActivityResult can finish
        // it once the user returns from the settings screen.
        pendingMediaType = mediaType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this app's modify-system-settings
                                // right; request code 50 is handled in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalrinor.ringtonemotorola"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending request to set file.
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Clear pending request to set file.
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending request to set file.
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Show a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String message,
                                            DialogInterface.OnClickListener onClickListener,
                                            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the button id; cancelling with
        // back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Present track title and metadata.
     *
     * @param item      the AudioItem of the item to display
     * @param metadata  the StreamMetadata instance; can be StreamMetadata.empty() for local tracks
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch is marked finished before the dialog work runs, so a later cancel of the
        // progress dialog has nothing left to cancel.
        pendingTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Posting lets callers on any thread use this method, and removeDialog and showDialog
            // then run on the activity's thread after the caller returns.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String metadataString = "";
                    // Empty metadata is recognised by reference comparison with
                    // StreamMetadata.empty().
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Add StreamMetadata
                        String lineSeparator = System.getProperty("line.separator");
                        // With a non-empty stream description, the title becomes the item title, a
                        // blank line, and the description.
                        trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + lineSeparator
                                + lineSeparator + metadata.getDescription() : item.title;

                        // Status is chosen by online being non-zero, followed by lines for current
                        // and maximum listeners, peak listeners, maximum listeners and bitrate.
                        metadataString = getString(metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataString;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from the trackInfo fields in onPrepareDialog before it
                    // appears.
                    showDialog(2);

                    differsFromLastBadPage(item.uri);
                }
            });
        }
    }

    /**
     * Update the status text.
     * @param statusMessage status message text to show
     */
    private void setStatusText(String statusMessage) {
        // The text is stored first, so it is saved and restored with the instance state even when
        // no title view exists yet.
        statusText = statusMessage;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusMessage);
        }
    }

    /**
     * Display rotation at creation; onPause stops playback only when the rotation is unchanged.
     */
    private int initialRotation = -1;

    /**
     * Play the track at the indicated position.
     * @param trackIndex    the track index
     */
    private void playTrack(int trackIndex)  {
        // The current index is set on the playlist even when the service is not available yet, so
        // the list can still show the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter =  adapter != null ? (PlaylistAdapter) adapter : null;
        // The item comes from the adapter rather than the playlist; without an adapter, item or
        // service nothing is started.
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play intent carries the track index; the playlist itself is handed over directly
            // through setPlaylist just before.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Force the title view to be looked up again.
            titleView = null;

            // The same play intent is used for binding when the activity is not bound yet, and
            // serviceStarted stops onStart from binding again.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the selected track as a ringtone.
     * @param trackIndex     the ID of the item
     * @param ringtoneType  one of RingtoneManager.TYPE_*
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            AudioItem item = null;
            if (playlist != null) {
                // An index outside the playlist leaves item null and leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                // Live streams are refused, and so are ringtones on a device without telephony;
                // notification and alarm sounds are still allowed there.
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The item, the playlist's asset folder and the ringtone type go to
                    // SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtonetype) {
        // Maps a RingtoneManager type to its display string; any other type throws
        // IllegalArgumentException, so callers pass only the three TYPE constants.
        int id = 0;
        switch (ringtonetype) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtonetype);
        }
        return getString(id);
    }

    /** Analytics event name for this activity type. */
    private static String getEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Expand the current playlist.
     */
    private void expandPlaylist() {
        // Publishes a playlist built without tracks as the manager's current list, then asks the
        // manager to expand it from the four track resource arrays and save it; the result arrives
        // as PLAYLIST_EXPANDED or an ERROR broadcast, which both end the refresh progress started
        // here.
        Intent serviceIntent = new Intent("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio368174_PlaylistManager.class);

        String streamPath = "Audio368174/playlist_835200_495624_368174";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = streamPath;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same id onCreate gives its directly built list.
        expander.playlistId = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio368174_PlaylistManager.setCurrentPlaylist(newPlaylist);

        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368174_track_files);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368174_track_titles);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368174_track_descriptions);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368174_track_types);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME",
                "Audio368174_playlist.json");

        // Save after expanding.
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Show the playlist and start any pending auto-play track.
     */
    private void refreshList() {
        // Without a RecyclerView there is nothing to show, and pending auto-play requests stay
        // untouched.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio368174));
        } else {
            PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we should be playing a track.
        if (playlist != null && audioService != null) {
            // Cover the case where autoPlayIndex is set ...
            if (autoPlayIndex >= 0) {
                // A pending track starts only when the service is stopped, or paused on a
                // different playlist, so it does not interrupt this list's own paused or playing
                // track; the request is cleared either way.
                final boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matchesService) {
                    // Play the track now.
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                final boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matchesService) {
                    // Play first track.
                    playTrack(0);
                }
            } else {
                // With no pending auto-play request, autoPlayFirst stays as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Save current list index in the activity preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, for example when no row is fully visible,
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Persist
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return  true iff the service exists and  matches the current playlist.
     */
    private boolean isPlayingPlaylist() {
        // The service must hold a list that is the same playlist as this activity's.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stop progress on the refresh menu item if available, and clear any pending request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the item's normal icon; the pending flag is
            // cleared too so a later menu rebuild does not restart progress.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Start playlist save operation.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.action.SAVE",
                null, this, Audio368174_PlaylistManager.class);
        serviceIntent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME",
                "Audio368174_playlist.json");
        // The manager reads the list to save from its static current playlist, so it is set before
        // the SAVE request is sent.
        Audio368174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Start (or schedule) progress for the Refresh Action Button.
     */
    private void startRefreshProgress() {
        // Without the menu item yet, the request is deferred until onCreateOptionsMenu finds it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            // Trigger progress when menu item is eventually created ...
            progressWhenReady = true;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
        boolean isValid = position >= 0;
        if (!isValid) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the action as its group id and the track position as its item id;
        // onContextItemSelected decodes both, with 1 ringtone, 2 notification, 3 alarm, 4 share
        // and 6 track info.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone/notification/alarm/share items.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1,
                        position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2,
                        position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3,
                        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareAllowed) {
                contextMenu.add(4,
                        position, Menu.NONE, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is also used for analytics.
        String activityTitle = getString(R.string.Audio368174_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the "material" theme is available.
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; its result code carries nothing,
        // so the right is checked again, and when granted the pending request continues with the
        // storage permission step.
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    // Clear pending request
                    pendingMediaType = -1;
                    pendingTrackIndex = -1;
                } else if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingMediaType, pendingTrackIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play uses the playlist's current index, or 0 without a playlist; previous and next go
        // through the service when it plays this list, and otherwise only move the selection in
        // the local playlist and redraw the rows.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update list (for new selected item)
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update list (for new selected item)
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                String toastText;
                Playlist.ShuffleMode newMode;
                // Works out the opposite shuffle mode and its message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast; for example a stored ONE_TRACK becomes ALL_TRACKS and
                // shows the repeating-all message.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onItemContextMenu; -1 means the item did not come
        // from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info shows progress dialog 3, whose onPrepareDialog starts fetching details for
        // gettingTrackItem.
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 check the write-settings right first and otherwise send the user to that
        // screen; with the right granted they continue with the storage permission step.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (contextShareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text falls back to the category name when the description
                            // is empty.
                            String postLabel = describeItem(audioItem);
                            if (postLabel.length() == 0) {
                                postLabel = getString(R.string.listening_to,
                                        AppUtils.getCategoryName(this, categoryId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, postLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Groups 11 to 19 act on the audio cache or the current track: download and play,
            // download, cancel download, play, pause, stop, reset position and delete the cached
            // file.
            case 11:
                // Download and play the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each pending intent gets a fresh request code from IdGenerator, so a new
                        // intent does not reuse an earlier pending intent with the same code.
                        final int requestCode = IdGenerator.next();
                        Playlist streamPlaylist = playlist;
                        String streamTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalrinor.ringtonemotorola.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);

                        if (streamPlaylist != null) {
                            playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_ID", streamPlaylist.id);
                        }
                        playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368174_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) {
                            playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TITLE", streamTitle);
                        }

                        // Pass the playlist load intent in the play intent
                        Intent loadIntent = Audio368174_PlaylistManager.createLoadIntent(this,
                                "Audio368174_playlist.json");
                        // The load intent is wrapped so the player service can reload this
                        // playlist itself once the download finishes.
                        playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the URI and the
                        // autoplay pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            // Start the cache service with an autoplay intent ...
                            Intent serviceIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Same route as above without auto-play: a direct call when the cache
                        // service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both group ids play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 18:
                // Reset the track position.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track the service restarts it and its cached progress is set
                    // to 0; for any other track only the cached progress is cleared, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        // Force list update.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio368174_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve category ID if not formerly set.
        if (categoryId == -1) {
            // The category id is resolved only once, while it still holds -1.
            categoryId = AppUtils.getCategoryId(this);
        }

        // Restore saved state
        boolean trackInfoPending;
        if (savedInstanceState != null) {

            // Track info counts as pending when the dialog was showing or when a details fetch for
            // an item was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // This key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put back into the title view at once.
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        // Get the auto-play track from the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Build or load the playlist unless the playlist manager is busy
        if (!Audio368174_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio368174_track_types,
                    R.array.Audio368174_track_files);
            if (playlistExpandable) {
                // Load the playlist ...
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted; while track info
                // is showing or pending, 0 is passed instead.
                long maxStaleMillisecs = !showingTrackInfo && !trackInfoPending ?
                        86400000L : 0L;
                loadPlaylistIfStale(
                        maxStaleMillisecs);
            } else {
                // Create the current playlist object.
                String streamPath = "Audio368174/playlist_835200_495624_368174";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = streamPath;
                expander = expander.withTracks(this, R.array.Audio368174_track_files, R.array.Audio368174_track_titles, R.array.Audio368174_track_descriptions, R.array.Audio368174_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // Refresh the UI ...
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are worked out
            // from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio368174_track_types,
                        R.array.Audio368174_track_files);
            }
            // An expansion already in progress shows the refresh progress, or defers it until the
            // menu exists.
            if (Audio368174_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Adjust media output volume level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if needed
        AdHelper.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded here so onPause can tell a rotation from the user leaving.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        // Dialog 2 is the track info dialog, built once around an inflated view that
        // onPrepareDialog fills; dialog 3 is an indeterminate progress dialog shown while details
        // are fetched.
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the view's
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling progress stops the fetch, forgets the item and removes the
                        // dialog so it is built afresh next time; with no fetch running nothing is
                        // done.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is shown as a toolbar action when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if  (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a progress request made before
        // this point is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is attached again to the same container once a delayed ad load is signalled.
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stop playback unless the activity is being recreated for a configuration change.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        // Any running details fetch is cancelled so it does not report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        // Items this activity does not handle, and repeat items chosen without a playlist, set
        // selected to false and go to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The current track is scrolled to the top of the list, with an offset of 0.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it once the
                // expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    selected = false;
                }
                break;
            case R.id.shuffle_mode_off:
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                selected = false;
                break;
            case R.id.share:
                // Get currently playing track title.
                String nowPlayingText = "";
                // The service's now-playing text is used unless it is empty or the no-track text,
                // and the current item's URI is added when it has a URL; without a now-playing
                // service, the playlist's current item is described instead.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = describeItem(
                            playlist.getCurrentItem());
                }
                // Both sources empty leads to category-name text, so the share intent always has
                // some text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getCategoryName(this, categoryId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                selected = false;
                break;
        }
        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playing unless the rotation has changed
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        // The scroll position is saved on every pause, for refreshList to restore.
        saveListIndex();

        // False by default, set in onRetainCustomNonConfigurationInstance
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, stream metadata, description) shows its
        // heading, divider and text only when its string is non-empty, and is set to GONE
        // otherwise.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the no-title text.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // For dialog 3, a fetch is started for gettingTrackItem: stream metadata for live
            // items, asset details for packaged files and local details for other URIs; each
            // result later calls back into showTrackInfo.
            case 3: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live URL that equals the last bad page skips the network fetch and
                        // shows the info at once with empty metadata.
                        if (differsFromLastBadPage(item.uri)) {
                            gettingTrackItem = item;
                            ItemCallbacks.ResultListener streamListener = new Audio368174MetadataListener(this, item);
                            ItemCallbacks metadataLoadTask = new ItemCallbacks(streamListener);
                            pendingTask = metadataLoadTask;
                            metadataLoadTask.execute(item.uri);
                            return;
                        }

                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    final InfoCallback listener = new Audio368174InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus "/" plus the file name,
                            // for example folder "a/b" and file "c.mp3" give "a/b/c.mp3"; an empty
                            // or null folder leaves just "c.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio368174FallbackTask(this, item));
                            }
                            return;
                        }
                    }
                    LocalInfoTask localInfoTask = new LocalInfoTask(listener);
                    pendingTask = localInfoTask;
                    localInfoTask.execute(item.uri);
                    return;
                }
                // With no item, the progress dialog is removed, with a toast, in a posted call that
                // runs after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Audio368174ErrorToast(this));
                }
                break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        // A primary colour of -1 is ignored and the previous swatch colour is kept.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
        }
    }

    /** Called when the activity is no longer in the foreground. */
    @Override
    protected void onUserLeaveHint() {
        // Stop playing unless the configuration is changing.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu item that matches the current repeat mode is checked; OFF is
                // the default.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the media type from ensureStoragePermission; on a grant the stored
        // track is set as that sound, and a denial sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {

                // Delegate to the super method
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clear pending request to set file.
        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /** Called when the user comes back to this app from another one, such as Settings. */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status expands again, and a SAVED status reloads
        // only when the saved list is more than 24 hours old.
        if (playlistExpandable) {
            AdHelper.resume();

            // Check the status and expand the playlist if necessary (or update if it's been a while)
            PlaylistStatus status = Audio368174_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This runs between onStop and onDestroy on a configuration change, so onDestroy sees the
        // flag set.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        // A details fetch in progress is saved so onCreate can treat track info as pending after
        // recreation.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the track info strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player preference
        playerType = PodcastPreferences.getPlayerType(this);
        // Looked up again on every start, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Bind to the soundboard service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register AudioService receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.ringtonemotorola.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Send the playlist to the Playlist Manager; save.
        if (playlistExpandable && !Audio368174_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }

        // Stop active cache sync operation (if available)
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service, also when the bind has not connected yet
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister AudioService receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up afresh after the next start.
        titleView = null;
        seekBar = null;
        // The time label stops blinking while the activity is not visible.
        blinker.stop();

        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout as this activity's content view.
        setContentView(R.layout.audio_main);
    }
}
