/*
 * Builds a three-track playlist with track 1 current, lays it out in a RecyclerView inside a real
 * activity, and checks the row text and which row is activated. It also checks that a tap and a
 * long press reach the two listeners with the row's index. The listeners only store what they
 * receive in the test's fields, and the assertions read those fields afterwards.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows show the tracks, mark the current one and hand taps and context menus to the screen by index. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Index last passed to the click listener; -1 means no tap has arrived.
     */
    private int clicked = -1;
    private int menuPosition = -1;
    /**
     * Menu the adapter passed to the context-menu listener; it stays null until a long press
     * builds one.
     */
    private ContextMenu menu;

    @Test
    public void rowsHandClickAndContextMenuToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).withTracks(activity, R.array.Audio368174_track_files,
                R.array.Audio368174_track_titles, R.array.Audio368174_track_descriptions, R.array.Audio368174_track_types).build();
        // With track 1 current, row 1 is expected to be the activated row and the rows around it
        // not.
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked = position;
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onItemContextMenu(ContextMenu contextMenu, int position) {
                menu = contextMenu;
                menuPosition = position;
            }
        }, playlist, R.layout.audio_list_row_audio368174));
        activity.setContentView(list);
        // Runs pending main-looper work so the layout pass that creates the row views happens
        // before the child count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, list.getChildCount());
        assertEquals("Chime", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(2).isActivated());

        // A plain tap on the third row must reach the click listener as index 2.
        list.getChildAt(2).performClick();
        assertEquals(2, clicked);
        View row = list.getChildAt(0);
        // The long press should make the row build its context menu and report it with index 0.
        row.performLongClick();
        assertEquals(0, menuPosition);
        assertNotNull(menu);
    }
}
