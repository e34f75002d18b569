/*
 * Keeps the cache's items in memory, keyed by download URI, and converts them to and from a
 * tab-separated file in app-private storage. Every setter goes through item(), so it creates the
 * item on first use. Getters never create an item and fall back to defaults. Only setItemState
 * notifies stateListener. mergeFrom folds in another map and deletes files that replaced items no
 * longer point at. Progress is not written to the file, so every item in a map built by read
 * starts at progress 0.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.solvivio.marshmelloringtone1.CacheItem.ItemState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (the download URI). The service changes a map on the main thread while
 * the saver may write it from another, so the items are held in a ConcurrentHashMap.
 *
 * A cache file holds a line an item: key, path, pinned and state, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * One shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheController.StateListener stateListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create for the setters: setting anything on an unknown key adds that key with
     * CacheItem's defaults (empty path, unpinned, READY, progress 0).
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a new empty item instead of null, so callers can read its fields directly;
        // changing that item does not touch the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * An item is available when it is pinned: a finished download pins it, a delete unpins it.
     */
    boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives the empty string, the same as CacheItem's default path.
        return item != null ? item.path : "";
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    void setItemState(String key, ItemState state) {
        item(key).state = state;
        // The listener runs on the calling thread before this method returns; changes to path, pin
        // and progress are not reported.
        if (stateListener != null) {
            stateListener.onStateChanged(key, state);
        }
    }

    void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    String getDirectory() {
        // Files go in the shared public Ringtones directory on external storage, not in
        // app-private storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    String buildPath(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Takes in the other map's items; for a key in both, the other's item wins. A file of a replaced
     * item at another path is deleted, and the deletion reported to deleteListener.
     */
    void mergeFrom(AudioCacheMap other) {
        // Only the other map's items are visited; keys held only in this map stay as they are.
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.key);
            // A file is deleted only when this map's item had a non-empty path that differs from
            // the incoming one. An equal path means the incoming item still owns that file, as
            // with item b in ControllerTest.
            if (mine != null && mine.path.length() > 0 && !mine.path.equals(theirs.path)) {
                final File file = new File(mine.path);
                if (file.exists()) {
                    // The delete result is reported instead of thrown, so the item is replaced
                    // even when the delete fails.
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(mine.key, mine.path, success);
                    }
                }
            }
            // The incoming CacheItem object itself is stored, so both maps then hold the same
            // object.
            items.put(theirs.key, theirs);
        }
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads UTF-8 lines from app-private storage. If the file does not exist, openFileInput
        // throws FileNotFoundException, which is an IOException, to the caller.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so an item with an empty path still
                // splits into four fields. A line with fewer fields, a blank line included, throws
                // ArrayIndexOutOfBoundsException. An unknown state name throws
                // IllegalArgumentException.
                String[] fields = line.split("\t", -1);
                // A repeated key reuses the same item, so the later line wins.
                CacheItem item = map.item(fields[0]);
                item.path = fields[1];
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.state = ItemState.valueOf(fields[3]);
            }
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file. The line order is the ConcurrentHashMap's
        // iteration order. Because iteration is weakly consistent, a change made during the write
        // may or may not be included.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            for (CacheItem item : items.values()) {
                writer.write(item.key + "\t" + item.path + "\t" + item.pinned + "\t" + item.state.name() + "\n");
            }
        }
    }
}
