/*
 * A Playlist holds a fixed track list plus a mutable cursor (listIndex) and modes, and advance and
 * previous move the cursor according to RepeatMode. PlaylistExpander builds playlists from a
 * screen's resource arrays, optionally reading .m3u entries on a worker thread. PlaylistLoader
 * writes a playlist as JSON to the app's private files and reads it back. Expander and loader
 * share PlaylistLoader.State, held in volatile fields so another thread can cancel a running job
 * between steps. A static weak-keyed cache maps each playlist instance to its uri-to-index table
 * for indexOfUri.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A screen's list of tracks with the current track and the repeat and shuffle modes. Its tracks
 * never change after it is built; a PlaylistExpander builds a new playlist instead.
 */
public class Playlist {

    /** The track type of an entry that names a playlist file (.m3u) to be read by expanding. */
    public static final String TYPE_PLAYLIST = "playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the player moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Where the playlist was made: the screens build theirs by hand from resource arrays. */
    public enum PlaylistSource { MANUAL }

    /** uri to index tables of the playlists looked up by uri; see clearCache. */
    private static final Map<Playlist, Map<String, Integer>> uriIndexCache =
            Collections.synchronizedMap(new WeakHashMap<Playlist, Map<String, Integer>>());

    /** The owning screen's class name; two playlists with one id are the same list. */
    public final String id;
    public final String name;
    /** Asset folder of the tracks, e.g. "Audio368174/playlist_835200_495624_368174". */
    public String folder;
    public String url;
    public String description;
    public String version;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Index of the current track, -1 when none: the list's play state that the screens carry over. */
    public int listIndex = -1;

