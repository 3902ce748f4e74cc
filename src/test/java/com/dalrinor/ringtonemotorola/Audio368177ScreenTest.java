/*
 * Robolectric tests of the Audio368177 screen together with its playlist manager and the bound
 * SoundboardService. Nothing runs started services by itself here. runStartedServices pops each
 * intent, records the last word of its action in started, and runs it either as a one-shot
 * Audio368177_PlaylistManager or through the SoundboardService controller, idling the main looper
 * after each intent. The recorded actions let the tests check the order of load, expand and save.
 * The mediaInfo field decides whether tracks can be played.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio368177, the screen with the expandable list, run with its playlist manager and the bound SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class Audio368177ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the services the screen started, in order, e.g. "LOAD", "EXPAND", "PLAY". */
    private final List<String> started = new ArrayList<String>();
    private ServiceController<SoundboardService> player;
    private AudioService service;
    private ActivityController<Audio368177> screen;
    /** What the media player finds in each track; null makes the tracks unplayable. */
    private ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(5000, 0);

    @Before
    public void setUp() {
        // The lambda reads the field on each call, so a test can swap it partway through to make
        // later tracks unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> mediaInfo);
        Intent bind = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, app, SoundboardService.class);
        player = Robolectric.buildService(SoundboardService.class, bind).create();
        ServiceBinder binder = (ServiceBinder) player.get().onBind(bind);
        // The binder's serviceRef gives the service object itself, so tests can query playback
        // state without a connection.
        service = (AudioService) binder.serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), binder);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton that outlives the test: the screen lets go of it.
        screen.close();
        player.destroy();
    }

    /** Runs the services the screen started as Android would, one intent at a time, and delivers their broadcasts. */
    private void runStartedServices() {
        // Idles first, so that starts posted to the main looper have been made before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction().endsWith("soundboard.action.START")) {
                continue; // the bindService call, listed among the started ones
            }
            // Keeps the text after the last dot; for example, an action ending in ".LOAD" is
            // recorded as "LOAD".
            started.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.getComponent().getClassName().equals(Audio368177_PlaylistManager.class.getName())) {
                ServiceController<Audio368177_PlaylistManager> manager =
                        Robolectric.buildService(Audio368177_PlaylistManager.class, intent).create();
                // Runs the handler on this thread, then destroys the service, as an IntentService
                // would once done.
                manager.get().onHandleIntent(intent);
                manager.destroy();
            } else {
                player.withIntent(intent).startCommand(0, 1);
            }
            // Delivers the broadcasts this intent caused before the next one runs, and any intents
            // they start join this loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio368177 start() {
        screen = Robolectric.buildActivity(Audio368177.class).setup();
        runStartedServices();
        return screen.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private String row(int position) {
        // Rows are plain TextViews; a position that is not laid out gives null and the call chain
        // throws.
        return ((TextView) list().getLayoutManager().findViewByPosition(position)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        // The options menu lives on the Toolbar with the appcompat action_bar id.
        Toolbar toolbar = (Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(id);
    }

    /** Picks an item of the options menu, then lets the screen lay out. */
    private void menu(int id) {
        Toolbar toolbar = (Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandableListIsExpandedAndSavedThenLoadedOnTheNextStart() {
        start();
        // A first start has nothing saved, so the list is loaded, expanded and then marked SAVED.
        assertEquals("[LOAD, EXPAND]", started.toString());
        assertEquals(PlaylistStatus.SAVED, Audio368177_PlaylistManager.loadStatus(app));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone C", row(2));

        // Destroying the screen sends a SAVE, which runs before the next start's LOAD and SAVE; no
        // EXPAND follows, since the saved list is used.
        screen.pause().stop().destroy();
        started.clear();
        runStartedServices();
        start();
        assertEquals("[SAVE, LOAD, SAVE]", started.toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone D", row(3));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackStopsAndRefreshes() {
        start();
        list().getLayoutManager().findViewByPosition(3).performClick();
        runStartedServices();
        assertTrue(service.isPlaying());

        // A list one row high, scrolled to the top, shows the current track when asked.
        list().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        menu(R.id.goto_current_track);
        // Row 3 can be the first visible row only if the screen scrolled to it, and it is the
        // activated row.
        assertEquals(3, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(list().getLayoutManager().findViewByPosition(3).isActivated());

        menu(R.id.stop);
        runStartedServices();
        assertTrue(service.isStopped());

        menu(R.id.refresh);
        // While the refresh runs, the item shows an action view; once the EXPAND it started has
        // run, the view is gone.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        started.clear();
        runStartedServices();
        assertEquals("[EXPAND]", started.toString());
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void leavingStopsPlaybackButARotationKeepsItAndTheDialogAndStatusText() throws Exception {
        Audio368177 activity = start();
        // A track the player cannot open leaves its error as the status text.
        mediaInfo = null;
        // Row 1, Tone B, fails to open; row 0 then plays with the media info restored.
        list().getLayoutManager().findViewByPosition(1).performClick();
        runStartedServices();
        mediaInfo = new ShadowMediaPlayer.MediaInfo(5000, 0);
        list().getLayoutManager().findViewByPosition(0).performClick();
        runStartedServices();
        // A bare item with group 6 reaches the track-info branch without building a context menu.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // Waits for the background tag read, then idles so its result shows the dialog.
        activity.metadataTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After recreate, playback, the activated row and Tone B's error text must all survive.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        screen.recreate();
        runStartedServices();
        Audio368177 rotated = screen.get();
        assertTrue(service.isPlaying());
        assertTrue(list().getLayoutManager().findViewByPosition(0).isActivated());
        assertEquals("Unable to play Tone B", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        // Android shows the dialog again through onCreateDialog and onPrepareDialog; Robolectric keeps
        // managed dialogs in its own shadow, so the test asks for it as Android would.
        assertTrue(rotated.showingTrackInfo);
        // Dialog id 2 holds the track info; its content comes from the state the new screen
        // restored.
        rotated.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A plain tone on C", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Calling finish() before destroy makes this a real leave, and leaving stops the player.
        screen.get().finish();
        screen.pause().stop().destroy();
        runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void theListDropsItsAdapterWhenDetachedFromTheWindow() {
        start();
        RecyclerView list = list();
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
