/*
 * Holds per-URL cache records in an access-ordered LinkedHashMap bounded by a capacity. Its
 * synchronized setters create a record on first write, while getters return CacheItem.empty() for
 * an unknown URL without adding it. Evicting an entry starts a delete of its downloaded file and
 * reports the outcome to deleteListener, and setStatus reports to statusListener. load and save
 * move the whole map to and from an app-private file in a fixed binary layout, oldest entry first.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each track URL to its CacheItem, least recently used first. Past its capacity it drops the
 * oldest entry and deletes that entry's downloaded file. The savers and loaders touch it off the
 * main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * Capacity 0: any entry put into it is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told on every setStatus call.
     */
    public AudioCacheListener.StatusListener statusListener;
    /**
     * Told how deleting a dropped entry's file went.
     */
    public DeleteListener deleteListener;
    /**
     * Guarded by this map's lock; merge also locks the other map while reading its entries.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true means every get or put moves the key to the end. Iteration therefore
        // runs from least to most recently used, and the first entry is the one evicted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion. For example, with capacity 2, putting a third
                // distinct URL makes the size 3, so the eldest is removed and its file deleted.
                if (size() <= capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String url, CacheItem item) {
        final String path = item.path;
        // Only an entry marked downloaded with a non-empty path has a file to delete. Any other
        // entry drops without deleteListener being told.
        if (!item.downloaded || path == null || path.length() == 0)
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // The field is read when the result arrives, not at eviction, so whichever
                // listener is set then is the one told.
                if (deleteListener != null)
                    deleteListener.onDeleted(url, path, success);
            }
        }).execute(path);
    }

    /**
     * Get-or-create. The get refreshes the URL's recency, and a new record can evict the eldest
     * entry. Callers already hold the map's lock.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Takes every entry of other; where both hold a URL, other's entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so copied entries become the most recent and can evict this
            // map's eldest entries beyond its capacity.
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL is not added, so reading never evicts anything.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * Where url's file goes: its file name in getDirectory().
     */
    public String createPath(String url) {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    public String getFileName(String url) {
        return AudioCacheService.fileNameOf(url);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "laguminangfulloffline").getPath();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        // The listener runs while this map's lock is held.
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    public synchronized void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Reads the app's private file of that name, written by save.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // A loaded map gets the default capacity and no delete listener. Entries are put in file
        // order, which rebuilds the recency order that save wrote. A file holding more entries
        // than that capacity drops its oldest ones during the load.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // Layout: an int count, then for each entry the URL, path, size, downloaded flag and
            // status name, in the order save writes them.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // Goes straight into items, past the setters, so no status listener is told.
                map.items.put(url, item);
            }
        }
        return map;
    }

    /**
     * Writes every entry, oldest first, to the app's private file of that name.
     */
    synchronized void save(Context context, String name) throws IOException {
        // MODE_PRIVATE replaces any previous file of that name.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // Iterating the entry set does not change recency, so saving keeps the order intact.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
            }
        }
    }
}
