/*
 * Keeps cache entries in an access-ordered LinkedHashMap capped at a fixed size, deleting the file
 * of each evicted entry and reporting that to an optional callback. The setters create an entry on
 * first use of a key, so any write can push the eldest one out. The status setters also notify the
 * status listener, after the lock is released. Paths are built from the external storage folder,
 * the item's name and its extension, falling back on names taken from the URL. save and load turn
 * the entries into a JSON array and back, keeping their order.
 */
package com.ralronia.alkahefmoaqly44;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache: each key (the URL a file comes from) to its CacheItem, least recently used first.
 * Past its size the eldest entry is dropped and its file deleted. Saved as a JSON array of items
 * in the app's private file of the cache's name.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0 every put leaves size() at 1, so the new entry is dropped at once and this map
     * never holds anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final String DEFAULT_EXTENSION = "mp3";

    CacheControl.CacheStatusListener statusListener;
    CacheDeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true flag orders entries by access: each get or put moves the key to the end, so the
        // head is the least recently used one. containsKey does not count as a use.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For example, with size 3, putting a fourth key makes size()
                // 4, so the head entry is removed and the map is back to 3.
                if (size() <= size) {
                    return false;
                }
                final String path = getPath(eldest.getValue());
                final File file = new File(path);
                // A file that is already gone counts as deleted; the entry is dropped even when
                // delete fails.
                final boolean gone = !file.exists() || file.delete();
                if (AudioCacheMap.this.deleteCallback != null) {
                    AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, gone);
                }
                return true;
            }
        };
    }

    /**
     * The URL's last path segment without its last extension: .../a/song.v2.mp3 gives song.v2. A
     * leading dot is not an extension, so .hidden stays whole, and a URL with no segment gives an
     * empty name.
     */
    private static String nameOf(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        final String name = segment == null ? "" : segment;
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension that the URL's file name ends with, else mp3.
     */
    private static String extensionOf(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        // For example, song.mp3 gives mp3, while song. (dot last) and song (no dot) both fall back
        // to mp3.
        final int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return dot > 0 && dot < segment.length() - 1 ? segment.substring(dot + 1) : DEFAULT_EXTENSION;
    }

    /**
     * Returns the existing item, else creates and puts one, which may evict the eldest entry.
     * Callers hold the lock.
     */
    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, nameOf(key));
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called after the synchronized block ends, so the listener runs without holding the map's
     * lock.
     */
    private void statusChanged(String key, CacheItem.ItemStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            add(key).status = status;
        }
        statusChanged(key, status);
    }

    void setProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        synchronized (this) {
            final CacheItem item = add(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    /**
     * Unlike setProgressStatus, this notifies no listener.
     */
    synchronized void setProgress(String key, int progress) {
        add(key).progress = progress;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        add(key).downloaded = downloaded;
    }

    synchronized void setExtension(String key, String extension) {
        add(key).extension = extension;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A missing key gives a fresh empty item rather than null, and adds nothing.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getName(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.name : nameOf(key);
    }

    synchronized String getExtension(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.extension != null ? item.extension : extensionOf(key);
    }

    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        // An unknown key gets a throwaway item, so asking for a path never adds an entry or evicts
        // one.
        return getPath(item != null ? item : new CacheItem(key, nameOf(key)));
    }

    /**
     * Reads nothing from the map, so the eldest entry's path can be taken while it is dropped.
     */
    private String getPath(CacheItem item) {
        return getDirectory() + File.separator + item.name + "." + (item.extension != null ? item.extension : extensionOf(item.key));
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.ralronia.alkahefmoaqly44").getPath();
    }

    /**
     * Puts the other map's entries into this one, replacing those with the same key.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Each put counts as a use and may evict the eldest entry, whether this map's own or one
        // just merged, deleting its file.
        items.putAll(other.items);
    }

    synchronized void save(Context context, String fileName) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Values come in access order, least recently used first, so a later load puts them
            // back in the same order.
            for (CacheItem item : items.values()) {
                // A null extension makes put remove the key, so it is left out of the file and
                // load reads it back as null.
                array.put(new JSONObject().put("key", item.key).put("name", item.name)
                        .put("extension", item.extension).put("status", item.status.name())
                        .put("progress", item.progress).put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the app's private file of that name; FileNotFoundException when there
     * is none, IOException when it can't be read.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        final InputStream in = context.openFileInput(fileName);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem(object.getString("key"), object.getString("name"));
                item.extension = object.optString("extension", null);
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
                // Items join the entries already held; loading more than the size evicts the
                // earliest ones and deletes their files.
                items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
