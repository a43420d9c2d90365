package com.selvevo.mp3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded map from track URI to CacheItem for one cache file. When it is full, the oldest entry
 * is dropped and its downloaded file deleted. The loader, saver and updater services read and
 * write it on their worker threads, hence the synchronized methods.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map stays empty; its setters still
     * call statusListener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Listeners are set after construction; load and mergeFrom never set them.
     */
    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Order is insertion order, not access order. With capacity 2, a third new key
                // drops the first key inserted.
                if (size() <= capacity) return false;
                // The entry is dropped whatever the delete's outcome; success is only reported to
                // deleteListener.
                if (eldest.getValue().cached) deleteFile(eldest.getKey());
                return true;
            }
        };
    }

    /**
     * deleteListener is read when the delete reports back, so a listener set meanwhile still gets
     * the result.
     */
    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null) deleteListener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }

    /**
     * The other map's items replace this map's items under the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // putAll goes through put, so a merge can evict this map's oldest entries and delete their
        // files. Keys already present keep their place in the order.
        items.putAll(other.items);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Not synchronized itself: the item is fetched under the lock and its field read after.
     */
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * Returns CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The setters add an item for an unknown key.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(toFileName(key));
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener runs outside the lock, after the state is stored.
     */
    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public void setSaved(String key, boolean saved) {
        item(key).cached = saved;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress is stored before setState, so the listener sees it with the new state.
     */
    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        item(key).progress = progress;
        setState(key, state);
    }

    public String getDirectory() {
        return new File(NetworkState.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * Takes a track URI or an item's filename: the name is the URI with every character that is
     * not safe in a file name replaced by '_', which leaves a filename unchanged.
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), toFileName(key)).getPath();
    }

    private static String toFileName(String key) {
        return key.replaceAll("[^\\w.-]", "_");
    }

    public String createTempPath(String key) {
        // Example: "x.mp3" gives the temp path "x.mp3.tmp" beside it.
        return getFilePath(key) + ".tmp";
    }

    public void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    synchronized void save(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // A plain copy is written; the anonymous subclass refers to this AudioCacheMap, which
            // would then be serialized as well.
            out.writeObject(new LinkedHashMap<String, CacheItem>(items));
        } finally {
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
        // Uses the current default size, not the saved one; surplus entries are evicted while
        // reading, and their cached files are deleted with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // A stream holding another type fails here with ClassCastException, outside the
            // declared exceptions.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } finally {
            in.close();
        }
        return map;
    }
}
