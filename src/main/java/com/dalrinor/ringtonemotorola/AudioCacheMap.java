/*
 * Keeps the cache index in memory and on disk. Setters create an item on first use through obtain,
 * while getters return an empty item for unknown keys and never add one. merge folds in a map
 * loaded from another file and deletes files it makes redundant; write and read store the index as
 * one JSON object, and read produces a map whose listeners are unset.
 */
package com.dalrinor.ringtonemotorola;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one {@link CacheItem} per track URI. The screens read it from background
 * threads and the saver writes it out on its worker thread, hence the concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting a file that a merge made redundant.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Either listener may be null; setStatus and the merge's delete callback check before calling
     * them.
     */
    DeleteListener deleteListener;
    CacheStatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder: the app's cache folder on external storage, "audio" in it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalrinor.ringtonemotorola/cache/audio").getPath();
    }

    /**
     * Returns an empty item for an unknown key.
     */
    public CacheItem getItem(String key) {
        // A null key is checked here because ConcurrentHashMap.get throws on null.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isInCache(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The full path of the URI's file, or "" while it has no file name.
     */
    public String getPath(String fromUri) {
        String name = getItem(fromUri).fileName;
        // E.g. file name abc_song.mp3 gives the cache folder's path followed by /abc_song.mp3.
        return name == null ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * The item's file name, or a new one made of the URI's hash and the name the URI suggests.
     */
    public String getCacheName(String fromUri) {
        String name = getItem(fromUri).fileName;
        if (name == null) {
            // Only computes a name; nothing is stored until setCacheName. The hex hash prefix
            // keeps two URIs that end in the same file name, such as two ending in song.mp3, from
            // sharing one file unless their hashes collide.
            name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        }
        return name;
    }

    public void setCacheName(String fromUri, String name) {
        obtain(fromUri).fileName = name;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setCompleted(String key, boolean completed) {
        obtain(key).downloaded = completed;
    }

    /**
     * Only a real change of status is told to the status listener.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        // Identity comparison suffices for enum constants; setting DOWNLOADED twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Used by every setter: looks the key up and stores a new CacheItem when absent. A null key
     * throws, as ConcurrentHashMap takes no null keys.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the items of another map. For a key both hold, the other map's item wins unless
     * only this one's was downloaded; a downloaded file that the winner no longer names is deleted
     * and the result told to the delete listener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // E.g. this map has the key downloaded and the other map's item is not: the other item
            // is skipped, so a finished download survives the merge.
            if (mine != null && mine.downloaded && !theirs.downloaded) {
                continue;
            }
            // The other map's CacheItem object itself is stored, so afterwards both maps share it
            // and a change through one shows in the other.
            items.put(key, theirs);
            // E.g. mine downloaded as a.mp3 and theirs naming b.mp3 or no file: a.mp3 is deleted,
            // since the key's item no longer names it.
            if (mine != null && mine.downloaded && mine.fileName != null
                    && !mine.fileName.equals(theirs.fileName)) {
                final String path = new File(getDirectory(), mine.fileName).getPath();
                // key and path are final so the anonymous callback can report them when the delete
                // finishes.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean success) {
                        // The listener is read when the delete reports, so one set after the merge
                        // started is still told.
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the items as one JSON object keyed by URI.
     */
    void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null fileName is left out, since JSONObject.put with a null value removes the
                // key; read turns a missing fileName back into null.
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is truncated and rewritten whole; the writer closes in finally even when
        // writing fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(json.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Reads what {@link #write} wrote, into a map without listeners.
     */
    static AudioCacheMap read(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into IOException, so one bad entry fails the whole read.
                item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
                item.downloaded = value.getBoolean("downloaded");
                item.fileName = value.optString("fileName", null);
                item.progress = value.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
