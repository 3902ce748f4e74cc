/*
 * Exercises the Playlist builder, its file loader and its navigation against resource arrays in
 * the test app. expand177 reads the four parallel arrays and expands them synchronously with a
 * given expander, and screenExpander supplies the folder and id a screen would set. A null build
 * marks a cancelled or failed expansion. The save-and-load test round-trips a playlist through app
 * storage, then feeds the loader bad JSON, a preset cancel and a missing file.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Building, expanding, saving, loading and moving through playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the arrays in the same order as the expand parameters: files, titles, descriptions,
     * types.
     */
    private Playlist expand177(Playlist.PlaylistExpander expander) {
        String[] files = context.getResources().getStringArray(R.array.Audio368177_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audio368177_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Audio368177_track_descriptions);
        String[] types = context.getResources().getStringArray(R.array.Audio368177_track_types);
        return expander.expand(files, titles, descriptions, types).build();
    }

    private Playlist.PlaylistExpander screenExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio368177/playlist_835200_495624_368177";
        expander.playlistId = "Audio368177";
        return expander;
    }

    @Test
    public void onlyTheListWithAPlaylistEntryIsExpandable() {
        // Only the 177 arrays are expected to hold an entry that expands into a playlist.
        assertTrue(Playlist.isExpandable(context, R.array.Audio368177_track_types, R.array.Audio368177_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio368174_track_types, R.array.Audio368174_track_files));
        // The synchronous build keeps the entries as they are; every listed asset exists.
        Playlist plain = new Playlist.PlaylistExpander(context).withTracks(context, R.array.Audio368174_track_files,
                R.array.Audio368174_track_titles, R.array.Audio368174_track_descriptions, R.array.Audio368174_track_types).build();
        // withTracks followed by build keeps one item per entry, three here.
        assertEquals(3, plain.size());
        assertTrue(plain.getItem(0).isAsset());
    }

    @Test
    public void cancelledOrFailedExpansionBuildsNothing() {
        Playlist.PlaylistExpander cancelled = screenExpander();
        // Cancelling before expand makes build return null and leaves the expander marked
        // cancelled.
        cancelled.cancel();
        assertNull(expand177(cancelled));
        assertTrue(cancelled.isCancelled());

        Playlist.PlaylistExpander missing = screenExpander();
        // A folder that cannot be found also builds null rather than throwing.
        missing.folder = "no/such/folder";
        assertNull(expand177(missing));
    }

    @Test
    public void savedPlaylistLoadsBackWithTheFileTime() throws Exception {
        Playlist playlist = expand177(screenExpander());
        new Playlist.PlaylistLoader(playlist).save(context, "t.json");
        File file = context.getFileStreamPath("t.json");
        // A whole number of seconds, so filesystems that keep only seconds still report the same
        // value.
        assertTrue(file.setLastModified(1234000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        // The loader's timestamp comes from the file's modification time, not from its content.
        assertEquals(1234000L, loader.timestamp);
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals("Tones", loaded.getItem(3).artist);

        FileOutputStream out = new FileOutputStream(file);
        out.write("{not json".getBytes());
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "t.json");
        assertTrue(bad.hasFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting the state to CANCELLED before load makes toPlaylist return null even though the
        // file is readable.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(context, "t.json");
        assertNull(cancelled.toPlaylist(context));
        try {
            // A missing file throws FileNotFoundException out of load instead of setting a failed
            // state.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist p = expand177(screenExpander());
        p.setCurrentIndex(3);
        // Default repeat mode at the last of four tracks: an automatic advance returns -1 and
        // leaves the index at 3.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic advance replays 3, a manual advance wraps to 0, and
        // previous at 0 stays at 0.
        assertEquals(3, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous at 0 wraps to the last index, 3.
        assertEquals(3, p.previous());
        // The lookup matches the item's bare file name.
        assertEquals(2, p.indexOfUri("tone_c.ogg"));
    }
}
