/*
 * Drives the playlist manager service directly, the way the screen uses it: a fresh instance per
 * request, each intent handled synchronously on the test thread, and the local broadcasts
 * collected as short strings. The manager keeps the current playlist and the load status in static
 * state. Each test therefore seeds that state with placeholder before expanding, saving or
 * loading, and later requests see what earlier ones left. One test checks that an audio service
 * asked to play before expansion switches to the expanded playlist; another checks that CANCEL
 * ahead of LOAD ends in a cancelled status.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Audio368177_PlaylistManager started as the screen starts it: EXPAND and SAVE, LOAD, stale and missing files, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are PREFIX plus "action." or "broadcast." and a short name; the extra keys use
     * the separate EXTRA prefix, which has no Audio368177 part.
     */
    private static final String PREFIX = "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.";
    private static final String EXTRA = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.";
    private static final String FILE = "Audio368177_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received broadcasts in order, each as the short action name, with ":STATUS" appended when a
     * status extra is present.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /**
     * Each call gives a new created instance; no start command is sent, so only what
     * onHandleIntent does runs.
     */
    private Audio368177_PlaylistManager start() {
        return Robolectric.buildService(Audio368177_PlaylistManager.class).create().get();
    }

    /** Runs the request on the service and delivers its local broadcasts. */
    private void handle(Audio368177_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so the receiver sees them only once the
        // looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio368177_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio368177_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio368177_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio368177_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio368177_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Asks the manager to save right after expanding, which adds the PLAYLIST_SAVED broadcast
        // and the SAVED status.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void placeholder() {
        // As the screen's expandPlaylist does before it sends EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio368177/playlist_835200_495624_368177";
        expander.playlistId = "com.dalrinor.ringtonemotorola.Audio368177";
        Audio368177_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent matches only if the filter lists every category it carries, so broadcasts sent
        // with the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips PREFIX and the 10 characters of "broadcast.": PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with status STALE is recorded as
                // "PLAYLIST_NOT_LOADED:STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = Audio368177_PlaylistManager.createLoadIntent(app, FILE);
        // Age limit in milliseconds checked against the saved file: a file 25 hours old is
        // reported STALE under 86400000, which is one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandSavesAndAFreshFileLoads() throws Exception {
        listen();
        placeholder();
        handle(start(), expandIntent());
        // Expansion is reported before the save, and EXPANDED carries no status extra.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, Audio368177_PlaylistManager.loadStatus(app));
        Playlist expanded = Audio368177_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Tone C", expanded.getItem(2).title);
        assertEquals("Tones", expanded.getItem(2).artist);

        // Clearing the current playlist makes the next LOAD read the saved file rather than keep
        // the expanded object.
        Audio368177_PlaylistManager.setCurrentPlaylist(null);
        handle(start(), loadIntent(86400000L));
        assertEquals(PlaylistStatus.FRESH, Audio368177_PlaylistManager.loadStatus(app));
        assertTrue(Audio368177_PlaylistManager.getCurrentPlaylist().matches(expanded));
        assertEquals("Audio368177/playlist_835200_495624_368177", Audio368177_PlaylistManager.getCurrentPlaylist().folder);

        // A file written 25 hours ago is stale under the one-day limit; one that is no playlist
        // is ERROR_LOADING; no file at all is NOT_FOUND.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // Checked only through the broadcast list at the end, where this load must appear as
        // NOT_LOADED with STALE.
        handle(start(), loadIntent(86400000L));
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        handle(start(), loadIntent(0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio368177_PlaylistManager.loadStatus(app));
        app.deleteFile(FILE);
        handle(start(), loadIntent(86400000L));
        // Each load reports exactly once, in the order handled: LOADED for the fresh file, then
        // NOT_LOADED with STALE, ERROR_LOADING and NOT_FOUND.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, "
                + "PLAYLIST_NOT_LOADED:ERROR_LOADING, PLAYLIST_NOT_LOADED:NOT_FOUND]", broadcasts.toString());
    }

    @Test
    public void aServiceWaitingForTheListPlaysFromTheExpandedOne() {
        // Every media source gets a 5000 ms duration and no preparation delay, so the audio
        // service can prepare a track without real files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        placeholder();
        ServiceController<SoundboardService> soundboard = Robolectric.buildService(SoundboardService.class).create();
        try {
            AudioService service = soundboard.get();
            // Requests track 2 under the placeholder's id while that playlist is still empty, so
            // the service has to wait for the expanded list.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", 2)
                    .putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_ID", Audio368177_PlaylistManager.getCurrentPlaylist().id), 0, 1);
            handle(start(), expandIntent());
            // The service must hold the very object the manager now has, not an equal copy, and
            // start on the third entry.
            assertSame(Audio368177_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
            assertEquals("Tone C", service.getCurrentItem().title);
        } finally {
            // Destroying in finally releases the service even when an assertion fails, so it
            // cannot carry over into other tests.
            soundboard.destroy();
        }
    }

    @Test
    public void cancelDropsTheLoadedListAndIsReportedByName() throws Exception {
        listen();
        placeholder();
        // A saved copy of the placeholder gives LOAD a readable file, so any failure comes from
        // the cancel.
        new Playlist.PlaylistLoader(Audio368177_PlaylistManager.getCurrentPlaylist()).save(app, FILE);
        Audio368177_PlaylistManager manager = start();
        // CANCEL goes through onStartCommand on the same instance, and the test expects it to take
        // effect before the LOAD handled next.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio368177_PlaylistManager.class), 0, 1);
        handle(manager, loadIntent(0L));
        // A cancelled load sends only the ERROR broadcast, carrying CANCELLED_LOADING; no
        // NOT_LOADED is sent.
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio368177_PlaylistManager.loadStatus(app));
    }
}
