/*
 * Tests the player that sits behind SoundboardService's binder. setUp creates that service, takes
 * the AudioService its binder holds, gives it a three-track playlist and turns auto-play off. Each
 * track is a file known to ShadowMediaPlayer as 5000 ms long. send delivers commands to
 * SoundboardService as start commands and then runs the main looper. idle moves the looper clock
 * forward, so the fake players advance their position and reach the end of a track. Broadcasts are
 * collected in received and looked up by the end of their action.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix of the extra keys used in commands and broadcasts.
     */
    private static final String EXTRA = "com.dalrinor.ringtonemotorola.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<SoundboardService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Receives the player's state, position, track, now-playing text and error broadcasts.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.dalrinor.ringtonemotorola.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < 3; i++) {
            String path = "/music/track" + i + ".mp3";
            // Each path is known to ShadowMediaPlayer as 5000 ms long with no preparation delay,
            // so it prepares at once and ends once 5000 ms have passed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
            items.add(new AudioItem(path, "Track " + i, "", AudioItem.SourceType.FILE));
        }
        playlist = new Playlist("Audio368174", "Sounds", items);

        // Bound as the screens bind it.
        Intent bind = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, app, SoundboardService.class);
        controller = Robolectric.buildService(SoundboardService.class, bind).create();
        // The binder's serviceRef yields the AudioService that plays; the test queries it directly
        // but sends its commands through SoundboardService.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        // With auto-play off, a track that ends does not move on unless a repeat mode says so.
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, SoundboardService.class);
        // A negative trackIndex sends no TRACK_INDEX extra, as used for next, previous, pause and
        // stop.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling after each command runs the posted work, so broadcasts and state changes are in
        // place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(int millis) {
        // Advances the looper clock by millis, which moves a playing track's position by the same
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String broadcast) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // Matches by suffix, so the prefix of the action is not checked.
            if (received.get(i).getAction().endsWith("broadcast." + broadcast)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * The service is playing, the playlist points at index, and the service holds that very item.
     */
    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, playlist.getCurrentIndex());
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playIntentPlaysScreenAssetAndBroadcastsStateAndPosition() {
        // A screen's own list: asset tracks in its folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // folder and playlistId are set before withTracks, which takes its tracks from the app's
        // resource arrays.
        expander.folder = "Audio368174/playlist_835200_495624_368174";
        expander.playlistId = "com.dalrinor.ringtonemotorola.Audio368174";
        playlist = expander.withTracks(app, R.array.Audio368174_track_files, R.array.Audio368174_track_titles,
                R.array.Audio368174_track_descriptions, R.array.Audio368174_track_types).build();
        service.setPlaylist(playlist);
        // Any data source is taken as 5000 ms, since the asset paths are not among those
        // registered in setUp.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        send(service.getPlayAction(), 1);

        assertPlaying(1);
        assertEquals("PLAYING", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // The now-playing text expected for index 1 of that list is Chime.
        assertEquals("Chime", service.getNowPlayingText());
        // After 2000 ms the last position broadcast carries 2000, which TimeFormatter writes as
        // 0:02.
        idle(2000);
        int position = last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1);
        assertEquals(2000, position);
        assertEquals("0:02", TimeFormatter.format(position));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // Expected index after next from the last track (2) and previous from the first (0), per
        // mode: OFF stays at the end, ONE_TRACK goes to 0 both ways, ALL_TRACKS wraps around.
        int[] afterNextFromLast = {2, 0, 0};
        int[] afterPrevFromFirst = {0, 0, 2};
        for (int m = 0; m < modes.length; m++) {
            service.setRepeatMode(modes[m]);
            send(service.getPlayAction(), 2);
            send(service.getNextAction(), -1);
            assertPlaying(afterNextFromLast[m]);

            send(service.getPlayAction(), 0);
            send(service.getPrevAction(), -1);
            assertPlaying(afterPrevFromFirst[m]);
        }
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // OFF without auto-play: the track plays alone.
        send(service.getPlayAction(), 0);
        // 6000 ms runs past the 5000 ms end of the track.
        idle(6000);
        assertTrue(service.isStopped());
        assertEquals("STOPPED", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));

        // OFF with auto-play: on to the next track.
        service.setAutoPlay(true);
        send(service.getPlayAction(), 0);
        idle(6000);
        assertPlaying(1);

        service.setAutoPlay(false);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 2 is playing again after it ends.
        send(service.getPlayAction(), 2);
        idle(6000);
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Stop, then play track 2; after it ends, ALL_TRACKS wraps to track 0.
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 2);
        idle(6000);
        assertPlaying(0);
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send(service.getPlayAction(), 0);
        idle(2000);
        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        assertEquals("PAUSED", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // The position stays at 2000 while paused, although another 3000 ms pass.
        idle(3000);
        assertEquals(2000, service.getCurrentPosition());

        // Play resumes rather than restarting: 2000 before the pause plus 1000 after gives 3000.
        send(service.getPlayAction(), 0);
        idle(1000);
        assertPlaying(0);
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void stopEndsPlayback() {
        send(service.getPlayAction(), 0);
        idle(1000);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        // After stop getCurrentPosition is -1, while the last POSITION_CHANGED broadcast carries
        // 0.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("STOPPED", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        // Setting this path as the data source throws IOException in the fake player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("unreadable"));
        service.setPlaylist(new Playlist("Audio368175", "Broken", Collections.singletonList(
                new AudioItem("/music/broken.mp3", "Broken", "", AudioItem.SourceType.FILE))));

        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        // The error message is built from the item's title.
        assertEquals("Unable to play Broken", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // With no playlist set, the play command names its playlist by PLAYLIST_ID and carries a
        // PendingIntent that starts LOAD on SoundboardService.
        service.setPlaylist(null);
        Intent load = new Intent("LOAD", null, app, SoundboardService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);

        // Instead of playing, the service sends that pending intent and stays stopped.
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // Handing the playlist over through the static onPlaylistLoaded, then idling, sets it and
        // plays the requested index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertPlaying(1);
    }
}