    private final List<AudioItem> items;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Copies the list, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Tells from a screen's track types whether its list names playlist files that only the
     * expander reads.
     * @param context     context whose resources hold the arrays
     * @param typesResId  string array of track types
     * @param filesResId  string array of track files
     * @return true when an entry's type is "playlist"
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array; types match ignoring case and surrounding spaces, e.g. "
        // Playlist " counts.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the uri look-up tables, so the next look-ups read the playlists afresh.
     */
    public static void clearCache() {
        uriIndexCache.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the track at index, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the track at index, or null for an invalid index
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the current index, or -1 when no track is current
     */
    public int getCurrentIndex() {
        // listIndex is public and may be out of range or -1; both are reported as -1.
        return isValidIndex(listIndex) ? listIndex : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(listIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is current.
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Makes the track at index current; an invalid index is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            listIndex = index;
        }
    }

    /**
     * @return the index of the same track (see AudioItem.isSameAs), or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first track with this uri, or -1
     */
    public int indexOfUri(String uri) {
        // Playlist does not override equals, so each instance gets its own table in the weak map.
        Map<String, Integer> table = uriIndexCache.get(this);
        if (table == null) {
            table = new HashMap<String, Integer>();
            // Filled from the last index down, so the first occurrence of a repeated uri wins;
            // e.g. uris [a, b, a] map a to 0.
            for (int i = items.size() - 1; i >= 0; i--) {
                table.put(items.get(i).uri, i);
            }
            // Built once per playlist and kept until clearCache or until the playlist is no longer
            // referenced; the items never change, so the table stays valid.
            uriIndexCache.put(this, table);
        }
        Integer index = table.get(uri);
        return index != null ? index : -1;
    }

    /**
     * @return true when the other playlist is the same list (same id), whatever its tracks
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same list.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @return true when the other playlist is the same list with the same tracks in order
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // Size and track order must match too, not just the id.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track, following the repeat mode: ONE_TRACK replays the track when it
     * ended by itself, ALL_TRACKS (and ONE_TRACK when asked by the user) wraps to the first track,
     * OFF stops at the end.
     * @return the new current index, or -1 when the list has ended (the index then stays)
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        int current = getCurrentIndex();
        // With no current track, advancing starts at 0 in every mode.
        if (current == -1) {
            listIndex = 0;
        } else if (repeatMode != RepeatMode.ONE_TRACK || reason != AdvanceReason.AUTOMATIC) {
            if (current + 1 < items.size()) {
                listIndex = current + 1;
            } else if (repeatMode == RepeatMode.OFF) {
                // Three tracks at index 2: OFF returns -1 and stays on 2, while ALL_TRACKS, or
                // ONE_TRACK with MANUAL, goes to 0.
                return -1;
            } else {
                listIndex = 0;
            }
        }
        return listIndex;
    }

    /**
     * Moves to the previous track; before the first it wraps to the last track with ALL_TRACKS
     * and otherwise stays on the first.
     * @return the new current index, or -1 for an empty list
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track getCurrentIndex is -1, so prev is -2 and lands on 0.
        int prev = getCurrentIndex() - 1;
        if (prev < 0) {
            // Wraps only from index 0 with ALL_TRACKS; e.g. four tracks at 0 go to 3, while OFF at
            // 0 stays at 0.
            prev = repeatMode == RepeatMode.ALL_TRACKS && getCurrentIndex() == 0 ? items.size() - 1 : 0;
        }
        listIndex = prev;
        return listIndex;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen. withTracks only turns each
     * entry into a track; expand also reads the playlist files that entries of type "playlist"
     * name, which takes time and belongs on a worker thread, where cancel stops it.
     */
    public static class PlaylistExpander {

        /**
         * Application context for reading playlist files from the assets; the screens make an
         * expander with their context before they ask a manager to expand.
         */
        private static volatile Context assetContext;

        public String playlistId;
        /** Asset folder of the tracks; becomes the playlist's folder. */
        public String folder;
        public String url;
        public String description;
        public String version;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in expand and
         * readPlaylistFile.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
            this(null, null);
            // Stores the application context in the static field for every expander made
            // afterwards; this expander itself has no id or name.
            assetContext = context.getApplicationContext();
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds one track per entry of the screen's arrays, without reading any file.
         * @return this expander
         */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // One track per file; when the titles, descriptions or types array is shorter, at()
            // gives null for the missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.SourceType.fromType(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, reading each entry of type "playlist" (an .m3u file
         * in the asset folder, or at a URL) and adding the tracks it lists in its place. An
         * unreadable playlist file makes build return null; cancel stops between entries.
         * @return this expander
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A cancel before expand starts makes it return at once, leaving items empty.
            if (state == PlaylistLoader.State.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            try {
                // Cancellation is checked before each entry.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String type = at(types, i);
                    // A null type matches nothing; a type is trimmed only when present.
                    if (TYPE_PLAYLIST.equalsIgnoreCase(type != null ? type.trim() : null)) {
                        readPlaylistFile(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                AudioItem.SourceType.fromType(type, files[i])));
                    }
                }
                // FINISHED is set only when not cancelled, so a cancel during the last entry still
                // makes build return null.
                if (!isCancelled()) {
                    state = PlaylistLoader.State.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        /**
         * Reads an m3u file: "#EXTINF:seconds,Artist - Title" lines name the track on the next
         * line. Relative paths are taken from the folder of the m3u file.
         */
        private void readPlaylistFile(String file, String title, String description) throws IOException {
            InputStream in;
            String dir = "";
            // Entries with a scheme are fetched over the network; the rest are opened as assets
            // under folder.
            if (file.contains("://")) {
                in = new URL(file).openStream();
            } else {
                if (assetContext == null) {
                    // Without an expander made from a Context, an asset entry counts as a missing
                    // file, which fails the expansion.
                    throw new FileNotFoundException(file);
                }
                in = assetContext.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + file : file);
                // dir keeps the entry's own subfolder with its trailing slash, e.g. "lists/a.m3u"
                // gives "lists/"; web entries keep "".
                dir = file.contains("/") ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String info = null;
                String line;
                // Cancellation is checked on every line.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text after the first comma is kept for the next track line; e.g.
                        // "#EXTINF:180,Artist - Song" keeps "Artist - Song".
                        info = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Absolute paths and urls are used as written; other lines are taken
                        // relative to dir.
                        String uri = line.contains("://") || line.startsWith("/") ? line : dir + line;
                        // Each track starts with the playlist entry's title and description; an
                        // #EXTINF text replaces the title below.
                        AudioItem item = new AudioItem(uri, title, description,
                                AudioItem.SourceType.fromType(null, uri));
                        if (info != null && info.length() > 0) {
                            int dash = info.indexOf(" - ");
                            // Splits at the first " - "; "Artist - Song" gives artist "Artist" and
                            // title "Song". Without a dash the whole text is the title and the
                            // artist is null.
                            item.title = dash > 0 ? info.substring(dash + 3) : info;
                            item.artist = dash > 0 ? info.substring(0, dash) : null;
                        }
                        items.add(item);
                        // An #EXTINF line applies to one track only.
                        info = null;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying stream.
                reader.close();
            }
        }

        /**
         * @return the playlist, or null when expanding failed or was cancelled
         */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, e.g. after withTracks alone.
            if (state == PlaylistLoader.State.FAILED || isCancelled()) {
                return null;
            }
            // The constructor copies items, so the built playlist does not share this list.
            Playlist playlist = new Playlist(playlistId, name, items);
            playlist.folder = folder;
            playlist.url = url;
            playlist.description = description;
            playlist.version = version;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        private static String at(String[] array, int i) {
            // Guards against null and short arrays.
            return array != null && i < array.length ? array[i] : null;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or reads one back with the file's time.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.PENDING;
        /** Last-modified time of the file read by load, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * This form supplies the playlist that save writes.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file of the app's files. Unparsable content makes hasFailed true.
         * @throws FileNotFoundException when there is no such file
         * @throws IOException           when it cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before load starts leaves everything untouched.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            // openFileInput throws FileNotFoundException before timestamp is set, so a missing
            // file leaves timestamp and json as they were.
            InputStream in = context.openFileInput(filename);
            timestamp = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Stops early when another thread sets CANCELLED; the test against 0 also ends the
                // loop at end of stream (-1).
                while ((n = in.read(buffer)) > 0 && state != State.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel during reading leaves json unset, so toPlaylist then returns null.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // FINISHED only means the JSON parsed; toPlaylist can still fail when fields are
                // missing.
                state = State.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        /**
         * @return the playlist read by load, or null when none was read
         */
        public Playlist toPlaylist(Context context) {
            // Converts only once: a playlist given to the constructor, or one built by an earlier
            // call, is returned as it is, and without json the result is the constructor's
            // playlist or null.
            if (json == null || playlist != null) {
                return playlist;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                // getJSONArray and getString throw when tracks or source is missing, which ends in
                // FAILED; save's put with a null value omits the key, and optString with a null
                // default reads it back as null.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null),
                            AudioItem.SourceType.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
                playlist.folder = json.optString("folder", null);
                playlist.url = json.optString("url", null);
                playlist.description = json.optString("description", null);
                playlist.version = json.optString("version", null);
                // repeatMode, shuffleMode and listIndex are neither saved nor read, so a loaded
                // playlist has the default values.
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor to the named file of the app's files.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject root = new JSONObject();
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                root.put("folder", playlist.folder);
                root.put("url", playlist.url);
                root.put("description", playlist.description);
                root.put("version", playlist.version);
                root.put("source", playlist.source.name());
                JSONArray tracks = new JSONArray();
                // Reads the private items list directly, because PlaylistLoader is nested inside
                // Playlist.
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("source", item.source.name());
                    tracks.put(t);
                }
                root.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors reach the caller as an IOException carrying the cause, after FAILED
                // is set.
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
