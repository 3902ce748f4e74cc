/*
 * Robolectric tests that drive the Audio368174 screen against a real SoundboardService, whose
 * binder is registered before any screen is built. Nothing delivers startService intents or looper
 * tasks here on its own. run() forwards each intent the app started to the service controller and
 * then advances the main looper, so every user action in a test is followed by run() or click().
 * Screens from newScreen are kept in a list so tearDown can take all of them down. The shadow
 * media player reports every source as 5000 ms long.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio368174 built by Robolectric, bound to a real SoundboardService that plays the screen's asset
 * tones on the shadow media player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio368174ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> service;
    /**
     * Every screen built in a test, including the second one the repeat test makes, so that none
     * outlives its test.
     */
    private final List<ActivityController<Audio368174>> screens = new ArrayList<>();
    private Audio368174 screen;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration, which is the seek bar maximum the first
        // test expects.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent bind = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, app, SoundboardService.class);
        service = Robolectric.buildService(SoundboardService.class, bind).create();
        // A bindService call with an intent matching this one gets the service's own binder, so
        // the screen and the assertions see the same player.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SoundboardService.class), service.get().onBind(bind));
        // Built only after the binding is registered, so the screen's bind succeeds during setup.
        screen = newScreen();
    }

    @After
    public void tearDown() {
        // Stopped screens leave the shared LocalBroadcastManager, so they hear no later test's service.
        for (ActivityController<Audio368174> controller : screens) {
            controller.pause().stop().destroy();
        }
        service.destroy();
        // Clears the file-descriptor transform that the track-info test installs, which is static
        // shadow state.
        DataSource.reset();
    }

    private Audio368174 newScreen() {
        // setup() runs the screen through create, start and resume before it is recorded.
        screens.add(Robolectric.buildActivity(Audio368174.class).setup());
        // Forwards the intents the screen sent while starting, so the service is running before
        // the test acts.
        run(0);
        return screens.get(screens.size() - 1).get();
    }

    /** Hands the intents the screen started to the service, as Android would, then runs the main looper. */
    private void run(int millis) {
        Intent intent;
        // Drains the queue of started intents; intents aimed at any other component are dropped,
        // not run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // Moves the looper clock forward by millis and runs the tasks that fall due; with 0 it
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run(0);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A position without a bound view holder gives null here, and the dereference throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tapPlaysTrackAndTransportButtonsSeekBarAndTimeFollow() {
        // Row 1 holds "Chime"; the order is Ding, Chime, Blip, as the next and prev steps below
        // show.
        row(1).performClick();
        run(0);
        AudioService player = service.get();
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertTrue(row(1).isActivated());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());

        run(2000);
        // Two seconds of clock give a progress within [2000, 3000), and 2000 ms formats as "0:02".
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
        assertEquals("0:02", text(screen.findViewById(android.R.id.content), R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While playback is paused, 100 ms of clock is enough for the screen to hide the current
        // time; play shows it again.
        run(100);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Blip", player.getCurrentItem().title);
        click(R.id.prev);
        // From Blip, two steps back pass Chime and land on Ding, and playback keeps going.
        click(R.id.prev);
        assertEquals("Ding", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        // Stop sets both the seek bar and the time label back to zero.
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(screen.findViewById(android.R.id.content), R.id.time_current));
    }

    @Test
    public void repeatIndicatorCyclesWithToastAndSubmenuModeIsKept() {
        // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());

        // The submenu sets a mode directly instead of stepping through the cycle.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());

        // A new screen reads the mode from the preferences: its submenu shows it, and the
        // indicator goes on from it.
        screen = newScreen();
        // The options menu is built by hand, and prepare runs after create so the checked item
        // reflects the stored mode.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS the next step is OFF, so the indicator started from the stored mode and
        // not from OFF.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the row's context menu and picks its track-info entry (group 6). */
    private void openTrackInfo(int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Group 6 is the track-info entry; the title check guards against the group number
            // pointing at another entry.
            if (item.getGroupId() == 6) {
                assertEquals(app.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
                // Going through onMenuItemSelected with the context-menu feature reaches
                // onContextItemSelected, as a real long press would.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        throw new AssertionError("no track-info entry");
    }

    @Test
    public void trackInfoShowsProgressThenAssetTags() throws Exception {
        // The screen opens its own descriptor: key the shadow retriever by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The same asset the screen opens, so its start offset yields the same key that the
        // transform gives the screen's descriptor.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio368174/playlist_835200_495624_368174/ding.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The key depends only on the offset, so this descriptor can be closed before the screen
        // opens its own.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dalrinor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // Row 0 is Ding, the asset whose tags were just added.
        openTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Dialog id 3 is the progress dialog shown while the tags are read.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        // Waits up to 20 seconds for the background read, then run(0) delivers its result on the
        // main looper.
        screen.pendingTask.get(20, TimeUnit.SECONDS);
        run(0);

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.getWindow().getDecorView();
        assertEquals("Ding", text(view, R.id.title_text));
        assertEquals("Dalrinor", text(view, R.id.artist_text));
        assertEquals("Tones", text(view, R.id.album_text));
        assertEquals("2019", text(view, R.id.year_text));
        assertEquals("A short soft ding", text(view, R.id.description_text));
    }

    @Test
    public void missingAssetShowsTitleAndDescriptionOnly() {
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri = "missing.ogg";

        // With Blip's item pointed at an asset that does not exist, no tags can be read for it.
        openTrackInfo(2);
        run(0);
        // Even when the read fails, the progress dialog is removed before the info dialog shows.
        assertNull(shadowOf(screen).getDialogById(3));

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.getWindow().getDecorView();
        assertEquals("Blip", text(view, R.id.title_text));
        assertEquals("A very short high blip", text(view, R.id.description_text));
        // Without tags, the artist, album, year and shoutcast lines are all hidden rather than
        // left blank.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }
}
